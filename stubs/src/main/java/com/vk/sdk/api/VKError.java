// Stand-in for the VK Android SDK's VKError (com.vk.sdk.api): why a call or sign-in failed.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKError {

    /** The API's error_code; 0 when the call did not get an answer. */
    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** The error of an answer holding "error": an {error_code, error_msg} object or a text. */
    public static VKError fromAnswer(JSONObject answer) {
        JSONObject error = answer.optJSONObject("error");
        if (error != null) {
            return new VKError(error.optInt("error_code"), error.optString("error_msg"));
        }
        return new VKError(0, answer.optString("error"));
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + ": " + errorMessage;
    }
}
