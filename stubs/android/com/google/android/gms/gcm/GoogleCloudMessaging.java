// Stand-in for GCM's GoogleCloudMessaging (not served for these calls): only the token scope.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
