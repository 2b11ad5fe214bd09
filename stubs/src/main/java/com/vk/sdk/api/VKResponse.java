// Stand-in for the VK Android SDK's VKResponse (com.vk.sdk.api): a successful API answer.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    /** The whole answer object, e.g. {"response": ...}. */
    public JSONObject json;
}
