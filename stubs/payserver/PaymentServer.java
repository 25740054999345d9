/*
 * Replacement for the maker's payment server, which can't be had: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver) that keeps real state. See the README.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pre-orders get ids and are kept. Verification answers per order from what it holds: "0" for a
 * known pre-order with a token (the goods are shipped then, so a later verification says shipped
 * "1"), "-1" for an unknown one, "1" with an error code for a missing or reused token.
 * Status reports record finish, fail and cancel and answer the orders taken. Subscription orders
 * are the verified "subs" orders, by user or by Google order id.
 */
public class PaymentServer {
    static final String UNKNOWN_ORDER = "100001";
    static final String NO_TOKEN = "100002";
    static final String TOKEN_USED = "100003";
    static final String BAD_REQUEST = "200001";

    public static class Order {
        public String id;
        public String userId;
        public String productId;
        public String type;
        public String token = "";
        public String googleOrderId = "";
        public String state = "created";
        public boolean shipped;
        public long expiryTime;
    }

    private final HttpServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    public synchronized Map<String, Order> orders() {
        return new LinkedHashMap<>(orders);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            JSONObject request = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            JSONObject body = handle(exchange.getRequestURI().getPath(), request);
            if (body == null) {
                code = 404;
                reply = "{}";
            } else {
                reply = body.toString();
            }
        } catch (JSONException e) {
            code = 400;
            reply = "{}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private synchronized JSONObject handle(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/order/regist":
                return regist(request);
            case "/order/verify":
                return verify(request);
            case "/order/status":
                return status(request);
            case "/subs/orders":
                return subs(request.optString("user_id"), null);
            case "/subs/orders_by_ids":
                return subs(null, request.optJSONArray("order_ids"));
            default:
                return null;
        }
    }

    private JSONObject regist(JSONObject request) throws JSONException {
        if (request.optString("user_id").isEmpty() || request.optString("product_id").isEmpty()) {
            return new JSONObject().put("result", "1").put("error_code", BAD_REQUEST);
        }
        Order order = new Order();
        order.id = "P" + (1000 + orders.size() + 1);
        order.userId = request.getString("user_id");
        order.productId = request.getString("product_id");
        order.type = request.optString("type", "inapp");
        orders.put(order.id, order);
        return new JSONObject().put("result", "0").put("id", order.id);
    }

    private JSONObject verify(JSONObject request) throws JSONException {
        JSONArray items = request.optJSONArray("orders");
        if (items == null || items.length() == 0 || !allNameTheUser(items)) {
            return failed();
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Order order = orders.get(item.optString("id"));
            String token = item.optString("token");
            JSONObject answer = new JSONObject().put("id", item.optString("id"));
            if (order == null) {
                answer.put("result", "-1").put("error_code", UNKNOWN_ORDER);
            } else if (token.isEmpty()) {
                answer.put("result", "1").put("error_code", NO_TOKEN);
            } else if (tokenUsedByOther(order, token)) {
                answer.put("result", "1").put("error_code", TOKEN_USED);
            } else {
                order.token = token;
                order.googleOrderId = item.optString("order_id");
                if ("created".equals(order.state)) {
                    order.state = "verified";
                }
                answer.put("result", "0").put("shipped", order.shipped ? "1" : "0");
                if ("subs".equals(order.type)) {
                    order.expiryTime = order.expiryTime == 0 ? System.currentTimeMillis() + 30L * 24 * 3600 * 1000 : order.expiryTime;
                    answer.put("expiry_time", String.valueOf(order.expiryTime));
                }
                // the goods go to the game now
                order.shipped = true;
            }
            data.put(answer);
        }
        return new JSONObject().put("status", true).put("data", data);
    }

    private static boolean allNameTheUser(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("user_id").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private boolean tokenUsedByOther(Order order, String token) {
        for (Order other : orders.values()) {
            if (other != order && token.equals(other.token)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject status(JSONObject request) throws JSONException {
        JSONArray items = request.optJSONArray("orders");
        if (items == null || !allNameTheUser(items)) {
            return failed();
        }
        JSONArray taken = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Order order = orders.get(item.optString("order_id"));
            String state = item.optString("status");
            if (order != null && (state.equals("finish") || state.equals("fail") || state.equals("cancel"))) {
                order.state = state;
                taken.put(new JSONObject().put("order_id", order.id).put("status", state).toString());
            }
        }
        // "orders" is a JSON array sent as a string
        return new JSONObject().put("status", true).put("orders", taken.toString());
    }

    private JSONObject subs(String userId, JSONArray googleOrderIds) throws JSONException {
        if (googleOrderIds == null && (userId == null || userId.isEmpty())) {
            return failed();
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; googleOrderIds != null && i < googleOrderIds.length(); i++) {
            ids.add(googleOrderIds.getString(i));
        }
        JSONArray data = new JSONArray();
        for (Order order : orders.values()) {
            boolean wanted = googleOrderIds == null ? userId.equals(order.userId) : ids.contains(order.googleOrderId);
            if (wanted && "subs".equals(order.type) && !order.token.isEmpty()) {
                data.put(new JSONObject()
                        .put("id", order.id)
                        .put("order_id", order.googleOrderId)
                        .put("product_id", order.productId)
                        .put("user_id", order.userId)
                        .put("expiry_time", String.valueOf(order.expiryTime)));
            }
        }
        return new JSONObject().put("status", true).put("data", data);
    }

    private static JSONObject failed() throws JSONException {
        return new JSONObject().put("status", false).put("error_code", BAD_REQUEST);
    }
}
