/*
 * Sends one HTTP request to the API server and turns the reply into a JSONObject, a JSONArray or
 * an Error value. The constructor fixes the method, path and parameters, and startRequest then
 * builds the URL, writes any body, reads the response and maps HTTP and parsing failures to Status
 * codes. Error pairs a Status with an optional server message, ApiException carries an Error as a
 * throwable, and Status links each outcome to a string resource.
 */
package ru.obnevel.vk.data;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obnevel.vk.R;

public class ApiRequest {

    /**
     * Used only when the api.url system property is unset. It is joined to the path by plain
     * concatenation, so with this base the path "orders" yields .../orders.
     */
    private static final String sApiUrl = "https://api.service.example/";

    private static final String sApiInputEncoding = "UTF-8";
    private static final String sApiOutputEncoding = "UTF-8";

    private boolean mIsPostRequest;
    private String mPath;
    private Object mParams;

    /**
     * Create request to API server. The response is parsed as JSON. Map
     * parameters are sent as URL parameters, a JSONObject is sent as the POST
     * body.
     *
     * @param isPostRequest
     *            is POST HTTP request
     * @param path
     *            relative API path
     * @param params
     *            request parameters to send in Map or JSONObject
     */
    public ApiRequest(boolean isPostRequest, String path, Object params) {
        super();
        mIsPostRequest = isPostRequest;
        // A JSONObject can only be sent as a body, so it forces POST whatever isPostRequest says.
        if (params instanceof JSONObject) {
            mIsPostRequest = true;
        }

        mPath = path;
        mParams = params;
    }

    Object startRequest() {
        Object result;
        try {
            String urlString = System.getProperty("api.url", sApiUrl) + mPath;
            Uri parsedUri = Uri.parse(urlString);
            Uri.Builder builder = parsedUri.buildUpon();
            urlString = builder.toString();
            // Map entries are added as query parameters to parsedUri. urlString was captured
            // before they were appended, so at this point it still lacks the query.
            if (mParams instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> requestParams = (Map<String, String>) mParams;
                for (Iterator<Map.Entry<String, String>> iterator = requestParams.entrySet().iterator();
                        iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                parsedUri = builder.build();
            }
            // Only GET puts the query into the URL. For POST the URL stays bare and the same query
            // is written as the body below: params {a=1} request .../path?a=1 on GET, but .../path
            // with body a=1 on POST.
            if (!mIsPostRequest) {
                urlString = parsedUri.toString();
            }

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(15000 /* 15 seconds */);
            conn.setConnectTimeout(15000 /* 15 seconds */);
            conn.setRequestMethod(mIsPostRequest ? "POST" : "GET");
            conn.setDoInput(true);
            if (mIsPostRequest) {
                conn.setDoOutput(true);
            }

            // Starts the query
            if (mIsPostRequest) {
                String requestJson;
                if (mParams instanceof JSONObject) {
                    // Content-Type is set explicitly only for JSON bodies.
                    conn.setRequestProperty("Content-Type", "application/json");

                    JSONObject jsonRequest = (JSONObject) mParams;
                    requestJson = jsonRequest.toString();
                } else {
                    // For a Map, the body is the query part of parsedUri. Without Map params this
                    // is null and nothing is written.
                    requestJson = parsedUri.getQuery();
                }

                // A missing or empty body skips opening the output stream entirely.
                if (requestJson != null && requestJson.length() > 0) {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, sApiInputEncoding));
                    writer.write(requestJson);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }
            // Sends the request and waits for the status line. A connect or read timeout after 15
            // seconds surfaces as an IOException and becomes a network error.
            int responseCode = conn.getResponseCode();

            // Only 2xx responses are read. Any other code, such as 404 or 500, is reported as
            // EXCHANGE_ERROR_NETWORK without reading the body.
            if (responseCode >= 200 && responseCode < 300) {
                String jsonString = convertStreamToString(conn.getInputStream());
                try {
                    result = new JSONObject(jsonString);

                    // Check for fail
                    JSONObject resultObject = (JSONObject) result;
                    // An object with fail set to true is replaced by a SERVER_ERROR Error carrying
                    // the err text, so the caller receives an Error instead of the object.
                    if (resultObject.optBoolean("fail", false)) {
                        result = new Error(Status.SERVER_ERROR, resultObject.optString("err", ""));
                    }
                } catch (JSONException e) {
                    // A body that is not an object is retried as an array. If that also fails, the
                    // JSONException reaches the outer catch and yields EXCHANGE_ERROR_PARSE.
                    result = new JSONArray(jsonString);
                }
            } else {
                result = new Error(Status.EXCHANGE_ERROR_NETWORK);
            }
            conn.disconnect();
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also counts as a network error
            // here.
            result = new Error(Status.EXCHANGE_ERROR_NETWORK);
        } catch (Exception e) {
            result = new Error(Status.EXCHANGE_ERROR_PARSE);
        }

        return result;
    }

    /**
     * Decodes the stream as UTF-8 line by line and appends the platform line separator after every
     * line, so a non-empty result always ends with a separator. Closing the reader also closes the
     * given stream.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, sApiOutputEncoding));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line + System.getProperty("line.separator"));
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returned as a value by startRequest rather than thrown. mMessage is null only when the
     * one-argument constructor is used, and hasMessage reports exactly that.
     */
    public static class Error {
        private Status mStatus;
        private String mMessage;

        public Error(Status status) {
            this(status, null);
        }

        public Error(Status status, String message) {
            super();
            mStatus = status;
            mMessage = message;
        }

        public Status getStatus() {
            return mStatus;
        }

        public String getMessage() {
            return mMessage;
        }

        public boolean hasMessage() {
            return (mMessage != null);
        }
    }

    public static class ApiException extends Exception {
        private static final long serialVersionUID = -9010912416946152267L;

        private Error mError;

        /**
         * Builds the message from the status ordinal. For example, SERVER_ERROR with message x
         * gives ErrorCode=1 ErrorMessage="x", and a network error without a message gives
         * ErrorCode=2.
         */
        public ApiException(Error error) {
            super("ErrorCode=" + error.getStatus().ordinal() +
                    (error.hasMessage() ? " ErrorMessage=\"" + error.getMessage() + "\"" : ""));
            mError = error;
        }

        public Error getError() {
            return mError;
        }
    }

    /**
     * Declaration order matters because ApiException reports ordinal numbers.
     */
    public enum Status {
        OK(R.string.error_ok),
        SERVER_ERROR(R.string.error_server_error),
        EXCHANGE_ERROR_NETWORK(R.string.error_exchange_network), /*
                                                                * Local network
                                                                * error
                                                                */
        EXCHANGE_ERROR_PARSE(R.string.error_exchange_parse); /* Local parse error */

        private int mMessageId;

        Status(int messageId) {
            mMessageId = messageId;
        }

        public int getMessageId() {
            return mMessageId;
        }

        /**
         * Resolves the stored resource id through the given Context, so the text comes from that
         * Context's resources.
         */
        public String getMessage(Context context) {
            return context.getString(mMessageId);
        }
    }
}
