/*
 * Shows one order's details, fetched by the id passed in the intent. init runs once: it starts the
 * order request and, when Util holds no instruction link yet, a settings request. The order
 * callback fills either the IMEI-service panel or the unlock panel, plus the shared fields.
 * Depending on status it shows a failure reason and schedules BaseActivity's rating reminder. When
 * the screen was opened from a push notification, it also shows the response message in a dialog
 * that can lead to the unlock screen, and isDestroy keeps a delayed dialog from appearing after
 * the screen is gone.
 */
package com.bradatia.android.bradatia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.response.DataResponse;
import com.bradatia.android.bradatia.model.response.Order.Order;
import com.bradatia.android.bradatia.model.response.Order.OrderDetailResponse;
import com.bradatia.android.bradatia.model.response.product.Setting;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_order_detail)
public class OrderDetailActivity extends BaseActivity {
    @ViewById
    TextView lbManufacturer, lbNetWork, lbCountry, lbEmail, lbImei, lbStatus, lbImeiService, lbImeiServiceType;
    @ViewById
    TextView lbTime, lbPrice, lbTimeDelivery, lbUnlockCode, lbPrd, lbMep, lbIntrusion, tvUnlockCodeLabel;
    @ViewById
    LinearLayout llPrd, llMep;
    @ViewById
    View vMep, vPrd, panelNonImeiService, panelImeiService, panel_failure_reason;
    @ViewById
    TextView lbFailureReason;

