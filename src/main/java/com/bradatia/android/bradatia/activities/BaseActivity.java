/*
 * Shared base for the app's screens: it holds the injected REST, payment and preference beans. It
 * gives subclasses back handling, toasts, one reusable progress dialog, error toasts, input checks
 * and keyboard hiding. It also runs a rating reminder: showPromptReminderRatingDialog checks a
 * one-day interval and the last stored action, then leads either to the contact screen or to a
 * RatingDialog, whose button clicks come back through onHandleDialogClick to store the action and
 * time. A phone-state permission flow starts at setPermission, which stores a listener, and
 * reports success to it from checkForPhoneStatePermission or onRequestPermissionsResult.
 */
package com.bradatia.android.bradatia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.RatingDialog;
import com.bradatia.android.bradatia.data.SharedPrefs;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.route.PaymentAPI;
import com.bradatia.android.bradatia.route.RestAPI;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity
public  class BaseActivity extends Activity {
    @Bean
    public RestAPI api;
    @Bean
    public PaymentAPI paymentAPI;

    @Bean
    public SharedPrefs sharedPreferences;

    private ProgressDialog progressDialog;
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the reminder is skipped while
     * less than this has passed since LAST_RATE_TIME.
     */
    public static final long TIME_SHOW_RATING_AGAIN = 24 * 60 * 60 * 1000;
    /**
     * Preference keys for the time of the last prompt or choice, for the last choice made (later,
     * never, rated, rate_now or empty), and for how many times the reminder has been shown.
     */
    public static final String LAST_RATE_TIME = "LAST_RATE_TIME";
    public static final String LAST_RATE_ACTION = "LAST_RATE_ACTION";
    public static final String TOTAL_SHOW_RATE_POPUP = "TOTAL_SHOW_RATE_POPUP";
    /**
     * Copy of the stored show count. showPromptReminderRatingDialog loads and increments it, and
     * showPopupRating reads it to decide whether the already-rated button appears.
     */
    int totalShowRatePopup = 0;

    /**
     * Empty hook that subclasses override to run their setup once views are bound.
     */
    @AfterViews
    void init() {

    }

    public void back() {
        finish();
    }

    /**
     * Bound to the layout's back button; subclasses can override back() to change what it does.
     */
    @Click(R.id.btn_back)
    public void btnBackClicked() {
        back();
    }

