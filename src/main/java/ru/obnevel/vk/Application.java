/*
 * Process-wide setup: cookie sync, Flurry analytics, the VK SDK and the app's Data store are set
 * up on creation. A tracker watches the VK access token and, when it becomes null, asks the most
 * recent MainActivity, if one exists, to start VK login again.
 */
package ru.obnevel.vk;

import android.webkit.CookieSyncManager;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import ru.obnevel.vk.data.Data;

public class Application extends android.app.Application {

    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                MainActivity mainActivity = MainActivity.getLastActivity();
                if (mainActivity != null) {
                    mainActivity.vkLogin();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        CookieSyncManager.createInstance(this);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "FLURRY_API_KEY");

        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(this);

        Data.init(this);
    }

}
