// Stand-in for the VK Android SDK's VKSdk (com.vk.sdk): the VK sign-in service is not rebuilt.
// Sign-in has no UI: it asks the VK stand-in server (setting vk.api.url) for the token of the
// account named by the setting vk.account.
package com.vk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class VKSdk {

    /** The application context, kept by initialize(); tokens are persisted through it. */
    static Context sContext;

    public interface LoginListener {
        void onLogin(VKAccessToken token, String cookie);

        void onError(VKError error);
    }

    /**
     * Keeps the application context and loads the current token saved by VKAccessToken.save().
     */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        VKAccessToken.sCurrentToken =
                VKAccessToken.tokenFromSharedPreferences(sContext, VKAccessToken.CURRENT_TOKEN_KEY);
    }

    /**
     * Signs in the vk.account account on a worker thread and calls back on the main thread. The
     * token is not made current: the app does that with VKAccessToken.save().
     */
    public static void login(final LoginListener listener) {
        new Thread("VKSdk.login") {
            @Override
            public void run() {
                VKAccessToken token = null;
                String cookie = null;
                VKError error = null;
                try {
                    Map<String, Object> form = new LinkedHashMap<>();
                    form.put("account", System.getProperty("vk.account", ""));
                    JSONObject json = post("/oauth/login", form);
                    if (json.has("error")) {
                        error = VKError.fromAnswer(json);
                    } else {
                        token = new VKAccessToken(json.getString("access_token"), json.getString("user_id"));
                        cookie = json.optString("cookie", null);
                    }
                } catch (IOException | JSONException e) {
                    error = new VKError(0, e.toString());
                }

                final VKAccessToken loginToken = token;
                final String loginCookie = cookie;
                final VKError loginError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loginError != null) {
                            listener.onError(loginError);
                        } else {
                            listener.onLogin(loginToken, loginCookie);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Stand-in transport: POSTs form (UTF-8 url-encoded) to {vk.api.url}{path} and returns the
     * JSON object answered. A non-2xx answer without an "error" object is an IOException.
     */
    public static JSONObject post(String path, Map<String, ?> form) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, ?> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        URL url = new URL(System.getProperty("vk.api.url", "https://api.vk.com") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            InputStream in = (code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
            if ((code < 200 || code >= 300) && !json.has("error")) {
                throw new IOException("HTTP " + code);
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
