/*
 * Checks the card payment screen, which receives its OrderRequest as JSON in the Navigator.Payment
 * extra. A valid card charges through STUB; when STUB is set to pay, the screen moves to the
 * result and STUB records a paid order linked to the charge. A declined charge, and each failed
 * client-side card check, must leave no order behind. STUB's pay flag is shared state that only
 * one test turns on, resetting it in finally.
 */
package com.bradatia.android.bradatia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;

import com.bradatia.android.bradatia.AppTestBase;
import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.utils.Navigator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentActivityTest extends AppTestBase {

    /**
     * The request travels as Gson JSON, so the screen sees cost "19.99" and model 3 exactly as set
     * here.
     */
    static PaymentActivity_ paymentScreen(String email) {
        OrderRequest req = new OrderRequest();
        req.email = email;
        req.imei = IMEI;
        req.cost = "19.99";
        req.model_id = 3;
        req.device_id = "device";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity_.class)
                .putExtra(Navigator.Payment, new Gson().toJson(req));
        return launch(PaymentActivity_.class, intent);
    }

    static void pay(PaymentActivity_ screen, String number, String date, String cvc) {
        screen.edtCardNumber.setText(number);
        screen.edtDate.setText(date);
        screen.edtCVC.setText(cvc);
        screen.btPayment.performClick();
    }

    static String nextYear() {
        // Keeps the last two digits of next year's number, so an MM/YY expiry built from it is
        // always in the future.
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1).substring(2);
    }

    static boolean hasOrderOf(String email) {
        for (JsonObject order : STUB.orders()) {
            if (order.get("email").getAsString().equals(email)) return true;
        }
        return false;
    }

    @Test
    public void paidChargeEndsOnTheResultAndTheStandInHoldsThePaidOrder() {
        PaymentActivity_ screen = paymentScreen("pay@unlock.example");
        assertEquals("A charge of $19.99 will be put on your card.", screen.tvPriceText.getText().toString());
        // STUB declines charges unless told to pay; the finally resets it so later tests keep
        // seeing declines.
        STUB.setChargesPay(true);
        try {
            // Spaces inside the card number are accepted.
            pay(screen, "4242 4242 4242 4242", "12/" + nextYear(), "123");
            Intent result = awaitStarted(screen);
            assertEquals(OrderResultActivity_.class.getName(), result.getComponent().getClassName());
            assertTrue(result.getStringExtra(Navigator.Message).endsWith("has been placed."));
        } finally {
            STUB.setChargesPay(false);
        }
        List<JsonObject> charges = STUB.charges();
        JsonObject charge = charges.get(charges.size() - 1);
        // The amount is sent in cents: 19.99 becomes "1999".
        assertEquals("1999", charge.get("amount").getAsString());
        List<JsonObject> orders = STUB.orders();
        JsonObject order = orders.get(orders.size() - 1);
        assertEquals("pay@unlock.example", order.get("email").getAsString());
        // The order stores the charge's id and is marked paid with 1.
        assertEquals(charge.get("id").getAsString(), order.get("charge_id").getAsString());
        assertEquals(1, order.get("is_paid").getAsInt());
    }

    @Test
    public void unpaidChargeStopsWithTheDeclineAndNoOrder() {
        PaymentActivity_ screen = paymentScreen("declined@unlock.example");
        pay(screen, "4242424242424242", "12/" + nextYear(), "123");
        // The decline comes back as this toast, and the screen neither moves on nor creates an
        // order.
        awaitToast("Payment Required - createCharge");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(!hasOrderOf("declined@unlock.example"));
    }

    @Test
    public void cardChecksToastTheirMessageAndChargeNothing() {
        PaymentActivity_ screen = paymentScreen("checks@unlock.example");
        // Charge count taken first, so any case that slipped past the checks would show up as an
        // extra charge.
        int charges = STUB.charges().size();
        String valid = "4242424242424242";
        // Cases in turn: empty number, month 13, empty CVC, a number differing from the valid one
        // only in its last digit, and an expiry already past; the last two share the card_invalid
        // message.
        String[][] cases = {
                {"", "12/" + nextYear(), "123", string(R.string.card_number_is_required)},
                {valid, "13/" + nextYear(), "123", string(R.string.expire_data_is_invalid)},
                {valid, "12/" + nextYear(), "", string(R.string.cvc_is_required)},
                {"4242424242424241", "12/" + nextYear(), "123", string(R.string.card_invalid)},
                {valid, "01/20", "123", string(R.string.card_invalid)},
        };
        for (String[] c : cases) {
            // Reset so each case waits for its own toast rather than matching the previous one.
            ShadowToast.reset();
            pay(screen, c[0], c[1], c[2]);
            awaitToast(c[3]);
        }
        assertEquals(charges, STUB.charges().size());
        assertTrue(!hasOrderOf("checks@unlock.example"));
    }

    @Test
    public void pickedExpiryDateIsTheOneChecked() {
        PaymentActivity_ screen = paymentScreen("picker@unlock.example");
        screen.tvDate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the label reads "05/" plus the
        // year's last two digits.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, 4, 1);
        dialog.findViewById(R.id.txt_ok).performClick();
        String expected = "05/" + String.valueOf(year).substring(2);
        assertEquals(expected, screen.tvDate.getText().toString());
        screen.edtCardNumber.setText("4242424242424242");
        screen.edtCVC.setText("123");
        screen.btPayment.performClick();
        // The picked date passes the checks and reaches the charge, which STUB declines with its
        // default setting.
        awaitToast("Payment Required - createCharge");
    }
}
