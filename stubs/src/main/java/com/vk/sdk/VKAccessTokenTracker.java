// Stand-in for the VK Android SDK's VKAccessTokenTracker (com.vk.sdk): hears of changes of the
// current token (VKAccessToken.save() and clear()).
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VKAccessTokenTracker {

    private static final List<VKAccessTokenTracker> sTrackers = new CopyOnWriteArrayList<>();

    /** Called on the thread that changed the token; newToken is null after clear(). */
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!sTrackers.contains(this)) {
            sTrackers.add(this);
        }
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        for (VKAccessTokenTracker tracker : sTrackers) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
