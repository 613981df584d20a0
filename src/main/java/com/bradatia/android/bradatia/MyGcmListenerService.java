/*
 * Handles incoming GCM data messages. Each message is parsed into title, body, status, order id
 * and order type, then shown as a system notification that reopens MainActivity_ with the order
 * id. It is also sent as a PUSH_NOTIFICATION local broadcast, which MainActivity handles while it
 * is resumed. Both paths tag their intents with TYPE NEW_PUSH_NOTIFICATION, and MainActivity opens
 * order details only when the order id is non-zero.
 */
package com.bradatia.android.bradatia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Keys absent from the bundle come back as null; a null title is replaced with a default
        // in sendNotification.
        String message = data.getString("message");
        String title = data.getString("title");
        String status = data.getString("status");
        String strOrderId = data.getString("order_id");
        Log.i(TAG, "strOrderId: " + strOrderId);
        // A missing or non-numeric order_id leaves 0, which MainActivity reads as no order.
        int orderId = 0;
        try {
            orderId = Integer.valueOf(strOrderId);
        } catch (NumberFormatException e) {
            // no order
        }
        Log.i(TAG, "orderId: " + orderId);
        String orderType = data.getString("order_type");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // Topic messages get no separate handling and go through the same notification and
        // broadcast.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        sendNotification(title, message, orderId, orderType);

        // The broadcast also carries status and body; MainActivity's receiver reads only TYPE and
        // ORDER_ID.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.PUSH_NOTIFICATION)
                .putExtra(Constants.PushNotification.TITLE, title)
                .putExtra(Constants.PushNotification.BODY, message)
                .putExtra(Constants.PushNotification.ORDER_STATUS, status)
                .putExtra(Constants.PushNotification.ORDER_ID, orderId)
                .putExtra(Constants.PushNotification.ORDER_TYPE, orderType)
                .putExtra(Constants.PushNotification.TYPE, Constants.NEW_PUSH_NOTIFICATION)
                .putExtra("message", message));
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, int orderId, String orderType) {
        // MainActivity_ is the AndroidAnnotations subclass of MainActivity; NEW_TASK with
        // CLEAR_TASK starts a fresh task, so a new instance runs init and reads these extras.
        Intent intent = new Intent(this, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.PushNotification.ORDER_ID, orderId);
        intent.putExtra(Constants.PushNotification.ORDER_TYPE, orderType);
        intent.putExtra(Constants.PushNotification.TYPE, Constants.NEW_PUSH_NOTIFICATION);
        // With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
        // its extras are replaced by the latest order's values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_android)
                .setContentTitle(title == null ? "GCM Message" : title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed notification id means each new push replaces the previous notification instead
        // of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
