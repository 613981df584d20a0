/*
 * Holds shared string keys and fixed values: the intent-extra keys and the broadcast action that
 * MyGcmListenerService writes and MainActivity reads for push notifications, plus the manufacturer
 * app identifiers.
 */
package com.bradatia.android.bradatia;

public class Constants {

    /**
     * Value of the TYPE extra that marks an intent as a new push; MainActivity opens order details
     * only when TYPE equals this and the order id is non-zero.
     */
    public static final String NEW_PUSH_NOTIFICATION = "NEW_PUSH_NOTIFICATION";

    // constants for push notification
    public static class PushNotification {
        public static final String TITLE = "push_title";
        public static final String BODY = "push_body";

        public static final String TYPE = "push_type";
        public static final String ORDER_STATUS = "ORDER_STATUS";
        public static final String ORDER_ID = "ORDER_ID";
        public static final String ORDER_TYPE = "ORDER_TYPE";
    }

    public static final int MANUFACTURER_APP_ID = 5;
    public static final String MANUFACTURER_APP_NAME = "iphone-unlock-app";

    //  constants for gcm
    public static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    public static final String RECEIVED_DEVICE_TOKEN = "RECEIVED_DEVICE_TOKEN";
    /**
     * Action of the local broadcast sent for each received push; MainActivity registers its
     * receiver for it in onResume.
     */
    public static final String PUSH_NOTIFICATION = "pushNotification";

}
