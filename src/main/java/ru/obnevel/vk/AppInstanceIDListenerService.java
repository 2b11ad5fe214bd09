/*
 * On a refreshed instance ID token, GCM registration is redone through MainActivity.
 */
package ru.obnevel.vk;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AppInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        MainActivity.registerGcm(this);
    }
}
