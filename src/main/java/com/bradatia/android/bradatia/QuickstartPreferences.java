package com.bradatia.android.bradatia;

public class QuickstartPreferences {
    /**
     * The push registration token; RegistrationIntentService sets it and RestAPI sends it with orders.
     */
    public static String deviceToken;
}
