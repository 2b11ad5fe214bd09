package ru.obnevel.vk.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the backend requests: the key/version digests and the server's date text.
 */
public class ApiUtils {

    /** The format of the server's created_at fields. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of s (32 characters). A new digest per call, so it is
     * safe on any thread.
     */
    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte with a leading zero: 0x0a gives "0a", -1 gives "ff", so 16
                // bytes make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's time zone; null when the text does not parse.
     */
    public static Date parseDate(String s) {
        try {
            // A new instance per call, since one SimpleDateFormat must not be shared between
            // threads. Lenient, so an out-of-range day rolls over instead of failing.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