    /**
     * Id from the intent; -1 means none was passed, and then no order request is made.
     */
    int orderId;
    /**
     * Guards init so setup and requests run only once, even if init is called again.
     */
    boolean bInit = false;
    boolean bFromPushNotification = false;
    @Override
    @AfterViews
    void init() {
        if (!bInit){
            View btnBack = findViewById(R.id.btn_back);
            if (null != btnBack) {
                btnBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        back();
                    }
                });
            }

            orderId = getIntent().getIntExtra(Navigator.OrderId, -1);
            String fromType = getIntent().getStringExtra("type");
            // The type extra marks a launch from a push notification; that flag later decides
            // whether the server message is shown in a dialog.
            if(!TextUtils.isEmpty(fromType) && fromType.equals("push_notification"))
            {
                bFromPushNotification = true;
            }
            if (orderId != -1)
                getOrderDetail();
            // Settings are fetched only when no instruction link is stored yet. Both requests can
            // be in flight at once, and each callback sets the link text.
            if(TextUtils.isEmpty(Util.getInstruction()))
                getSetting();
            bInit = true;
        }
    }
    void getSetting() {
        api.getData(new RouteListener<DataResponse>() {
            @Override
            public void onSuccess(DataResponse result) {
                if (result != null)
                    getDataSuccess(result);
            }
        });
    }

    /**
     * Caches the unlock instruction link in Util and shows it underlined; a result without
     * settings changes nothing.
     */
    void getDataSuccess(DataResponse result) {
        if (null != result.settings) {
            Util.setInstruction(result.settings.unlock_instruction_url);

            lbIntrusion.setText(Html.fromHtml("<u>" + Util.getInstruction() + "</u>"));
        }
    }

    void getOrderDetail() {
        // Shows the progress dialog before the request; the callback hides it first, whatever the
        // outcome.
        showProgressDialog();
        api.getOrderDetail(orderId, new RouteListener<OrderDetailResponse>() {
            @Override
            public void onSuccess(OrderDetailResponse result) {
                hideProgressDialog();

                // A response with status false toasts the server message, and no response toasts
                // the generic error.
                if (null != result && result.status)
                    getOrderDetailSuccess(result);
                else {
                    if (null!=result) {
                        showToast(result.message);
                    } else {
                        showToast(R.string.oops_something_went_wrong);
                    }
                }
            }
        });
    }

    /**
     * Fills the views from the order, then decides which extra dialogs to show; nothing happens
     * when the response holds no order.
     */
    void getOrderDetailSuccess(OrderDetailResponse result) {
        Order order = result.order;
        if (null != order){
            // is_imei_service equal to 1 selects the IMEI-service layout and relabels the code
            // field; any other value shows manufacturer, country and network instead.
            if (order.is_imei_service==1){
                panelNonImeiService.setVisibility(View.GONE);
                panelImeiService.setVisibility(View.VISIBLE);

                if (null != order.imei_service){
                    lbImeiService.setText(order.imei_service.title);
                    lbImeiServiceType.setText(order.service_type);
                }

                tvUnlockCodeLabel.setText("IMEI Status");
            }else{
                panelNonImeiService.setVisibility(View.VISIBLE);
                panelImeiService.setVisibility(View.GONE);

                lbManufacturer.setText(order.manufacturer.title);
                lbCountry.setText(order.country.title);
                lbNetWork.setText(order.network.title);

                tvUnlockCodeLabel.setText("Unlock Code");
            }

            lbEmail.setText(order.email);
            lbImei.setText(order.imei);
            lbStatus.setText(order.order_status);
            lbTime.setText(Util.getDate(order.created_at));
            lbPrice.setText(order.cost);
            lbTimeDelivery.setText(order.delivery_time);


            lbPrd.setText(order.prd);
            lbMep.setText(order.mep);
            lbUnlockCode.setText(order.unlock_code);

            // The PRD and MEP rows and their separators are hidden when the value is empty or
            // null.
            llPrd.setVisibility(TextUtils.isEmpty(order.prd) ? View.GONE : View.VISIBLE);
            vPrd.setVisibility(TextUtils.isEmpty(order.prd) ? View.GONE : View.VISIBLE);

            llMep.setVisibility(TextUtils.isEmpty(order.mep) ? View.GONE : View.VISIBLE);
            vMep.setVisibility(TextUtils.isEmpty(order.mep) ? View.GONE : View.VISIBLE);
            // Uses whatever link Util holds now; if the settings request finishes later,
            // getDataSuccess rewrites it.
            lbIntrusion.setText(Html.fromHtml("<u>" + Util.getInstruction() + "</u>"));


            Setting setting = Util.getGlobalSetting();
            // The failure panel is changed only for failed orders, so other statuses keep the
            // layout's default. It is shown only when the global setting show_failure_reason is
            // yes and the order has a reason.
            if (order.order_status.equals("failed")) {
                if (null != setting && !TextUtils.isEmpty(setting.show_failure_reason)
                        && setting.show_failure_reason.equals("yes")) {
                    if (!TextUtils.isEmpty(order.failure_reason)) {
                        panel_failure_reason.setVisibility(View.VISIBLE);
                        lbFailureReason.setText(order.failure_reason);
                    } else
                        panel_failure_reason.setVisibility(View.GONE);
                } else
                    panel_failure_reason.setVisibility(View.GONE);
            }

            // Successful orders trigger the rating reminder after 2000 ms; BaseActivity's one-day
            // and stored-action checks still decide whether it appears.
            if(order.order_status.equals("success")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPromptReminderRatingDialog();
                    }
                }, 2000);
            }


            // Push launches with a non-empty message show it in a dialog chosen by payment and
            // status. Unpaid failed and paid refunded ask yes or no, and yes opens the unlock
            // screen; success shows the message with OK; paid failed shows it after 8000 ms. Other
            // combinations show nothing.
            if(bFromPushNotification){
                final String message = result.getMessage();
                if(!TextUtils.isEmpty(message)){
                    if(order.is_paid == 0){
                        if(order.order_status.equals("failed")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The no-labelled positive button only closes the dialog; the
                            // yes-labelled negative button opens the unlock screen.
                            builder.setMessage(message)
                                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                        }
                                    })
                                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openUnlockScreen();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }else if(order.order_status.equals("success")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                    }else {
                        if(order.order_status.equals("failed")) {
                            // Delayed by 8000 ms; handleOrderPaidFailedMessage checks isDestroy,
                            // so no dialog is built for a screen closed in the meantime.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleOrderPaidFailedMessage(message);
                                }
                            }, 8000);
                        }else if(order.order_status.equals("success")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }else if(order.order_status.equals("refunded")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message)
                                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                        }
                                    })
                                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openUnlockScreen();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                }
            }
        }
    }

    /**
     * Set in onDestroy and read by the delayed paid-failed dialog.
     */
    boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
    }
    private void handleOrderPaidFailedMessage(String message) {
        if(!isDestroy){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Opens the unlock screen and finishes this one, so back does not return to the order.
     */
    private void openUnlockScreen() {
        Navigator.openUnlockOtherScreen(this, null, false);
        finish();
    }

    /**
     * Uses onBackPressed, unlike the btn_back handler in init, which calls back() and finishes.
     */
    @Click
    void btBackClicked() {
        onBackPressed();
    }

    @Click
    void lbIntrusionClicked(){
        // Opens the cached instruction link in whichever app handles a view intent for that URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.getInstruction()));
        startActivity(browserIntent);
    }
}
