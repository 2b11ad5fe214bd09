// Stand-in for the VK Android SDK's VKAccessToken (com.vk.sdk): a sign-in token, kept in
// SharedPreferences. Unlike the SDK, save() also makes the token the current one, and clear()
// drops it.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class VKAccessToken {

    /** The preferences file the SDK stand-in keeps its tokens in. */
    static final String PREFS_NAME = "vk_sdk";
    /** The key of the current token in PREFS_NAME. */
    static final String CURRENT_TOKEN_KEY = "vk_current_token";

    static volatile VKAccessToken sCurrentToken;

    public String accessToken;
    public String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /** The token requests are sent with; null when signed out. */
    public static VKAccessToken currentToken() {
        return sCurrentToken;
    }

    /** The token saved under key, or null if there is none. */
    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String text = prefs(context).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            return new VKAccessToken(json.getString("access_token"), json.getString("user_id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", accessToken);
            json.put("user_id", userId);
            prefs(context).edit().putString(key, json.toString()).commit();
        } catch (JSONException e) {
            // put() only throws for non-finite numbers.
        }
    }

    public static void removeTokenAtKey(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * Makes this the current token, persisted for the next start, and tells the trackers when the
     * current token changed.
     */
    public void save() {
        VKAccessToken oldToken = sCurrentToken;
        sCurrentToken = this;
        if (VKSdk.sContext != null) {
            saveTokenToSharedPreferences(VKSdk.sContext, CURRENT_TOKEN_KEY);
        }
        if (oldToken == null || !Objects.equals(oldToken.accessToken, accessToken)) {
            VKAccessTokenTracker.notifyChanged(oldToken, this);
        }
    }

    /**
     * Drops the current token; the trackers hear of it (with a null new token) if there was one.
     */
    public static void clear() {
        VKAccessToken oldToken = sCurrentToken;
        sCurrentToken = null;
        if (VKSdk.sContext != null) {
            removeTokenAtKey(VKSdk.sContext, CURRENT_TOKEN_KEY);
        }
        if (oldToken != null) {
            VKAccessTokenTracker.notifyChanged(oldToken, null);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
