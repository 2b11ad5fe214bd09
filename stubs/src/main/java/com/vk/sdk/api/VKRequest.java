// Stand-in for the VK Android SDK's VKRequest (com.vk.sdk.api): VK's API is not rebuilt; the call
// goes to the VK stand-in server (setting vk.api.url) as POST /method/{method}.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class VKRequest {

    /** The API version sent with every call. */
    private static final String API_VERSION = "5.52";

    /** How many tries a call gets before onError. */
    public int attempts = 1;

    private final String mMethod;
    private final VKParameters mParameters;

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
        mParameters = parameters;
    }

    /**
     * Sends the call and blocks until the listener has been called: onComplete with the whole
     * answer, or, once every try failed (an IO error or an "error" answer), onError. Each failed
     * try before the last one is reported through attemptFailed.
     */
    public void executeSyncWithListener(VKRequestListener listener) {
        Map<String, Object> form = new LinkedHashMap<>(mParameters);
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null) {
            form.put("access_token", token.accessToken);
        }
        form.put("v", API_VERSION);

        for (int attempt = 1; ; attempt++) {
            VKError error;
            try {
                JSONObject json = VKSdk.post("/method/" + mMethod, form);
                if (!json.has("error")) {
                    VKResponse response = new VKResponse();
                    response.json = json;
                    listener.onComplete(response);
                    return;
                }
                error = VKError.fromAnswer(json);
            } catch (IOException | JSONException e) {
                error = new VKError(0, e.toString());
            }

            if (attempt >= attempts) {
                listener.onError(error);
                return;
            }
            listener.attemptFailed(this, attempt, attempts);
        }
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
