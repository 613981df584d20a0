/*
 * Checks BaseActivity's rating reminder, using OrderResultActivity_ as the host screen. The prompt
 * is gated by LAST_RATE_TIME and LAST_RATE_ACTION in the activity's private preferences, which the
 * tests rewrite between calls. "No" leads to an advice dialog and then the contact screen. "Yes"
 * leads to the RatingDialog fragment, whose already-rated button depends on TOTAL_SHOW_RATE_POPUP.
 * Rating now opens the market URI, with a web fallback when no activity resolves it.
 */
package com.bradatia.android.bradatia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bradatia.android.bradatia.activities.BaseActivity;
import com.bradatia.android.bradatia.activities.ContactActivity_;
import com.bradatia.android.bradatia.activities.OrderResultActivity_;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends AppTestBase {
    /**
     * One millisecond older than TIME_SHOW_RATING_AGAIN, so a stored LAST_RATE_TIME of DAY_AGO
     * always counts as expired; it is computed once when the class loads.
     */
    static final long DAY_AGO = System.currentTimeMillis() - BaseActivity.TIME_SHOW_RATING_AGAIN - 1;

    static OrderResultActivity_ screen() {
        return launch(OrderResultActivity_.class, null);
    }

    /**
     * getPreferences is the activity's own private file, the one the base class reads its rating
     * keys from.
     */
    static SharedPreferences prefs(BaseActivity screen) {
        return screen.getPreferences(Context.MODE_PRIVATE);
    }

    static AlertDialog prompt(BaseActivity screen) {
        // Clearing first means a null result proves this call showed no dialog, rather than
        // returning an older one.
        ShadowAlertDialog.reset();
        screen.showPromptReminderRatingDialog();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs click handlers' posted work so the follow-up dialog or fragment exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers "yes" to the prompt and hands back the rating dialog. */
    static Dialog ratingDialog(BaseActivity screen) {
        // The negative button is the one that leads to RatingDialog, which is looked up under the
        // R.string.rating tag.
        click(prompt(screen), DialogInterface.BUTTON_NEGATIVE);
        RatingDialog rating = (RatingDialog) screen.getFragmentManager().findFragmentByTag(string(R.string.rating));
        return rating.getDialog();
    }

    @Test
    public void promptShowsOnceADayAndNotAfterNeverOrRated() {
        OrderResultActivity_ screen = screen();
        assertNotNull(prompt(screen));
        // Showing the prompt starts the waiting period, so an immediate second call shows nothing.
        assertNull(prompt(screen));
        // Even with an expired time, a last action of "never" or "rated" keeps the prompt hidden.
        for (String action : new String[]{"never", "rated"}) {
            prefs(screen).edit().putLong(BaseActivity.LAST_RATE_TIME, DAY_AGO)
                    .putString(BaseActivity.LAST_RATE_ACTION, action).commit();
            assertNull(prompt(screen));
        }
        // The expired time from the loop is still stored, so switching the action to "later" lets
        // the prompt show again.
        prefs(screen).edit().putString(BaseActivity.LAST_RATE_ACTION, "later").commit();
        assertNotNull(prompt(screen));
    }

    @Test
    public void noLeadsToTheAdviceAndOnToTheContactScreen() {
        OrderResultActivity_ screen = screen();
        // The positive button is the "no" answer; confirming the advice dialog opens
        // ContactActivity_.
        click(prompt(screen), DialogInterface.BUTTON_POSITIVE);
        AlertDialog advice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.please_advise_use_on), shadowOf(advice).getMessage().toString());
        click(advice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ContactActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingDialogRatesInTheStoreOrOnTheWebAndOffersAlreadyRatedFromTheThirdPrompt() {
        OrderResultActivity_ screen = screen();
        // With one earlier showing recorded, this prompt keeps already-rated hidden; the next
        // prompt shows it.
        prefs(screen).edit().putInt(BaseActivity.TOTAL_SHOW_RATE_POPUP, 1).commit();
        assertEquals(View.GONE, ratingDialog(screen).findViewById(R.id.btn_already_rate).getVisibility());
        // The previous prompt stored the current time, so the time is pushed back again or the
        // next prompt would be blocked.
        prefs(screen).edit().putLong(BaseActivity.LAST_RATE_TIME, DAY_AGO).commit();
        Dialog rating = ratingDialog(screen);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.btn_already_rate).getVisibility());

        rating.findViewById(R.id.btn_rate_now).performClick();
        assertEquals("market://details?id=com.bradatia.android.bradatia",
                shadowOf(screen).getNextStartedActivity().getDataString());
        // Rating now also records "rate_now" as the last action.
        assertEquals("rate_now", prefs(screen).getString(BaseActivity.LAST_RATE_ACTION, ""));

        String web = "http://play.google.com/store/apps/details?id=com.bradatia.android.bradatia";
        // Only the web URL gets a resolving browser, and checkActivities(true) makes starting an
        // unresolvable intent throw; the market intent therefore fails and rateNow falls back to
        // the web URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.rateNow();
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
