// Stand-in for the VK Android SDK's VKParameters (com.vk.sdk.api): a call's parameters, in order.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    /** Builds the parameters from key, value, key, value, ... */
    public static VKParameters from(Object... keyValuePairs) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            parameters.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        return parameters;
    }
}
