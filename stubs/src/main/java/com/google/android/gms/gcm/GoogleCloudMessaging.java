// Stand-in for Google Play Services' GoogleCloudMessaging (com.google.android.gms.gcm): only the
// scope constant passed to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
