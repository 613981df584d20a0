/*
 * Home screen of the app. The first view binding checks connectivity, requests permission through
 * BaseActivity, fetches global settings and the app menu from the api, starts GCM registration,
 * and opens order details when launched from a push notification. Menu results fill fixed cells of
 * the app_menus layout, and tapping a cell opens a model unlock screen or shows that menu's error.
 * One local broadcast receiver handles both registration-complete and push broadcasts; its push
 * registration is added in onResume and removed in onPause. Contact and order-status taps depend
 * on the permission result stored by onResultPermission.
 */
package com.bradatia.android.bradatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bradatia.android.bradatia.activities.BaseActivity;
import com.bradatia.android.bradatia.model.response.AppMenuItem;
import com.bradatia.android.bradatia.model.response.ManufacturerApp;
import com.bradatia.android.bradatia.model.response.MenuResponse;
import com.bradatia.android.bradatia.model.response.product.Setting;
import com.bradatia.android.bradatia.model.response.product.SettingResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements BaseActivity.PermissionListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code handed to the Play Services error dialog when the problem can be resolved by
     * the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @ViewById
    TextView lbImei;

    /**
     * Not injected; init fills it with findViewById before getAppMenus, whose callback reads it in
     * updateMenusLayout.
     */
    LinearLayout appMenuLayout;
    List<AppMenuItem> menus;
    ManufacturerApp manufacturerApp;

    /**
     * Guards init so its requests, receiver setup and push handling run once per instance even if
     * the after-views hook fires again.
     */
    private boolean bInitialized = false;
    private boolean isReceiverRegistered;
    /**
     * Set only by onResultPermission, so it is false until the permission callback arrives and
     * contact or order-status taps show the no-permission toast until then.
     */
    boolean isPermission;

    Setting setting;

    @AfterViews
    void init() {

        if (bInitialized)
            return;

        Log.i(TAG, "init");

        // Only warns with a toast when offline; the rest of init still runs.
        regexConnection();

        setPermission(this);
        getSetting();

        initGooglePlayService();

        bInitialized = true;

        // A launch from the notification built in MyGcmListenerService carries TYPE and ORDER_ID;
        // an order id of 0 means no order and is ignored.
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra(Constants.PushNotification.TYPE);
            int orderId = intent.getIntExtra(Constants.PushNotification.ORDER_ID, 0);
            if (!TextUtils.isEmpty(type) && orderId != 0) {
                Log.i(TAG, type);
                if (type.equals(Constants.NEW_PUSH_NOTIFICATION)) {
                    handleNewPushNotification(orderId);
                }
            }
        }

        appMenuLayout = (LinearLayout) findViewById(R.id.app_menus);
        getAppMenus();
    }

    public void getAppMenus() {
        // Fetches only while menus is still null; a failed or unsuccessful reply leaves it null,
        // so a later call tries again.
        if (this.menus == null) {
            api.getAppMenus(new RouteListener<MenuResponse>() {
                @Override
                public void onSuccess(MenuResponse result) {

                    if (result != null) {
                        // Both menus and app are stored before updating, because updateMenusLayout
                        // does nothing unless both are non-null.
                        if (result.isSuccessful()) {

                            menus = result.menus;
                            manufacturerApp = result.app;
                            updateMenusLayout();

                        } else if (!TextUtils.isEmpty(result.getMessage())) {
                            Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.something_was_wrong, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(MainActivity.this, R.string.something_was_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void updateMenusLayout() {
        if (menus != null && manufacturerApp != null) {

            TextView toolBarTitle = (TextView) this.findViewById(R.id.tv_toolbar_title);
            if (toolBarTitle != null) {
                toolBarTitle.setText(manufacturerApp.getTitle());
            }

            // menus fill a three-column grid starting at the third row of the layout
            for (int i = 0; i < menus.size() && i < 8; i++) {
                final AppMenuItem menu = menus.get(i);
                // Worked example: i = 0..2 land in row 2, i = 3..5 in row 3, and i = 6 and 7 in
                // row 4 at columns 0 and 1, so the last cell of row 4 is never filled.
                int row = i / 3 + 2;
                int col = i % 3;

                // Relies on the layout shape: each row is a LinearLayout of cells; a cell's child
                // 0 is a RelativeLayout whose child 2 is the free marker, child 1 is the title and
                // child 2 is the second text line.
                LinearLayout rowView = (LinearLayout) appMenuLayout.getChildAt(row);
                LinearLayout colView = (LinearLayout) rowView.getChildAt(col);

                TextView tvMenuTitle = (TextView) colView.getChildAt(1);
                tvMenuTitle.setText(menu.title);

                TextView tvLine2 = (TextView) colView.getChildAt(2);
                tvLine2.setText("");
                tvLine2.setVisibility(View.GONE);

                RelativeLayout freeMarkerLayout = (RelativeLayout) colView.getChildAt(0);
                View freeMarker = freeMarkerLayout.getChildAt(2);

                if (menu.model != null) {
                    // The free marker shows when is_paid is 0 or less and hides for any positive
                    // value; a menu without a model never shows it.
                    freeMarker.setVisibility(menu.model.is_paid > 0 ? View.GONE : View.VISIBLE);
                } else {
                    freeMarker.setVisibility(View.GONE);
                }

                colView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openModelUnlockScreen(menu);
                    }
                });
            }
        }
    }

    void openModelUnlockScreen(AppMenuItem menu) {
        Log.i(TAG, "openModelUnlockScreen");

        // A non-empty error takes precedence and only shows an alert whose button does nothing
        // beyond closing it; otherwise menu.model must be non-null, since its product and model
        // ids are read directly.
        if (!TextUtils.isEmpty(menu.error)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert)
                    .setMessage(menu.error)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create();
            alertDialog.show();
        } else {
            Navigator.openModelUnlockScreen(this, menu.model.product_id, menu.model.id);
        }
    }

    public void initGooglePlayService() {

        // One receiver serves two actions: PUSH_NOTIFICATION from MyGcmListenerService, and the
        // registrationComplete action it is registered for in registerReceiver.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Constants.PUSH_NOTIFICATION)) {
                    String type = intent.getStringExtra(Constants.PushNotification.TYPE);
                    int orderId = intent.getIntExtra(Constants.PushNotification.ORDER_ID, 0);
                    if (type != null && orderId != 0) {
                        Log.i(TAG, type);
                        if (type.equals(Constants.NEW_PUSH_NOTIFICATION)) {
                            handleNewPushNotification(orderId);
                        }
                    }

                } else {
                    // Any other action is treated as registration complete: it reads the
                    // sentTokenToServer flag and logs the device token extra, or a placeholder
                    // when none came.
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);

                    boolean sentToken = sharedPreferences
                            .getBoolean("sentTokenToServer", false);
                    String token = intent.getStringExtra(Constants.DEVICE_TOKEN);
                    Log.i(TAG, token != null ? token : "No device token received.");
                }
            }
        };

        // Registering before starting the registration service lets the completion broadcast reach
        // this receiver.
        registerReceiver();

        // The registration service starts only when Play Services are available.
        if (checkPlayServices()) {

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void handleNewPushNotification(int orderId) {
        Navigator.openOrderDetailScreenFromPush(this, orderId);
    }

    private void registerReceiver() {
        // The flag keeps the registrationComplete filter from being added more than once.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false: a resolvable problem shows the Play
        // Services dialog, while an unresolvable one closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume");
        // Adds the push action to the same receiver, so pushes are handled in the activity only
        // while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Constants.PUSH_NOTIFICATION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
        // LocalBroadcastManager removes the receiver from every filter it holds, the
        // registrationComplete one included, and isReceiverRegistered keeps its value.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }


    @Click
    void btnImeiUnlockServiceClicked() {
        Navigator.openUnlockImeiService(this);
    }

    @Click
    void btnFaqClicked() {
        Navigator.openFaqScreen(this);
    }

    @Click
    void llContactClicked() {

        // Offline only triggers a warning toast; the permission check still decides what happens.
        regexConnection();
        if (!isPermission) {
            showToast(getString(R.string.txt_no_permission));
        } else {
            if (Util.isNetworkConnected(this)) {
            }

            Setting setting = Util.getGlobalSetting();
            // The external link opens only when settings exist, both fields are non-empty and the
            // switch is exactly "yes"; otherwise the in-app contact screen opens.
            if (setting != null && !TextUtils.isEmpty(setting.turn_on_app_contact_us_link) && !TextUtils.isEmpty(setting.app_contact_us_link) && setting.turn_on_app_contact_us_link.equals("yes")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(setting.app_contact_us_link));
                startActivity(browserIntent);
            } else {
                Navigator.openContactScreen(this);
            }
        }
    }

    @Click
    void llOrderStatusClicked() {
        regexConnection();
        if (!isPermission) {
            showToast(getString(R.string.txt_no_permission));
        } else {
            // Offline, nothing opens, and the user sees only the connection toast raised just
            // above.
            if (Util.isNetworkConnected(this))
                Navigator.openOrderStatusScreen(this);
        }
    }

    void regexConnection() {
        if (!Util.isNetworkConnected(this)) {
            showToast(getString(R.string.errors_connection));
        }
    }

    @Override
    public void onResultPermission(boolean result) {
        // Called back by BaseActivity after setPermission(this) in init; the IMEI label is filled
        // only when permission was granted.
        this.isPermission = result;
        if (isPermission) {
            lbImei.setText(Util.getIMEI(this));
        }
    }

    void getSetting() {

        showProgressDialog();
        api.getSetting(new RouteListener<SettingResponse>() {
            @Override
            public void onSuccess(SettingResponse result) {

                // The progress dialog is hidden for every reply, including a null or failed one.
                hideProgressDialog();

                // Settings are stored globally only when status is true and settings is non-null;
                // llContactClicked later reads them through Util.getGlobalSetting.
                if (result != null && result.status) {
                    setting = result.settings;
                    if (setting != null) {
                        Util.setGlobalSetting(setting);
                    }
                }
            }
        });
    }
}
