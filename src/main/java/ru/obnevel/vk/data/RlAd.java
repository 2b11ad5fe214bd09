/*
 * Holds an ad's small image URL, large image URL and target link. It reads them from JSON and
 * writes them back under the same keys, so a cached copy re-parses. Ids are MD5 hex digests of the
 * image URLs, which gives a stable key per image.
 */
package ru.obnevel.vk.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RlAd {
	private String mImage;
	private String mImageBig;
	private String mUrl;
	
	public RlAd(JSONObject json) throws JSONException {
		mImage = json.getString("img");
		mImageBig = json.getString("img_big");
		mUrl = json.getString("url");
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("img", mImage);
		json.put("img_big", mImageBig);
		json.put("url", mUrl);
		
		return json;
	}
	
	public String getImage() {
		return mImage;
	}
	
	public String getImageBig() {
		return mImageBig;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Two ads that share an image URL get the same id.
	 */
	public String getId() {
		return md5(mImage);
	}
	
	public String getIdBig() {
		return md5(mImageBig);
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset. Each byte is masked with 0xFF so
	 * negative bytes do not sign-extend, then padded to two hex digits: byte 0x0A gives "a", which
	 * becomes "0a". The result is 32 lowercase characters, or "" if MD5 is unavailable.
	 */
	private final static String md5(final String s) {
	    final String MD5 = "MD5";
	    
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        
	        for (byte aMessageDigest : messageDigest) {
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            
	            while (h.length() < 2) {
	                h = "0" + h;
	            }
	            
	            hexString.append(h);
	        }
	        
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {}
	    
	    return "";
	}
}
