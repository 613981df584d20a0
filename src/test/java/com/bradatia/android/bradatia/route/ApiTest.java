/*
 * Runs the app's RestAPI and PaymentAPI under Robolectric against the backend that STUB serves,
 * and checks what each call hands back to its RouteListener. Answer joins the two: of() starts a
 * call with itself as the listener, waits on its done flag and returns the parsed result, so each
 * assertion reads like a plain method call. The order test also reads the orders and messages STUB
 * has kept, to check what actually reached the server. The charge and offline tests change STUB
 * and the connectivity state, then put them back in finally blocks so later tests see the
 * defaults.
 */
package com.bradatia.android.bradatia.route;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradatia.android.bradatia.AppTestBase;
import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.request.ContactRequest;
import com.bradatia.android.bradatia.model.request.ImeiServiceOrderRequest;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.model.request.PaymentRequest;
import com.bradatia.android.bradatia.model.response.Charge;
import com.bradatia.android.bradatia.model.response.DataResponse;
import com.bradatia.android.bradatia.model.response.FaqResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceCreateOrderResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceResponse;
import com.bradatia.android.bradatia.model.response.MenuResponse;
import com.bradatia.android.bradatia.model.response.Order.CheckOrderResponse;
import com.bradatia.android.bradatia.model.response.Order.Order;
import com.bradatia.android.bradatia.model.response.Order.OrderDetailResponse;
import com.bradatia.android.bradatia.model.response.Order.OrderResponse;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.model.response.country.CountryResponse;
import com.bradatia.android.bradatia.model.response.manufacturer.ManufacturerResponse;
import com.bradatia.android.bradatia.model.response.network.NetworkResponse;
import com.bradatia.android.bradatia.model.response.product.ProductResponse;
import com.bradatia.android.bradatia.model.response.product.SettingResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApiTest extends AppTestBase {

    /**
     * One RestAPI for each test instance, bound to Robolectric's application; the offline test
     * reaches its context through this same object.
     */
    final RestAPI api = RestAPI_.getInstance_(RuntimeEnvironment.getApplication());

    /** Hands back what the call answered, once its callback has run on the main looper. */
    static class Answer<T> implements RouteListener<T> {
        /**
         * Stays null when a call fails; the tests below expect onSuccess(null) in that case and
         * check it with assertNull.
         */
        T result;
        /**
         * Kept apart from result because a failing call hands back null, so result alone cannot
         * show whether the callback has run.
         */
        boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        /**
         * The Consumer lets a method reference such as api::getSetting, or a lambda that supplies
         * the other arguments, pass this listener in as the call's last parameter.
         */
        T of(Consumer<RouteListener<T>> call) {
            call.accept(this);
            await(() -> done);
            return result;
        }
    }

    /**
     * Only the email and model change between calls; the tests expect models 2 and 1 to be
     * accepted and model 99 to get an error answer with no usable body.
     */
    static OrderRequest order(String email, int model) {
        OrderRequest req = new OrderRequest();
        req.email = email;
        req.imei = IMEI;
        req.model_id = model;
        req.device_id = "device";
        return req;
    }

    @Test
    public void catalogueCallsHandBackTheParsedAnswer() {
        assertEquals("https://www.unlock-backend.example/unlock-instructions",
                new Answer<SettingResponse>().of(api::getSetting).settings.unlock_instruction_url);
        assertEquals(4, new Answer<DataResponse>().of(l -> api.getDataById("1", l)).models.size());
        assertEquals("Apple", new Answer<ManufacturerResponse>().of(api::getManufacturers).manufacturers.get(0).title);
        assertEquals("Vodafone", new Answer<NetworkResponse>().of(api::getNetworks).networks.get(3).title);
        assertEquals("United Kingdom", new Answer<CountryResponse>().of(api::getCountries).countries.get(1).title);
        assertEquals("Blacklist check", new Answer<ImeiServiceResponse>().of(api::getImeiServices).imei_services.get(1).title);
        assertTrue(new Answer<ProductResponse>().of(api::getProducts).status);
        assertTrue(new Answer<ServiceResponse>().of(api::callService).status);
    }

    /**
     * assertSame proves that the second answer is the very object from the first, not one parsed
     * again from a new response.
     */
    @Test
    public void cachedCallsAnswerTheSecondTimeFromTheirCache() {
        DataResponse data = new Answer<DataResponse>().of(api::getData);
        assertSame(data, new Answer<DataResponse>().of(api::getData));
        FaqResponse faq = new Answer<FaqResponse>().of(l -> api.getFaq("en", l));
        assertSame(faq, new Answer<FaqResponse>().of(l -> api.getFaq("en", l)));
        MenuResponse menus = new Answer<MenuResponse>().of(api::getAppMenus);
        assertSame(menus, new Answer<MenuResponse>().of(api::getAppMenus));
        assertEquals("iPhone Unlock", menus.app.getTitle());
    }

    @Test
    public void orderCallsReachTheStandIn() {
        assertTrue(new Answer<ServiceResponse>().of(l -> api.validateOrder(order("api@unlock.example", 2), l)).status);
        // "api@unlock" has no dot after the @, and the exact message is compared, not only the
        // status.
        ServiceResponse invalid = new Answer<ServiceResponse>().of(l -> api.validateOrder(order("api@unlock", 2), l));
        assertEquals("The email is invalid.", invalid.message);

        OrderResponse placed = new Answer<OrderResponse>().of(l -> api.postOrder(order("api@unlock.example", 2), l));
        // The server's message is the assertion text, so a refused order shows why.
        assertTrue(placed.message, placed.status);
        List<Order> orders = new Answer<CheckOrderResponse>().of(l -> api.checkOrder("api@unlock.example", l)).orders;
        Order order = orders.get(0);
        assertEquals("Apple", order.manufacturer.title);
        // The id comes from the order list, so this also checks that the list and the detail call
        // agree on ids.
        assertEquals("T-Mobile", new Answer<OrderDetailResponse>().of(l -> api.getOrderDetail(order.id, l)).order.network.title);

        OrderResponse pending = new Answer<OrderResponse>().of(l -> api.postOrder(order("api@unlock.example", 1), "1", l));
        assertTrue(pending.status);
        // Index 1 assumes the pending order is the second one stored for this email, after the one
        // placed above.
        Order unpaid = new Answer<CheckOrderResponse>().of(l -> api.checkOrder("api@unlock.example", l)).orders.get(1);
        assertEquals(0, unpaid.is_paid);
        assertTrue(new Answer<OrderResponse>().of(l -> api.payOrder(unpaid, "pay_1", "paypal", "{}", l)).status);
        // Reads the order back from STUB, so this checks that the payment reached the server and
        // not only that the call reported success.
        assertEquals(1, STUB.order(unpaid.id).get("is_paid").getAsInt());

        ImeiServiceOrderRequest service = new ImeiServiceOrderRequest();
        service.email = "api@unlock.example";
        service.imei = IMEI;
        service.imei_service_id = 2;
        assertTrue(new Answer<ImeiServiceCreateOrderResponse>().of(l -> api.createImeiServiceOrder(service, l)).status);

        ContactRequest contact = new ContactRequest();
        contact.email = "api@unlock.example";
        contact.message = "Hello";
        assertTrue(new Answer<ServiceResponse>().of(l -> api.contact(contact, l)).status);
        // The newest kept message is expected to be the one just sent.
        JsonObject kept = STUB.messages().get(STUB.messages().size() - 1);
        assertEquals("Hello", kept.get("message").getAsString());
        // Scans every log line from the calls above, so the IMEI must not appear in any logged
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(IMEI));
    }

    @Test
    public void chargeIsDeclinedUnlessTheStandInIsSetToPay() {
        PaymentAPI payment = PaymentAPI_.getInstance_(RuntimeEnvironment.getApplication());
        PaymentRequest req = new PaymentRequest();
        // The amount is a string of whole minor units, here 1999.
        req.amount = "1999";
        req.currency = "usd";
        req.source = "tok_test";
        assertNull(new Answer<Charge>().of(l -> payment.createCharge(req, l)));
        // The expected toast joins the 402 reason phrase with the name of the call that failed.
        awaitToast("Payment Required - createCharge");
        STUB.setChargesPay(true);
        try {
            assertTrue(new Answer<Charge>().of(l -> payment.createCharge(req, l)).id.startsWith("ch_"));
        } finally {
            // Resets the flag even if the assertion fails, so later tests that use the same STUB
            // see declines again.
            STUB.setChargesPay(false);
        }
    }

    @Test
    public void bodylessAnswerToastsAndHandsBackNull() {
        assertNull(new Answer<OrderResponse>().of(l -> api.postOrder(order("api@unlock.example", 99), l)));
        // As with the 402 above, a 400 answer gives null and a toast made of the reason phrase and
        // the call's name.
        awaitToast("Bad Request - postOrder");
    }

    @Test
    public void failedCallWhileOfflineToastsTheConnectionMessage() throws Exception {
        // The port is saved so that the restart below comes back at the address the api already
        // points to.
        int port = new java.net.URL(STUB.apiUrl()).getPort();
        ConnectivityManager cm = (ConnectivityManager) api.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that finally can put the device back online.
        NetworkInfo online = cm.getActiveNetworkInfo();
        STUB.stop();
        try {
            // With the server stopped and no active network, the failure is expected to be
            // reported as a connection error instead of an HTTP one.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertNull(new Answer<SettingResponse>().of(api::getSetting));
            awaitToast(string(R.string.errors_connection));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            STUB.start(port);
        }
    }
}
