/*
 * Checks the order screens against orders served by STUB: the status screen's email lookup, and
 * the detail screen's panels by order type and by the show_failure_reason setting. It also covers
 * the detail screen's follow-ups when opened from a push, the result screen's confirmation text,
 * delayed rating prompt and home link, and FAQ rendering. Util's global setting and instruction
 * are static and shared, so tests that depend on the setting set it before opening a screen. Ids 1
 * to 4 refer to orders STUB already holds.
 */
package com.bradatia.android.bradatia.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bradatia.android.bradatia.AppTestBase;
import com.bradatia.android.bradatia.MainActivity_;
import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.response.product.Setting;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderScreensTest extends AppTestBase {

    /**
     * fromPush adds the same "type" extra that the push path sets. The wait covers both the async
     * order load filling the email label and Util's instruction, which loads separately.
     */
    static OrderDetailActivity_ detail(int orderId, boolean fromPush) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity_.class)
                .putExtra(Navigator.OrderId, orderId);
        if (fromPush) intent.putExtra("type", "push_notification");
        OrderDetailActivity_ screen = launch(OrderDetailActivity_.class, intent);
        await(() -> screen.lbEmail.getText().length() > 0 && Util.getInstruction() != null);
        return screen;
    }

    /**
     * The setting is global, so it holds for every detail screen opened afterwards until it is
     * changed again.
     */
    static void setShowFailureReason(String value) {
        Setting setting = new Setting();
        setting.show_failure_reason = value;
        Util.setGlobalSetting(setting);
    }

    @Test
    public void orderStatusListsTheEmailsOrdersNewestFirst() {
        OrderStatusActivity_ screen = launch(OrderStatusActivity_.class, null);
        // An address without a dotted domain is refused with a toast, and no lookup happens, so
        // orders stays null.
        screen.edtEmail.setText("seed@unlock");
        screen.findViewById(R.id.btTrackNow).performClick();
        awaitToast(string(R.string.txt_email_invaild));
        assertNull(screen.orders);

        screen.edtEmail.setText("seed@unlock.example");
        screen.findViewById(R.id.btTrackNow).performClick();
        await(() -> screen.orders != null);
        assertEquals(View.VISIBLE, screen.llTable.getVisibility());
        ListView list = screen.lvOrder;
        // The seed email has three orders listed newest first; position 1 opens order 2, so the
        // list reads 4, 2, 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(4, screen.orders.get(0).id);
        assertEquals(1, screen.orders.get(2).id);
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDetailActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra(Navigator.OrderId, 0));
    }

    @Test
    public void unlockOrderDetailFillsItsPanelAndFailureReasonBySetting() {
        // With "yes" the failure reason panel shows; the end of the test repeats with "no" on a
        // fresh screen.
        setShowFailureReason("yes");
        OrderDetailActivity_ screen = detail(2, false);
        assertEquals(View.VISIBLE, screen.panelNonImeiService.getVisibility());
        assertEquals("Apple", screen.lbManufacturer.getText().toString());
        assertEquals("AT&T", screen.lbNetWork.getText().toString());
        assertEquals("United States", screen.lbCountry.getText().toString());
        assertEquals("20/11/2026 08:00", screen.lbTime.getText().toString());
        // An unlock order shows the MEP row but hides the PRD row.
        assertEquals(View.GONE, screen.llPrd.getVisibility());
        assertEquals(View.VISIBLE, screen.llMep.getVisibility());
        assertEquals(View.VISIBLE, screen.panel_failure_reason.getVisibility());
        assertEquals("The IMEI is blacklisted.", screen.lbFailureReason.getText().toString());

        // The instruction label is filled asynchronously; tapping it opens the instructions page
        // in a browser via ACTION_VIEW.
        await(() -> screen.lbIntrusion.getText().toString().equals(Util.getInstruction()));
        screen.lbIntrusion.performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.unlock-backend.example/unlock-instructions", browser.getDataString());

        setShowFailureReason("no");
        // Only a newly opened screen picks up the changed setting.
        assertEquals(View.GONE, detail(2, false).panel_failure_reason.getVisibility());
    }

    @Test
    public void imeiServiceOrderDetailFillsItsPanel() {
        // Order 4 is an IMEI service order: its own panel replaces the unlock panel, the code
        // label is renamed, and both PRD and MEP rows hide.
        OrderDetailActivity_ screen = detail(4, false);
        assertEquals(View.GONE, screen.panelNonImeiService.getVisibility());
        assertEquals(View.VISIBLE, screen.panelImeiService.getVisibility());
        assertEquals("iCloud status check", screen.lbImeiService.getText().toString());
        assertEquals("IMEI Status", screen.tvUnlockCodeLabel.getText().toString());
        assertEquals(View.GONE, screen.llPrd.getVisibility());
        assertEquals(View.GONE, screen.llMep.getVisibility());
    }

    @Test
    public void pushFollowUpsDependOnPaidStateAndStatus() {
        // Order 3 opened from a push shows a dialog whose negative button sends the user to
        // UnlockOtherActivity_ and finishes the detail screen.
        OrderDetailActivity_ unpaid = detail(3, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnlockOtherActivity_.class.getName(),
                shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unpaid.isFinishing());

        // Cleared so the dialog checks below see only what the second screen shows.
        ShadowAlertDialog.reset();
        detail(2, true);
        // For order 2 a ProgressDialog is up 7 seconds in, and one more second later the retry
        // question has replaced it as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Your order could not be completed. Would you like to try another unlock?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void orderResultConfirmsPromptsForFreeAndGoesHome() {
        // A "FREE" message gives the confirmation text; the rating question waits about two
        // seconds, then the home label opens MainActivity_.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderResultActivity_.class)
                .putExtra(Navigator.Message, "FREE");
        OrderResultActivity_ screen = launch(OrderResultActivity_.class, intent);
        assertTrue(screen.tv_text_success.getText().toString().startsWith("You will receive order confirmation"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(string(R.string.are_you_satisfied_with_our),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        screen.lbGoToHome.performClick();
        assertEquals(MainActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqShowsTheDeviceLanguagesFaqAsHtml() {
        FaqActivity_ screen = launch(FaqActivity_.class, null);
        // The FAQ text loads asynchronously, and the markup is rendered, so no raw tags remain.
        await(() -> screen.tvFaqContent.getText().toString().startsWith("How long does an unlock take?"));
        assertTrue(!screen.tvFaqContent.getText().toString().contains("<h3>"));
    }
}
