package com.dalbetra.ubersvn.stubs.ump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.dalbetra.ubersvn.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for UMP, the uberApps store's licensing and billing server (with Zuora behind it), that
 * uberSVN reaches at its {@code dev_ump_server} setting (default {@code http://localhost:9180/ump}).
 * It offers the products of its catalogue file ({@code catalogue.properties} beside this class) and
 * keeps in memory the accounts, contacts, payment cards and subscriptions registered with it.
 * <p>
 * It takes no payment: every subscription is answered unpaid (400, payment declined) unless the
 * product was marked paid by {@link #markPaid(String)}, which only code in the same JVM (a test) can
 * call. A paid product's subscription comes with a licence, a properties text (product name,
 * activation and renewal dates, number of users, hardware id) that holds for its rate plan's term.
 * Every licence check (licence expiry, hardware change) is refused (401).
 *
 * <pre>
 * GET    /ump/product-catalogues/KEY           the catalogue (ProductCatalogueDTO)
 * GET    /ump/check-subscriptions?chargeKey=C  product, rate plan and price (SubscriptionCheckDTO)
 * GET    /ump/accounts/ID                      204 when the account exists, else 404
 * POST   /ump/accounts/                        registers an account; replies its id (the contact id)
 * PUT    /ump/contacts/ID                      replaces the contact's details
 * POST   /ump/payment-methods/                 registers a card (contactKey, expiresMonth, expiresYear,
 *                                              accountNumber, cardType); replies its key
 * GET    /ump/payment-methods/ID               the contact's cards (PaymentMethodsDTO)
 * GET    /ump/mpp/ID                           a token for the payment pages (MppDTO)
 * POST   /ump/subscriptions/                   subscribes (contactKey, paymentKey, chargeKey, hwId);
 *                                              replies its key, or 400 when it is not paid
 * GET    /ump/subscriptions/KEY                the subscription and its licence (SubscriptionDTO)
 * POST   /ump/subscriptions/KEY                action=updateUsers (usersDto): "updated";
 *                                              action=checkForLicenseExpiryChange or
 *                                              checkForHardwareKeyChange: 401
 * DELETE /ump/subscriptions/KEY                cancels it
 * </pre>
 *
 * A JSON reply names the client's data transfer object in its member {@code dtoType}.
 *
 * Start: {@code java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.ump.UmpServer [port]}
 * (default port 9180, the port of uberSVN's default UMP address).
 */
public class UmpServer {

    public static final int DEFAULT_PORT = 9180;

    private static final String CONTEXT = "/ump";

    private static final String DATE_FORMAT = "dd-MM-yyyy h:mm a";

    private final Properties catalogue = new Properties();
    private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> cards = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> subscriptions = new HashMap<String, Map<String, String>>();
    private final Map<String, String> licenses = new HashMap<String, String>();
    private final Set<String> paid = new HashSet<String>();
    private int lastKey;
    private HttpServer server;

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the running stand-in; stop it with {@link #stop()}
     */
    public static UmpServer start(int port) throws IOException {
        final UmpServer ump = new UmpServer();
        InputStream in = UmpServer.class.getResourceAsStream("catalogue.properties");
        try {
            ump.catalogue.load(in);
        } finally {
            in.close();
        }
        ump.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ump.server.createContext(CONTEXT, exchange -> ump.handle(exchange));
        ump.server.start();
        return ump;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("UMP stand-in listening on http://localhost:" + port + CONTEXT);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Lets subscriptions to the product be paid from now on.
     *
     * @param productId a product id of the catalogue
     */
    public synchronized void markPaid(String productId) {
        if (catalogue.getProperty("product." + productId + ".name") == null) {
            throw new IllegalArgumentException("No product " + productId);
        }
        paid.add(productId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(CONTEXT.length())
                .replaceAll("^/+|/+$", "").split("/", 2);
        String resource = path[0];
        String id = path.length > 1 ? path[1] : "";
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        form.putAll(parseForm(exchange.getRequestURI().getRawQuery()));

        if (resource.equals("product-catalogues") && method.equals("GET") && !id.isEmpty()) {
            send(exchange, 200, catalogueJson());
        } else if (resource.equals("check-subscriptions") && method.equals("GET")) {
            String plan = form.get("chargeKey");
            String product = productOf(plan);
            if (product == null) {
                send(exchange, 404, "no charge " + plan);
            } else {
                send(exchange, 200, "{\"dtoType\":\"SubscriptionCheckDTO\",\"productName\":"
                        + StubHttp.quote(catalogue.getProperty("product." + product + ".name")) + ",\"productRatePlanName\":"
                        + StubHttp.quote(catalogue.getProperty("plan." + plan + ".name")) + ",\"price\":"
                        + catalogue.getProperty("plan." + plan + ".price") + "}");
            }
        } else if (resource.equals("accounts") && method.equals("GET")) {
            send(exchange, accounts.containsKey(id) ? 204 : 404, accounts.containsKey(id) ? "" : "no account " + id);
        } else if (resource.equals("accounts") && method.equals("POST") && id.isEmpty()) {
            String key = newKey("A");
            accounts.put(key, form);
            send(exchange, 200, key);
        } else if (resource.equals("contacts") && method.equals("PUT")) {
            if (!accounts.containsKey(id)) {
                send(exchange, 404, "no contact " + id);
            } else {
                accounts.get(id).putAll(form);
                send(exchange, 200, "updated");
            }
        } else if (resource.equals("payment-methods") && method.equals("POST") && id.isEmpty()) {
            registerCard(exchange, form);
        } else if (resource.equals("payment-methods") && method.equals("GET")) {
            StringBuilder json = new StringBuilder("{\"dtoType\":\"PaymentMethodsDTO\",\"pms\":[");
            for (Map.Entry<String, String> card : cardsOf(id).entrySet()) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"pmId\":")
                        .append(StubHttp.quote(card.getKey())).append(",\"maskDetails\":").append(StubHttp.quote(card.getValue()))
                        .append(",\"type\":").append(StubHttp.quote(cards.get(card.getKey()).get("cardType"))).append("}");
            }
            send(exchange, accounts.containsKey(id) ? 200 : 404, accounts.containsKey(id)
                    ? json.append("]}").toString() : "no contact " + id);
        } else if (resource.equals("mpp") && method.equals("GET")) {
            send(exchange, accounts.containsKey(id) ? 200 : 404, accounts.containsKey(id)
                    ? "{\"dtoType\":\"MppDTO\",\"mppKey\":" + StubHttp.quote(UUID.randomUUID().toString()) + "}"
                    : "no contact " + id);
        } else if (resource.equals("subscriptions") && method.equals("POST") && id.isEmpty()) {
            subscribe(exchange, form);
        } else if (resource.equals("subscriptions") && !subscriptions.containsKey(id)) {
            send(exchange, 404, "no subscription " + id);
        } else if (resource.equals("subscriptions") && method.equals("GET")) {
            send(exchange, 200, subscriptionJson(id));
        } else if (resource.equals("subscriptions") && method.equals("POST")) {
            String action = form.getOrDefault("action", "");
            if (action.equals("updateUsers")) {
                subscriptions.get(id).put("namedUsers", form.get("usersDto"));
                send(exchange, 200, "updated");
            } else if (action.equals("checkForLicenseExpiryChange") || action.equals("checkForHardwareKeyChange")) {
                send(exchange, 401, "licence check refused");
            } else {
                send(exchange, 400, "unknown action " + action);
            }
        } else if (resource.equals("subscriptions") && method.equals("DELETE")) {
            subscriptions.remove(id);
            licenses.remove(id);
            send(exchange, 200, "cancelled");
        } else {
            send(exchange, 404, "not found: " + method + " " + exchange.getRequestURI().getPath());
        }
    }

    private void registerCard(HttpExchange exchange, Map<String, String> form) throws IOException {
        String number = form.getOrDefault("accountNumber", "");
        String month = form.getOrDefault("expiresMonth", "");
        if (!accounts.containsKey(form.get("contactKey"))) {
            send(exchange, 404, "no contact " + form.get("contactKey"));
        } else if (!number.matches("\\d{12,19}") || !month.matches("0?[1-9]|1[0-2]")
                || !form.getOrDefault("expiresYear", "").matches("\\d{2,4}")) {
            send(exchange, 400, "card refused: number or expiry date not valid");
        } else {
            String key = newKey("PM");
            form.put("masked", "xxxx-xxxx-xxxx-" + number.substring(number.length() - 4));
            form.remove("accountNumber");
            cards.put(key, form);
            send(exchange, 200, key);
        }
    }

    private void subscribe(HttpExchange exchange, Map<String, String> form) throws IOException {
        String contact = form.get("contactKey");
        String plan = form.get("chargeKey");
        String product = productOf(plan);
        if (!accounts.containsKey(contact)) {
            send(exchange, 404, "no contact " + contact);
        } else if (!cardsOf(contact).containsKey(form.get("paymentKey"))) {
            send(exchange, 400, "payment method " + form.get("paymentKey") + " is not registered to " + contact);
        } else if (product == null) {
            send(exchange, 404, "no charge " + plan);
        } else if (!paid.contains(product)) {
            send(exchange, 400, "Payment declined: " + catalogue.getProperty("product." + product + ".name")
                    + " (" + catalogue.getProperty("plan." + plan + ".name") + ") has not been paid for");
        } else {
            String key = newKey("S");
            Map<String, String> subscription = new HashMap<String, String>(form);
            subscription.put("product", product);
            subscriptions.put(key, subscription);
            Calendar date = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            Properties license = new Properties();
            license.setProperty("uberApps.productName", catalogue.getProperty("product." + product + ".name"));
            license.setProperty("uberApps.productActivationDate", format.format(date.getTime()));
            date.add(Calendar.MONTH, Integer.parseInt(catalogue.getProperty("plan." + plan + ".months")));
            license.setProperty("uberApps.productRenewalDate", format.format(date.getTime()));
            license.setProperty("uberApps.numberOfUsers", catalogue.getProperty("plan." + plan + ".users"));
            license.setProperty("uberApps.hwId", form.getOrDefault("hwId", ""));
            StringWriter text = new StringWriter();
            license.store(text, "uberApps licence " + key);
            licenses.put(key, text.toString());
            send(exchange, 200, key);
        }
    }

    private String catalogueJson() {
        StringBuilder products = new StringBuilder();
        StringBuilder payloads = new StringBuilder();
        for (String product : catalogue.getProperty("products").split(",")) {
            String p = "product." + product.trim() + ".";
            StringBuilder plans = new StringBuilder();
            for (String plan : catalogue.getProperty(p + "plans").split(",")) {
                String r = "plan." + plan.trim() + ".";
                plans.append(plans.length() == 0 ? "" : ",")
                        .append("{\"name\":").append(StubHttp.quote(catalogue.getProperty(r + "name")))
                        .append(",\"price\":").append(catalogue.getProperty(r + "price"))
                        .append(",\"currency\":").append(StubHttp.quote(catalogue.getProperty(r + "currency")))
                        .append(",\"billingPeriod\":").append(StubHttp.quote(catalogue.getProperty(r + "billingPeriod")))
                        .append(",\"chargeId\":").append(StubHttp.quote(plan.trim())).append("}");
            }
            products.append(products.length() == 0 ? "" : ",").append("{\"id\":").append(StubHttp.quote(product.trim()))
                    .append(",\"name\":").append(StubHttp.quote(catalogue.getProperty(p + "name")))
                    .append(",\"description\":").append(StubHttp.quote(catalogue.getProperty(p + "description")))
                    .append(",\"supportedUberVersion\":").append(StubHttp.quote(catalogue.getProperty(p + "supportedUberVersion")))
                    .append(",\"uberPayload\":").append(catalogue.getProperty(p + "uberPayload"))
                    .append(",\"perUserProductNotifyUmp\":").append(catalogue.getProperty(p + "perUser"))
                    .append(",\"priceOptions\":[").append(plans).append("]}");
            if (catalogue.getProperty(p + "payload") != null) {
                payloads.append(payloads.length() == 0 ? "" : ",").append(StubHttp.quote(product.trim()))
                        .append(":{\"packageName\":").append(StubHttp.quote(catalogue.getProperty(p + "payload")))
                        .append(",\"version\":").append(StubHttp.quote(catalogue.getProperty(p + "payloadVersion"))).append("}");
            }
        }
        return "{\"dtoType\":\"ProductCatalogueDTO\",\"products\":[" + products + "],\"payloads\":{" + payloads + "}}";
    }

    private String subscriptionJson(String key) {
        Map<String, String> subscription = subscriptions.get(key);
        String product = subscription.get("product");
        StringBuilder bytes = new StringBuilder();
        for (byte b : licenses.get(key).getBytes(StandardCharsets.ISO_8859_1)) {
            bytes.append(bytes.length() == 0 ? "" : ",").append(b);
        }
        return "{\"dtoType\":\"SubscriptionDTO\",\"subscriptionId\":" + StubHttp.quote(key) + ",\"productName\":"
                + StubHttp.quote(catalogue.getProperty("product." + product + ".name")) + ",\"productZid\":" + StubHttp.quote(product)
                + ",\"contactZid\":" + StubHttp.quote(subscription.get("contactKey")) + ",\"uberUserName\":"
                + StubHttp.quote(accounts.get(subscription.get("contactKey")).get("uberUserName")) + ",\"hwId\":"
                + StubHttp.quote(subscription.get("hwId")) + ",\"state\":\"ACTIVE\",\"renew\":true,\"subscriptionTerm\":"
                + catalogue.getProperty("plan." + subscription.get("chargeKey") + ".months")
                + ",\"productLicense\":[" + bytes + "]}";
    }

    /** @return the product sold on this rate plan, or null */
    private String productOf(String plan) {
        for (String product : catalogue.getProperty("products").split(",")) {
            for (String p : catalogue.getProperty("product." + product.trim() + ".plans").split(",")) {
                if (p.trim().equals(plan)) {
                    return product.trim();
                }
            }
        }
        return null;
    }

    /** @return the masked numbers of the contact's cards by their key */
    private Map<String, String> cardsOf(String contact) {
        Map<String, String> found = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Map<String, String>> card : cards.entrySet()) {
            if (card.getValue().get("contactKey").equals(contact)) {
                found.put(card.getKey(), card.getValue().get("masked"));
            }
        }
        return found;
    }

    private String newKey(String prefix) {
        return String.format("%s%08d", prefix, ++lastKey);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }


    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                text.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
