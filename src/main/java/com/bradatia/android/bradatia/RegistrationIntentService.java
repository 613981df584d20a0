/*
 * Runs on the IntentService worker thread and asks InstanceID for a push token under the app's
 * sender id. On success it stores the token in QuickstartPreferences.deviceToken and sets
 * "sentTokenToServer" to true in the default shared preferences; on failure it sets that flag to
 * false. In both cases it then sends the local broadcast "registrationComplete" with the token as
 * the DEVICE_TOKEN extra.
 */
package com.bradatia.android.bradatia;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token, keeps it for the orders RestAPI posts and tells MainActivity through a
 * "registrationComplete" local broadcast.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Starts as null so that, when getToken throws, the broadcast below still goes out with a
        // null DEVICE_TOKEN extra.
        String token = null;
        try {
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM Registration Token: " + token);
            QuickstartPreferences.deviceToken = token;
            // Nothing is posted to a server here; the flag only records that a token was obtained
            // and stored.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("registrationComplete").putExtra(Constants.DEVICE_TOKEN, token));
    }
}
