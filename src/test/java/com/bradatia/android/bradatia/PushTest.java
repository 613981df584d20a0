/*
 * Checks the push path end to end: the registration service's token must land in preferences,
 * reach the main screen's log and ride along on the next order, and a GCM message must raise a
 * notification. A message with an order id must open the order detail screen straight from a
 * resumed main screen. Tapping the notification routes the same order through MainActivity_.
 * QuickstartPreferences.deviceToken is static state read after the service runs, and STUB's order
 * list is read after posting.
 */
package com.bradatia.android.bradatia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bradatia.android.bradatia.activities.OrderDetailActivity_;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.utils.Navigator;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * Shared check for the detail hop; getIntExtra defaults to 0, so a missing order id fails for
     * any nonzero orderId.
     */
    static void assertOpensDetail(Intent intent, int orderId) {
        assertEquals(OrderDetailActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(orderId, intent.getIntExtra(Navigator.OrderId, 0));
        assertEquals("push_notification", intent.getStringExtra("type"));
    }

    @Test
    public void registrationTokenReachesPreferencesMainScreenAndTheNextOrder() {
        MainActivity_ main = launchMainWithPermission();
        // The main screen started the registration service itself; the test then runs
        // onHandleIntent directly on that same intent so the token work finishes synchronously.
        Intent start = shadowOf(main).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        // Runs whatever the service posted to the main thread before preferences and logs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = QuickstartPreferences.deviceToken;
        assertNotNull(token);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("sentTokenToServer", false));
        boolean received = false;
        // The token must appear as a whole log message under MainActivity.TAG; |= keeps scanning
        // every item, and one match is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) received |= token.equals(item.msg);
        assertTrue(received);

        OrderRequest req = new OrderRequest();
        req.email = "token@unlock.example";
        req.imei = IMEI;
        req.model_id = 2;
        // A one-element array lets the callback lambda flip the flag that await polls.
        final boolean[] done = {false};
        main.api.postOrder(req, result -> done[0] = true);
        await(() -> done[0]);
        List<JsonObject> orders = STUB.orders();
        // The newest recorded order is the one just posted, and its device_token must equal the
        // registered token.
        assertEquals(token, orders.get(orders.size() - 1).get("device_token").getAsString());
    }

    @Test
    public void pushMessageNotifiesAndOpensTheOrderThroughTheMainScreen() {
        MainActivity_ resumed = launchMainWithPermission();
        // A message without order_id: it must only notify, so the resumed screen starts no
        // activity.
        Intent noOrder = new Intent().putExtra("from", "1234").putExtra("message", "News");
        Robolectric.buildService(MyGcmListenerService.class, noOrder).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(resumed).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("News", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        // order_id is sent as the string "3" but the detail intent carries the int 3.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("from", "1234").putExtra("title", "Order update").putExtra("message", "Your order failed")
                .putExtra("status", "failed").putExtra("order_id", "3").putExtra("order_type", "unlock");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensDetail(shadowOf(resumed).getNextStartedActivity(), 3);

        // The first listed notification must now carry the order update's title, not the earlier
        // "News".
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Order update", shadowOf(notification).getContentTitle().toString());
        // The tap intent points at MainActivity_, not the detail screen, and carries
        // NEW_PUSH_NOTIFICATION plus the order id as an int.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        assertEquals(Constants.NEW_PUSH_NOTIFICATION, tap.getStringExtra(Constants.PushNotification.TYPE));
        assertEquals(3, tap.getIntExtra(Constants.PushNotification.ORDER_ID, 0));
        // A main screen launched from that tap intent must forward straight on to the detail
        // screen for order 3.
        MainActivity_ fromTap = launch(MainActivity_.class, tap);
        assertOpensDetail(shadowOf(fromTap).getNextStartedActivity(), 3);
    }
}
