/*
 * Checks the order-entry screens against STUB's recorded orders and messages. A free model posts
 * its order directly and ends on the result screen; a paid model hands its request to the payment
 * screen unposted. The IMEI service screen orders the picked service, and the contact screen sends
 * a message. The other tests cover rejected input on all three screens, and the unlock-other
 * pickers both with their lists loaded and with STUB stopped.
 */
package com.bradatia.android.bradatia.activities;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UnlockScreensTest extends AppTestBase {

    /**
     * Opens product 1 at the given model and waits until the model data has loaded into the
     * screen.
     */
    static ModelUnlockActivity_ modelScreen(int model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelUnlockActivity_.class)
                .putExtra(Navigator.ProductId, 1).putExtra(Navigator.ModelId, model);
        ModelUnlockActivity_ screen = launch(ModelUnlockActivity_.class, intent);
        await(() -> screen.model != null);
        return screen;
    }

    static void fill(EditText field, String text) {
        field.setText(text);
    }

    static JsonObject lastOrder() {
        List<JsonObject> orders = STUB.orders();
        // The newest recorded order is taken to be the one the test just placed.
        return orders.get(orders.size() - 1);
    }

    @Test
    public void freeModelIsOrderedAndEndsOnTheResult() {
        // Model 2 is free: submitting posts the order at once with the MEP and is_paid 0, and the
        // result gets the "FREE" message.
        ModelUnlockActivity_ screen = modelScreen(2);
        assertEquals("iPhone 6s T-Mobile", screen.tvModelTitle.getText().toString());
        assertEquals("FREE", screen.tvModelCost.getText().toString());
        fill(screen.edtEmail, "free-model@unlock.example");
        fill(screen.edtImei, IMEI);
        fill(screen.edtMep, "MEP-9");
        screen.findViewById(R.id.btSubmit).performClick();
        Intent result = awaitStarted(screen);
        assertEquals(OrderResultActivity_.class.getName(), result.getComponent().getClassName());
        assertEquals("FREE", result.getStringExtra(Navigator.Message));
        JsonObject order = lastOrder();
        assertEquals("free-model@unlock.example", order.get("email").getAsString());
        assertEquals("MEP-9", order.get("mep").getAsString());
        assertEquals(0, order.get("is_paid").getAsInt());
    }

    @Test
    public void paidModelGoesToPaymentWithTheRequest() {
        // Model 1 costs 29.99: the label shows "$", but the request sent on to payment holds the
        // bare cost.
        ModelUnlockActivity_ screen = modelScreen(1);
        assertEquals("$29.99", screen.tvModelCost.getText().toString());
        fill(screen.edtEmail, "paid-model@unlock.example");
        fill(screen.edtImei, IMEI);
        int orders = STUB.orders().size();
        screen.findViewById(R.id.btSubmit).performClick();
        Intent payment = awaitStarted(screen);
        assertEquals(PaymentActivity_.class.getName(), payment.getComponent().getClassName());
        OrderRequest req = new Gson().fromJson(payment.getStringExtra(Navigator.Payment), OrderRequest.class);
        assertEquals("29.99", req.cost);
        assertEquals(1, req.model_id);
        assertEquals("paid-model@unlock.example", req.email);
        // No order is posted before payment.
        assertEquals(orders, STUB.orders().size());
    }

    @Test
    public void imeiServiceOrderEndsOnTheResultWithTheServersMessage() {
        UnlockImeiServiceActivity_ screen = launch(UnlockImeiServiceActivity_.class, null);
        // Two services load; picker row 1 is "Blacklist check", which is ordered as
        // imei_service_id 2.
        await(() -> screen.imeiServices.size() == 2);
        screen.lbImeiService.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(1);
        assertEquals("Blacklist check", screen.lbImeiService.getText().toString());
        fill(screen.edtEmail, "service@unlock.example");
        fill(screen.edtImei, IMEI);
        screen.findViewById(R.id.btSubmit).performClick();
        Intent result = awaitStarted(screen);
        assertEquals(OrderResultActivity_.class.getName(), result.getComponent().getClassName());
        JsonObject order = lastOrder();
        // The result message quotes the order number STUB assigned.
        assertTrue(result.getStringExtra(Navigator.Message).contains("order #" + order.get("id").getAsInt()));
        assertEquals(1, order.get("is_imei_service").getAsInt());
        assertEquals(2, order.get("imei_service_id").getAsInt());
    }

    @Test
    public void contactMessageReachesTheStandIn() {
        ContactActivity_ screen = launch(ContactActivity_.class, null);
        fill(screen.edtName, "Ann");
        fill(screen.edtEmail, "ann@unlock.example");
        fill(screen.edtSubject, "Code");
        fill(screen.edtMessage, "My code does not work.");
        screen.findViewById(R.id.btSend).performClick();
        // Sending shows a thank-you toast and finishes the screen, and the newest recorded message
        // holds the text.
        awaitToast("Thank you for contacting us, we will get back to you soon.");
        assertTrue(screen.isFinishing());
        List<JsonObject> messages = STUB.messages();
        assertEquals("My code does not work.", messages.get(messages.size() - 1).get("message").getAsString());
    }

    @Test
    public void invalidInputToastsAndSendsNothing() {
        // Counts taken first; each screen below must toast its error and add nothing.
        int orders = STUB.orders().size();
        int messages = STUB.messages().size();
        ModelUnlockActivity_ model = modelScreen(2);
        fill(model.edtEmail, "free-model@unlock.example");
        // The five-digit IMEI is rejected.
        fill(model.edtImei, "12345");
        model.findViewById(R.id.btSubmit).performClick();
        awaitToast(string(R.string.txt_imei_invaild));

        UnlockImeiServiceActivity_ service = launch(UnlockImeiServiceActivity_.class, null);
        fill(service.edtEmail, "service@unlock.example");
        fill(service.edtImei, IMEI);
        // Submitting without picking a service is refused.
        service.findViewById(R.id.btSubmit).performClick();
        awaitToast(string(R.string.txt_choose_imei_service));

        ContactActivity_ contact = launch(ContactActivity_.class, null);
        // An address without a dotted domain is refused.
        fill(contact.edtEmail, "ann@unlock");
        fill(contact.edtMessage, "Hello");
        contact.findViewById(R.id.btSend).performClick();
        awaitToast(string(R.string.txt_email_invaild));

        assertEquals(orders, STUB.orders().size());
        assertEquals(messages, STUB.messages().size());
        assertEquals(null, shadowOf(model).getNextStartedActivity());
    }

    @Test
    public void unlockOtherFillsItsPickersAndChecksEmailAndImei() {
        UnlockOtherActivity_ screen = launch(UnlockOtherActivity_.class, null);
        // The three lists load asynchronously; picking row 1 in each dialog fills its label, and
        // Samsung's pick sets manufacturerId to 2.
        await(() -> screen.manufacturers != null && screen.networks != null && screen.countries != null);
        TextView[] labels = {screen.lbManufacturer, screen.lbNetWork, screen.lbCountry};
        String[] picked = {"Samsung", "T-Mobile", "United Kingdom"};
        for (int i = 0; i < 3; i++) {
            labels[i].performClick();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            assertEquals(picked[i], labels[i].getText().toString());
        }
        assertEquals(2, screen.manufacturerId);
        // Email is checked before IMEI: a bad address toasts the email error, and a good address
        // with no IMEI toasts the IMEI error.
        fill(screen.edtEmail, "other@unlock");
        screen.findViewById(R.id.btTrackNow).performClick();
        awaitToast(string(R.string.txt_email_invaild));
        fill(screen.edtEmail, "other@unlock.example");
        screen.findViewById(R.id.btTrackNow).performClick();
        awaitToast(string(R.string.txt_imei_invaild));
        fill(screen.edtImei, IMEI);
        assertTrue(screen.regexInput());
    }

    @Test
    public void unlockOtherPickersDoNothingWithoutTheirLists() throws Exception {
        // The port is kept so STUB restarts at the same apiUrl; with it stopped the list loads
        // fail and show a toast.
        int port = new java.net.URL(STUB.apiUrl()).getPort();
        STUB.stop();
        try {
            UnlockOtherActivity_ screen = launch(UnlockOtherActivity_.class, null);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            screen.lbManufacturer.performClick();
            screen.lbNetWork.performClick();
            screen.lbCountry.performClick();
            // With no lists the labels ignore clicks and manufacturerId keeps -1.
            assertEquals(-1, screen.manufacturerId);
        } finally {
            // Restarted in finally so later tests still reach STUB.
            STUB.start(port);
        }
    }
}
