/*
 * Stand-in for the unlock app's backend (RestAPI.BASE_URL) and for Stripe's charges API
 * (PaymentAPI.BASE_URL), neither of which can be had here. A JDK HttpServer on localhost serves
 * every path of route/ApiInterface under API_PATH, and Stripe's v1/charges, from the catalogue in
 * stubs/backend/catalogue.json, and keeps the orders, contact messages and charges it is sent.
 * The charges endpoint is a billing stand-in: it declines every card unless a test's own call to
 * setChargesPay(true) says otherwise.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=unlockbackend.BackendStub -Dexec.args=PORT
 */
package unlockbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendStub {
    public static final String API_PATH = "/unlock-mobile-backend/public/index.php/api/";
    public static final String CHARGES_PATH = "/v1/charges";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final Gson gson = new Gson();
    private final JsonObject catalogue;
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonObject> charges = new LinkedHashMap<>();
    private boolean chargesPay;
    private int nextOrderId = 1;
    private HttpServer server;

    public BackendStub(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            catalogue = gson.fromJson(reader, JsonObject.class);
        }
        for (JsonElement order : catalogue.getAsJsonArray("orders")) addOrder(order.getAsJsonObject());
    }

    /** Starts on the given port (0: a free one) of the loopback address and answers that port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String apiUrl() {
        return "http://localhost:" + server.getAddress().getPort() + API_PATH;
    }

    public String paymentUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1/";
    }

    /** Billing: charges are declined until a test's own call sets this. */
    public synchronized void setChargesPay(boolean pay) {
        chargesPay = pay;
    }

    public synchronized JsonObject order(int id) {
        for (JsonObject order : orders) {
            if (order.get("id").getAsInt() == id) return order;
        }
        return null;
    }

    public synchronized List<JsonObject> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized List<JsonObject> charges() {
        return new ArrayList<>(charges.values());
    }

    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    public JsonObject settings() {
        return catalogue.getAsJsonObject("settings");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            // Only POST reaches the charge handler, so a GET on /v1/charges, which Stripe answers
            // with a list of charges, gets a 404 here.
            if (path.equals(CHARGES_PATH) && exchange.getRequestMethod().equals("POST")) {
                answer = charge(exchange.getRequestHeaders().getFirst("Authorization"), params);
            } else if (path.startsWith(API_PATH)) {
                answer = api(exchange.getRequestMethod(), path.substring(API_PATH.length()), params);
            } else {
                answer = fail("Not found");
                answer.addProperty("code", 404);
            }
            if (answer.has("code")) code = answer.remove("code").getAsInt();
        } catch (RuntimeException e) {
            answer = fail(String.valueOf(e));
            code = 500;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject api(String method, String path, Map<String, String> p) {
        String[] parts = path.split("/");
        boolean get = method.equals("GET");
        switch (get + " " + parts[0]) {
            case "true data":
                JsonObject data = ok(null);
                data.add("settings", settings());
                if (p.containsKey("product_id")) data.add("models", where("models", "product_id", p.get("product_id")));
                return data;
            case "true get-settings":
                return with("settings", settings());
            case "true products":
            case "true countries":
            case "true manufacturers":
            case "true networks":
                return with(parts[0], catalogue.get(parts[0]));
            case "true imei-services":
                return with("imei_services", catalogue.get("imei_services"));
            case "true videos":
                return with("videos", slice(catalogue.getAsJsonArray("videos"), p.get("start"), p.get("length")));
            case "true manufacture-apps":
                return menus(parts[1]);
            case "true faq":
                JsonObject faq = catalogue.getAsJsonObject("faq");
                String language = faq.has(p.get("language")) ? p.get("language") : "en";
                return with("faq", faq.get(language));
            case "false contact":
                if (!matches(p.get("email"), EMAIL)) return fail("The email is invalid.");
                if (isEmpty(p.get("message"))) return fail("The message is required.");
                messages.add(gson.toJsonTree(p).getAsJsonObject());
                return ok("Thank you for contacting us, we will get back to you soon.");
            case "false validate-order":
                String wrong = checkOrder(p);
                return wrong == null ? ok("The order is valid.") : fail(wrong);
            case "false orders":
                return parts.length == 1 ? postOrder(p) : pay(parts[1], p);
            case "true orders":
                JsonObject order = order(toInt(parts[1]));
                if (order == null) return fail("The order was not found.");
                JsonObject detail = with("order", expand(order));
                detail.addProperty("message", catalogue.getAsJsonObject("status_messages")
                        .get(order.get("order_status").getAsString()).getAsString());
                return detail;
            case "false check-order-status":
                if (!matches(p.get("email"), EMAIL)) return fail("The email is invalid.");
                JsonArray found = new JsonArray();
                for (JsonObject o : orders) {
                    if (o.get("email").getAsString().equalsIgnoreCase(p.get("email"))) found.add(expand(o));
                }
                return found.size() == 0 ? fail("No orders were found for this email.") : with("orders", found);
            case "false imei-service":
                return imeiServiceOrder(p);
            default:
                JsonObject notFound = fail("Not found");
                notFound.addProperty("code", 404);
                return notFound;
        }
    }

    private JsonObject menus(String appId) {
        for (JsonElement element : catalogue.getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            if (!app.get("id").getAsString().equals(appId)) continue;
            JsonArray menus = new JsonArray();
            for (JsonElement m : app.getAsJsonArray("menus")) {
                JsonObject menu = m.getAsJsonObject().deepCopy();
                if (menu.has("model_id")) menu.add("model", find("models", menu.get("model_id").getAsString()));
                menus.add(menu);
            }
            JsonObject answer = with("menus", menus);
            JsonObject head = app.deepCopy();
            head.remove("menus");
            answer.add("app", head);
            return answer;
        }
        return fail("The app " + appId + " is unknown.");
    }

    /** What is wrong with an order's email, IMEI or model; null when nothing is. */
    private String checkOrder(Map<String, String> p) {
        if (!matches(p.get("email"), EMAIL)) return "The email is invalid.";
        if (!matches(p.get("imei"), "\\d{15}")) return "The IMEI must be 15 digits.";
        if (find("models", p.get("model_id")) == null) return "The model is unknown.";
        return null;
    }

    private JsonObject postOrder(Map<String, String> p) {
        String wrong = checkOrder(p);
        if (wrong != null) return badRequest(wrong);
        JsonObject model = find("models", p.get("model_id"));
        JsonObject charge = charges.get(p.get("charge_id"));
        boolean paid = charge != null || !isEmpty(p.get("payment_id"));
        if (model.get("is_paid").getAsInt() > 0 && !paid && isEmpty(p.get("pending_payment"))) {
            return fail("This model has to be paid before it is ordered.");
        }
        JsonObject order = gson.toJsonTree(p).getAsJsonObject();
        order.addProperty("cost", model.get("cost").getAsString());
        order.addProperty("is_paid", paid ? 1 : 0);
        order.addProperty("is_imei_service", 0);
        order.addProperty("delivery_time", model.get("delivery_time").getAsString());
        order.addProperty("manufacturer_id", find("products", model.get("product_id").getAsString())
                .get("manufacturer_id").getAsInt());
        order.addProperty("country_id", model.get("country_id").getAsInt());
        order.addProperty("network_id", model.get("network_id").getAsInt());
        if (charge != null) order.addProperty("payment_id", p.get("charge_id"));
        addOrder(order);
        return ok("Your order #" + order.get("id").getAsInt() + " has been placed.");
    }

    private JsonObject pay(String id, Map<String, String> p) {
        JsonObject order = order(toInt(id));
        if (order == null) return fail("The order was not found.");
        if (isEmpty(p.get("payment_id"))) return fail("The payment is missing.");
        order.addProperty("is_paid", 1);
        for (String key : new String[]{"payment_id", "payment_gateway", "payment_data"}) order.addProperty(key, p.get(key));
        return ok("The payment of order #" + id + " has been recorded.");
    }

    private JsonObject imeiServiceOrder(Map<String, String> p) {
        if (!matches(p.get("email"), EMAIL)) return badRequest("The email is invalid.");
        if (!matches(p.get("imei"), "\\d{15}")) return badRequest("The IMEI must be 15 digits.");
        JsonObject service = find("imei_services", p.get("imei_service_id"));
        if (service == null) return badRequest("The IMEI service is unknown.");
        JsonObject order = gson.toJsonTree(p).getAsJsonObject();
        order.addProperty("is_imei_service", 1);
        order.addProperty("imei_service_id", service.get("id").getAsInt());
        order.addProperty("cost", service.get("cost").getAsString());
        order.addProperty("is_paid", 0);
        if (isEmpty(p.get("service_type"))) order.addProperty("service_type", service.get("title").getAsString());
        addOrder(order);
        return ok("Your " + service.get("title").getAsString() + " order #" + order.get("id").getAsInt()
                + " has been received; the result will be sent to " + p.get("email") + ".");
    }

    /** Stripe's charges API, as a billing stand-in: declines unless setChargesPay(true). */
    private synchronized JsonObject charge(String auth, Map<String, String> p) {
        // Any key that starts with sk_ passes, whereas Stripe answers 401 unless the key is one it
        // issued; Stripe also takes the key through HTTP basic auth, which this check refuses.
        if (auth == null || !auth.startsWith("Bearer sk_")) return stripeError(401, "invalid_request_error", "Invalid API Key provided.");
        // Any positive whole amount passes and currency is never checked; Stripe requires a
        // currency and refuses amounts below that currency's minimum charge.
        if (!matches(p.get("amount"), "[1-9]\\d*")) return stripeError(400, "invalid_request_error", "Invalid positive integer: amount.");
        if (!matches(p.get("source"), "tok_\\w+")) return stripeError(400, "invalid_request_error", "No such token: " + p.get("source"));
        // Every well-formed request is declined with 402 until setChargesPay(true). Stripe decides
        // by the card behind the token, and its declines also carry a code such as card_declined,
        // which stripeError leaves out.
        if (!chargesPay) return stripeError(402, "card_error", "Your card was declined.");
        // The charge echoes the form fields as strings, so amount comes back as "1999" where
        // Stripe answers with a number. Apart from id, object and paid it has none of Stripe's
        // other charge fields.
        JsonObject charge = gson.toJsonTree(p).getAsJsonObject();
        charge.addProperty("id", "ch_" + UUID.randomUUID().toString().replace("-", ""));
        charge.addProperty("object", "charge");
        charge.addProperty("paid", true);
        charges.put(charge.get("id").getAsString(), charge);
        return charge;
    }

    private JsonObject stripeError(int code, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        answer.addProperty("code", code);
        return answer;
    }

    private synchronized void addOrder(JsonObject order) {
        if (!order.has("id")) order.addProperty("id", nextOrderId);
        if (!order.has("created_at")) {
            order.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        if (!order.has("order_status")) order.addProperty("order_status", "pending");
        nextOrderId = Math.max(nextOrderId, order.get("id").getAsInt() + 1);
        orders.add(order);
    }

    /** The order with its manufacturer, country, network and IMEI service objects. */
    private JsonObject expand(JsonObject order) {
        JsonObject copy = order.deepCopy();
        String[][] joins = {{"manufacturer", "manufacturers"}, {"country", "countries"}, {"network", "networks"},
                {"imei_service", "imei_services"}};
        for (String[] join : joins) {
            if (order.has(join[0] + "_id")) copy.add(join[0], find(join[1], order.get(join[0] + "_id").getAsString()));
        }
        return copy;
    }

    private JsonObject find(String list, String id) {
        JsonArray found = where(list, "id", id);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private JsonArray where(String list, String field, String value) {
        JsonArray found = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) found.add(e);
        }
        return found;
    }

    private static JsonArray slice(JsonArray all, String start, String length) {
        JsonArray part = new JsonArray();
        int from = start == null ? 0 : toInt(start);
        int count = length == null ? all.size() : toInt(length);
        for (int i = from; i < all.size() && i < from + count; i++) part.add(all.get(i));
        return part;
    }

    private static JsonObject ok(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        if (message != null) answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject answer = ok(null);
        answer.add(key, value);
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        answer.addProperty("message", message);
        return answer;
    }

    /** A request the backend cannot take, answered with HTTP 400. */
    private static JsonObject badRequest(String message) {
        JsonObject answer = fail(message);
        answer.addProperty("code", 400);
        return answer;
    }

    private static boolean matches(String value, String regex) {
        return value != null && value.matches(regex);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub("stubs/backend/catalogue.json");
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in: " + stub.apiUrl() + " and " + stub.paymentUrl() + "charges");
        System.out.println("Run the app against it with -Drest.base.url=" + stub.apiUrl()
                + " -Dpayment.base.url=" + stub.paymentUrl());
    }
}