    public void showPromptReminderRatingDialog() {
        // getPreferences keeps one file per activity class, so each subclass keeps its own rating
        // time, choice and count.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        long lastTime = sharedPref.getLong(LAST_RATE_TIME, 0);
        String lastAction = sharedPref.getString(LAST_RATE_ACTION, "later");
        totalShowRatePopup = sharedPref.getInt(TOTAL_SHOW_RATE_POPUP, 0);
        // Only never and rated stop the reminder for good; later, rate_now and the empty action go
        // on to the time check. A missing action counts as later.
        if (!lastAction.equals("never") && !lastAction.equals("rated")) {
            long currentTime = System.currentTimeMillis();
            // Example: with the last prompt at time T, a call at T + 3 hours returns here and a
            // call at T + 25 hours goes on. With no stored time, lastTime is 0, so the first call
            // passes.
            if (currentTime - lastTime < TIME_SHOW_RATING_AGAIN)
                return;
            // The time and count are saved before the dialog is shown, so dismissing it without a
            // choice still restarts the one-day wait.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(LAST_RATE_TIME, currentTime);
            totalShowRatePopup++;
            editor.putInt(TOTAL_SHOW_RATE_POPUP, totalShowRatePopup);
            editor.commit();
            // The positive button carries the no label and leads to adviseUse; the negative one
            // carries yes and opens the rating dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.are_you_satisfied_with_our)
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            adviseUse();
                        }
                    })
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPopupRating();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shown after the user says they are not satisfied; its single button opens the contact
     * screen. No rating action is stored on this path.
     */
    public void adviseUse() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.please_advise_use_on)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openContactScreen();

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showPopupRating() {
        RatingDialog dialog = new RatingDialog();
        dialog.setNoticeDialogListener(new RatingDialog.NoticeDialogListener() {
            @Override
            public void onDialogClick(View v) {
                onHandleDialogClick(v);
            }
        });
        dialog.show(getFragmentManager(), getString(R.string.rating));
        // The already-rated button appears from the third showing on: counts 1 and 2 hide it and 3
        // shows it. The count is read from the field, so it reflects the last
        // showPromptReminderRatingDialog call on this instance.
        dialog.setRatedButtonVisible(totalShowRatePopup >= 3);
    }

    public void openContactScreen() {
        Navigator.openContactScreen(this);
    }

    /**
     * Maps the clicked rating button to an action and stores it with the current time. An unknown
     * id stores an empty action, which keeps the reminder active after the next one-day wait.
     */
    public void onHandleDialogClick(View v) {
        String action = "";
        switch (v.getId()) {
            case R.id.btn_rate_now:
                rateNow();
                // rate_now is not one of the stopping actions, so the reminder can come back a day
                // later.
                action = "rate_now";
                break;
            case R.id.btn_later:
                action = "later";
                break;
            case R.id.btn_never:
                action = "never";
                break;
            case R.id.btn_already_rate:
                action = "rated";
                break;
            default:
                break;
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_RATE_TIME, currentTime);
        editor.putString(LAST_RATE_ACTION, action);
        editor.commit();


    }

    /**
     * Opens the store listing for this package through the market scheme. It falls back to the
     * store's web page when no app handles that scheme, and the fallback intent carries none of
     * the flags.
     */
    public void rateNow() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store out of this app's back stack and open it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    /**
     * Receives the outcome of the phone-state permission flow. In the code shown it is only called
     * with true, and a denial produces no call.
     */
    public interface PermissionListener {
        void onResultPermission(boolean result);
    }

    private PermissionListener listener;

    /**
     * The listener is stored first because the result may arrive later through
     * onRequestPermissionsResult, which reads it.
     */
    public void setPermission(PermissionListener listener) {
        this.listener = listener;
        checkForPhoneStatePermission();
    }


    @UiThread
    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Reuses one dialog per activity: the first call creates and styles it, and later calls only
     * show it again if it is hidden.
     */
    protected void showProgressDialog() {
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
            // If the activity's window can no longer host a dialog, show throws BadTokenException;
            // the dialog is then dropped and none is shown.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                progressDialog = null;
                return;
            }
            // The transparent window background and custom layout are applied after the first
            // show, so only the layout's content is visible; the back key can cancel the dialog.
            progressDialog.setCancelable(true);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progressdialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String message) {
        // Empty or null messages are skipped, so a response without a message shows nothing.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(@StringRes int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed answer's message, or the generic one when there is no answer.
     */
    public void showResultMessage(ServiceResponse result) {
        if (result != null) {
            showToast(result.getMessage());
        } else {
            showToast(R.string.oops_something_went_wrong);
        }
    }

    /**
     * The email and IMEI checks of the order screens; a failed one toasts its message.
     */
    boolean checkEmailAndImei(String email, String imei) {
        // Checks run in order and stop at the first failure, so only one toast appears.
        if (!Util.regexEmail(email)) {
            showToast(getString(R.string.txt_email_invaild));
            return false;
        }
        // Only the length is checked: any 15 characters pass, while 14 or 16 characters, null or
        // empty fail.
        if (TextUtils.isEmpty(imei) || imei.length() != 15) {
            showToast(getString(R.string.txt_imei_invaild));
            return false;
        }
        return true;
    }

    public void showToastFailed() {
        Toast.makeText(this, R.string.something_was_wrong, Toast.LENGTH_SHORT).show();
    }

    protected void handleErrors(Exception error) {
        // Hides the progress dialog, then shows a long toast only when the network is connected;
        // offline, nothing is shown.
        hideProgressDialog();
        if (Util.isNetworkConnected(this)) {
            String errorMessage = getString(R.string.errors_unexpected);
            if (!TextUtils.isEmpty(error.getMessage())) {
                errorMessage = error.getMessage();
            }
            // IOException takes precedence over the exception's own message, so any I/O failure
            // shows the connection text.
            if (error instanceof IOException) {
                errorMessage = getString(R.string.errors_connection);
            }

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this request.
     */
    private static final int REQUEST_PHONE_STATE = 1;

    public void checkForPhoneStatePermission() {
        // Runtime permissions exist from Android 6.0; below that the permission is granted at
        // install, so the IMEI is read at once and success is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    // Show an explanation to the user; the permission is requested again
                    // once the user confirms the dialog.
                    showPermissionMessage();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_PHONE_STATE);
                }
            } else {
                // Already granted: success is reported without reading the IMEI here.
                if (null != listener) {
                    listener.onResultPermission(true);
                }
            }
        } else {
            Util.getIMEI(this);

            if (null != listener) {
                listener.onResultPermission(true);

            }
        }
    }


    /**
     * Explains why the permission is needed; the permission is requested only if the user presses
     * the button.
     */
    public void showPermissionMessage() {
        new AlertDialog.Builder(this)
                .setTitle("Read phone state")
                .setMessage(getString(R.string.txt_permission_message))
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(BaseActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQUEST_PHONE_STATE);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The IMEI is read only on a grant, and success is then reported; a denial or
                    // a cancelled request leaves the listener uncalled.
                    Util.getIMEI(this);
                    if (null != listener) {
                        listener.onResultPermission(true);
                    }

                }
                return;
            }
        }
    }

    public void hideKeyboard() {
        // Uses the focused view's window token; with nothing focused there is no token and the
        // call is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Falls back to a fixed text when the secure setting is empty or missing, so the result is
        // never empty.
        if (TextUtils.isEmpty(android_id)) android_id = "Not found DeviceId";
        return android_id;
    }
}
