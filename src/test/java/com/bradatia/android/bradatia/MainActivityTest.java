/*
 * Robolectric checks of the main screen against the shared backend. They cover the IMEI label,
 * toolbar title and menu cells after start, and the connection toast when offline. They also cover
 * the permission gate on contact and order status, the switch between the contact link and the
 * contact screen, and what a click on a menu cell does. All tests share one backend and Util's
 * static settings holder, so a test that changes a backend setting restores it in finally.
 */
package com.bradatia.android.bradatia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.bradatia.android.bradatia.activities.ContactActivity_;
import com.bradatia.android.bradatia.activities.ModelUnlockActivity_;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    static ViewGroup cell(MainActivity main, int i) {
        ViewGroup grid = main.findViewById(R.id.app_menus);
        // Menu cells sit three to a row, starting at the grid's third child, so index i maps to
        // row child i / 3 + 2 and column i % 3; i = 4 gives row child 3, column 1.
        return (ViewGroup) ((ViewGroup) grid.getChildAt(i / 3 + 2)).getChildAt(i % 3);
    }

    @Test
    public void startShowsImeiSettingsAndMenus() {
        // Clears settings left by earlier tests, so the wait below proves that this launch loaded
        // them.
        Util.setGlobalSetting(null);
        MainActivity_ main = launchMainWithPermission();
        assertEquals(IMEI, text(main.findViewById(R.id.lbImei)));
        await(() -> main.menus != null && Util.getGlobalSetting() != null);
        assertEquals("iPhone Unlock", text(main.findViewById(R.id.tv_toolbar_title)));
        assertEquals("iPhone 7 AT&T", text(cell(main, 0).getChildAt(1)));
        assertEquals("iPhone 6s T-Mobile", text(cell(main, 1).getChildAt(1)));
        // The free marker is hidden in cell 0 and visible in cell 1, matching the backend's paid
        // and free models.
        assertEquals(View.GONE, ((ViewGroup) cell(main, 0).getChildAt(0)).getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) cell(main, 1).getChildAt(0)).getChildAt(2).getVisibility());
        // Launching with the permission also starts RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineStartToastsTheConnectionMessage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, Util.isNetworkConnected reports offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(MainActivity_.class, null);
        awaitToast(string(R.string.errors_connection));
    }

    @Test
    public void contactAndOrderStatusNeedThePermission() {
        // Launched without the phone-state permission, so both entries should refuse to open.
        MainActivity_ main = launch(MainActivity_.class, null);
        main.findViewById(R.id.llContact).performClick();
        awaitToast(string(R.string.txt_no_permission));
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.llOrderStatus).performClick();
        // The second click is checked at once: the same toast is expected and no activity may have
        // started.
        assertEquals(string(R.string.txt_no_permission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contactOpensTheLinkWhenSwitchedOnElseTheContactScreen() {
        try {
            // Turns the link on for the first half; finally sets it back to "no" so later tests
            // see that value even when an assertion fails.
            STUB.settings().addProperty("turn_on_app_contact_us_link", "yes");
            MainActivity_ main = launchMainWithPermission();
            await(() -> "yes".equals(Util.getGlobalSetting().turn_on_app_contact_us_link));
            main.findViewById(R.id.llContact).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(STUB.settings().get("app_contact_us_link").getAsString(), browser.getDataString());
        } finally {
            STUB.settings().addProperty("turn_on_app_contact_us_link", "no");
        }
        // Second half: with the switch off, the same click opens ContactActivity.
        MainActivity_ main = launchMainWithPermission();
        await(() -> "no".equals(Util.getGlobalSetting().turn_on_app_contact_us_link));
        main.findViewById(R.id.llContact).performClick();
        assertEquals(ContactActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuCellOpensItsModelOrShowsItsError() {
        MainActivity_ main = launchMainWithPermission();
        await(() -> main.menus != null);
        // Cell 1 should open its model, with extras carrying product 1 and model 2 from the
        // backend catalogue.
        cell(main, 1).performClick();
        Intent model = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelUnlockActivity_.class.getName(), model.getComponent().getClassName());
        assertEquals(1, model.getIntExtra(Navigator.ProductId, 0));
        assertEquals(2, model.getIntExtra(Navigator.ModelId, 0));

        // Cell 4 has an error text, which appears in an alert, and no activity is started.
        cell(main, 4).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Unlocking the iPhone 4 is no longer offered.", text(alert.findViewById(android.R.id.message)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
