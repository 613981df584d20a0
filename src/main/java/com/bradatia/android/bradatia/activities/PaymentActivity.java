/*
 * Takes an order passed in as JSON, collects card details and pays for the order through Stripe
 * before submitting it. The flow is a chain of callbacks. btPaymentClicked checks the fields and
 * asks Stripe for a card token, createCharge sends that token with the amount in cents to
 * paymentAPI, and createChargeSuccess puts the returned charge id on the order and posts it
 * through api. One progress dialog covers the whole chain and is hidden at whichever step ends it.
 * A separate date-picker dialog fills the expiry field as MM/yy, keeping its working state in the
 * year, months and days fields.
 */
package com.bradatia.android.bradatia.activities;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.model.request.PaymentRequest;
import com.bradatia.android.bradatia.model.response.Charge;
import com.bradatia.android.bradatia.model.response.Order.OrderResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_payment)
public class PaymentActivity extends BaseActivity implements DatePicker.OnDateChangedListener{
    @ViewById
    Button btPayment;
    /**
     * Parsed once in init from the Navigator.Payment intent extra. Its cost sets the button and
     * notice text and the charge amount, and the same object is the body later posted as the
     * order.
     */
    OrderRequest reqOder;
    @ViewById
    EditText edtCardNumber;
    @ViewById
    EditText edtDate;
    @ViewById
    EditText edtCVC;
    @ViewById
    TextView tvDate,tvPriceText;
    @AfterViews
    void init(){
        reqOder = new Gson().fromJson(getIntent().getStringExtra(Navigator.Payment),OrderRequest.class);
        // The date picker starts from this value until the user confirms a date in setTime.
        dateCurrent = Calendar.getInstance().getTime();
        btPayment.setText(getString(R.string.checkout)+reqOder.cost);
        View btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
        }
        tvPriceText.setText(getString(R.string.a_charge_of)+reqOder.cost+getString(R.string.will_be_put_on_your));
    }
    @Click
    void btPaymentClicked(){
        hideKeyboard();
        String cardNumber = edtCardNumber.getText().toString();
        if(android.text.TextUtils.isEmpty(cardNumber)){
            Toast.makeText(this,R.string.card_number_is_required,Toast.LENGTH_SHORT).show();
            return;
        }

        //get expire date
        String expireDate = edtDate.getText().toString();
        // A null return means the text could not be read as an expiry date. Otherwise index 0
        // holds the month and index 1 the year.
        int[] expireDateArray = Util.extractExpireDate(expireDate);
        if(expireDateArray == null){
            Toast.makeText(this,R.string.expire_data_is_invalid,Toast.LENGTH_SHORT).show();
            return;
        }
        int expireMonth = expireDateArray[0];
        int expireYear = expireDateArray[1];
        Log.i("expireDate","expireMonth: "+expireMonth+", expireYear: "+expireYear);

        //check cvc
        String cvc = edtCVC.getText().toString();
        if(android.text.TextUtils.isEmpty(cvc)){
            Toast.makeText(this,R.string.cvc_is_required,Toast.LENGTH_SHORT).show();
            return;
        }

        // The combined card is checked by validateCard before any network call, so the checks
        // above only catch empty fields and an unreadable date.
        Card card = new Card(cardNumber, expireMonth, expireYear, cvc);
        if (card == null || !card.validateCard()) {
            showMessage(getString(R.string.card_invalid));
            return;
        }

        Stripe stripe = null;
        try {
            stripe = new Stripe(this, Util.getStripePublishableKey());
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }

        // This dialog is hidden only in onError, in createCharge's null-charge branch, or once
        // postOrder answers. After a successful token it stays visible across both server calls.
        showProgressDialog();
        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        createCharge(token);
                    }
                    public void onError(Exception error) {
                        showMessage(error.getLocalizedMessage());
                        hideProgressDialog();
                    }
                }
        );
    }
    void createCharge(Token token){
        if(token != null){
            PaymentRequest req = new PaymentRequest();
            // amount in cents
            req.amount = String.valueOf(Math.round(Double.parseDouble(reqOder.cost)*100));
            req.currency = "usd";
            req.source = token.getId();
            req.description = getString(R.string.charge_for_unlock);
            paymentAPI.createCharge(req, new RouteListener<Charge>() {
                @Override
                public void onSuccess(Charge result) {
                    // A null charge ends the flow with only the dialog dismissed, and no order is
                    // posted.
                    if(result != null) {
                        createChargeSuccess(result.id);
                    }else {
                        hideProgressDialog();
                    }
                }
            });
        }
    }
    void createChargeSuccess(String chargeId){
        if(reqOder != null) {
            // The charge id and gateway are written onto the request object parsed in init, so the
            // posted order refers to the payment just taken.
            reqOder.charge_id = chargeId;
            reqOder.payment_gateway = "stripe";
            api.postOrder(reqOder, new RouteListener<OrderResponse>() {
                @Override
                public void onSuccess(OrderResponse result) {
                    hideProgressDialog();
                    if(result != null && result.status){
                        openOrderResult(result.message);
                    }else if(result != null){
                        showToast(result.message);
                    }else{
                        showToast(R.string.oops_something_went_wrong);
                    }
                }
            });

        }
    }
    void openOrderResult(String mess){
        Navigator.openOrderResultScreen(this,mess);
    }
    /**
     * Working date for the picker dialog: year and days as shown, and months one-based. All three
     * stay zero until the dialog first opens.
     */
    int year,days,months;
    Date dateCurrent;
    @Click void tvDateClicked(){
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.calendar_dialog);
        TextView txOk = (TextView) dialog.findViewById(R.id.txt_ok);
        txOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTime();
                dialog.cancel();
            }
        });
        TextView txCancel = (TextView) dialog.findViewById(R.id.txt_cancel);
        txCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        Calendar calendar = Calendar.getInstance();
        // Reopening the dialog starts the picker at the last confirmed date rather than today.
        calendar.setTime(dateCurrent);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        // onDateChanged fires only when the user moves the picker, so on first open these fields
        // are seeded from the starting date. Pressing OK without any change then still yields that
        // date.
        if(year==0) {
            int mon = calendar.get(Calendar.MONTH) + 1;
            year=calendar.get(Calendar.YEAR);
            months=mon;
            days=calendar.get(Calendar.DAY_OF_MONTH);
        }
        dialog.show();
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // DatePicker months are zero-based. Adding one stores them one-based, so index 2 becomes
        // 3, and setTime subtracts one again.
        int mon = month + 1;
        this.year = year;
        months = mon;
        days = day;
    }

    void setTime(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.DAY_OF_MONTH,days);
        calendar.set(Calendar.MONTH,months-1);
        dateCurrent = calendar.getTime();
        // Only the month and the two-digit year are kept. The text written to edtDate is what
        // btPaymentClicked later passes to Util.extractExpireDate.
        String time = Util.dateToString(dateCurrent,"MM/yy");
        tvDate.setText(time);
        edtDate.setText(time);
    }
}
