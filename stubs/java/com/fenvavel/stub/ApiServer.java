// Replacement of the exchange's HTTP API (PublicApiService, PrivateApiService) for tests and the start: in memory, seeded from backend-seed.json.
package com.fenvavel.stub;

import com.fenvavel.api.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ApiServer {
    private static final String PREFIX = "/api/v0/";
    private static final List<String> RATINGS = Arrays.asList("bad", "general", "good");

    private final HttpServer server;
    private final PusherServer pusher;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private JsonObject state;

    private String request;
    private Map<String, List<String>> query;
    private Map<String, List<String>> form;
    private String token;
    private JsonObject me;

    static class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    ApiServer(int port, PusherServer pusher) throws IOException {
        this.pusher = pusher;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    synchronized JsonObject state() {
        return state;
    }

    synchronized void reset() {
        InputStream seed = ApiServer.class.getResourceAsStream("/backend-seed.json");
        state = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        uploads.clear();
        JsonArray offers = new JsonArray();
        for (JsonObject offer : objects(arr("offers"))) {
            JsonObject merged = state.getAsJsonObject("offer_defaults").deepCopy();
            for (Map.Entry<String, JsonElement> entry : offer.entrySet()) {
                merged.add(entry.getKey(), entry.getValue());
            }
            offers.add(merged);
        }
        state.add("offers", offers);
        JsonArray specs = arr("orders");
        state.add("orders", new JsonArray());
        state.add("messages", new JsonArray());
        state.add("sessions", new JsonObject());
        for (JsonObject spec : objects(specs)) {
            JsonObject offer = offer(s(spec, "offer"));
            double crypto = d(spec, "crypto");
            JsonObject order = newOrder(offer, user(spec, "taker"), crypto, round(crypto * d(offer, "price"), 2, RoundingMode.HALF_UP),
                    offer.getAsJsonArray("payment_types").get(0).getAsString());
            order.add("state", spec.get("state"));
            if (spec.has("reviews")) {
                order.add("reviews", spec.get("reviews"));
            }
        }
    }

    synchronized String signIn(String email) {
        return s(session(find("users", "email", email)), "token");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        synchronized (this) {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                    body = uploads.get(path.substring(9));
                    type = "image/jpeg";
                } else {
                    JsonElement out = route(exchange, path);
                    body = out == null ? null : out.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Fail fail) {
                status = fail.status;
                body = error(fail.code, fail.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                body = error(4000, "Bad request: " + e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 204 : status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] error(int code, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.add("errors", errors);
        return error.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonElement route(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith(PREFIX)) {
            throw new Fail(404, 4040, "Not found");
        }
        request = exchange.getRequestMethod() + " " + path.substring(PREFIX.length());
        query = params(exchange.getRequestURI().getRawQuery());
        form = params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        expireOrders();
        me = null;
        if (request.contains(" private/") || request.equals("DELETE auth/users/sign_out")) {
            authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        }
        String[] g;
        if (at("GET public/api_versions") != null) return state.get("api_versions");
        if (at("GET public/currencies") != null) return state.get("currencies");
        if (at("GET public/fiat_currencies") != null) return state.get("fiat_currencies");
        if (at("GET public/mobile_app_versions/android_otc_beta") != null) return state.get("app_version");
        if (at("GET public/offers") != null) return listOffers();
        if ((g = at("GET public/offers/([^/]+)")) != null) return offerJson(offer(g[1]));
        if (at("POST auth/users/sign_in") != null) return signIn();
        if (at("POST auth/users/sign_up") != null) return signUp();
        if (at("DELETE auth/users/sign_out") != null) {
            state.getAsJsonObject("sessions").remove(token);
            return null;
        }
        if (at("GET private/users") != null) return profile(me);
        if (at("GET private/accounts") != null) return accounts();
        if (at("GET private/referral_infos") != null) return referral();
        if (at("GET private/messages/unread") != null) return unread();
        if (at("GET private/pushy_device_tokens") != null) return pushyTokens();
        if (at("POST private/pushy_device_tokens") != null) return registerPushy();
        if (at("GET private/orders") != null) return listOrders();
        if ((g = at("POST private/offers/([^/]+)/orders")) != null) return createOrder(offer(g[1]));
        if ((g = at("GET private/orders/([^/]+)")) != null) return orderJson(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/paid")) != null) return paid(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/release")) != null) return release(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/cancel")) != null) return cancel(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/reviews")) != null) return review(order(g[1]));
        if ((g = at("GET private/orders/([^/]+)/messages")) != null) return listMessages(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/messages")) != null) return sendMessage(order(g[1]));
        if ((g = at("POST private/orders/([^/]+)/messages/read")) != null) return markRead(order(g[1]));
        throw new Fail(404, 4040, "Not found: " + request);
    }

    private String[] at(String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(request);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    // ---- sessions and users

    private void authorize(String header) {
        token = header != null && header.startsWith("Token ") ? header.substring(6) : "";
        JsonElement id = state.getAsJsonObject("sessions").get(token);
        if (id == null) {
            throw new Fail(401, 7001, "Your session has expired, please sign in again");
        }
        me = find("users", "id", id.getAsString());
    }

    private JsonObject session(JsonObject user) {
        String newToken = UUID.randomUUID().toString().replace("-", "");
        state.getAsJsonObject("sessions").add(newToken, user.get("id"));
        JsonObject auth = new JsonObject();
        auth.addProperty("token", newToken);
        auth.add("user_id", user.get("id"));
        return auth;
    }

    private JsonElement signIn() {
        JsonObject user = find("users", "email", f("login"));
        if (user == null || !s(user, "password").equals(f("password"))) {
            throw new Fail(401, 5010, "Invalid email or password");
        }
        String otp = s(user, "otp");
        if (otp != null && empty(f("otp"))) {
            throw new Fail(401, 5011, "Please enter your one-time password");
        }
        if (otp != null && !otp.equals(f("otp"))) {
            throw new Fail(401, 5012, "The one-time password is invalid");
        }
        return session(user);
    }

    private JsonElement signUp() {
        String email = f("email");
        String password = f("password");
        if (empty(email) || !email.contains("@")) {
            throw new Fail(422, 5020, "Email is invalid");
        } else if (password == null || password.length() < 8) {
            throw new Fail(422, 5021, "Password is too short (minimum is 8 characters)");
        } else if (!password.equals(f("password_confirmation"))) {
            throw new Fail(422, 5022, "Password confirmation doesn't match Password");
        } else if (find("users", "email", email) != null) {
            throw new Fail(422, 5023, "Email has already been taken");
        }
        JsonObject user = new JsonObject();
        int id = next();
        user.addProperty("id", id);
        user.addProperty("sn", "U" + id);
        user.addProperty("name", email.substring(0, email.indexOf('@')));
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("alive", true);
        user.add("accounts", new JsonObject());
        arr("users").add(user);
        return session(user);
    }

    private JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        for (Field field : User.class.getFields()) {
            if (user.has(field.getName())) {
                profile.add(field.getName(), user.get(field.getName()));
            }
        }
        int done = 0;
        int reviews = 0;
        double rating = 0;
        for (JsonObject order : ordersOf(user)) {
            if ("done".equals(s(order, "state"))) {
                done++;
            }
            for (JsonObject review : objects(order.getAsJsonArray("reviews"))) {
                if (!s(review, "user").equals(s(user, "id"))) {
                    reviews++;
                    rating += RATINGS.indexOf(s(review, "rating")) / 2.0;
                }
            }
        }
        profile.addProperty("successful_trading_orders_count", done);
        profile.addProperty("avg_recieved_reviews_rating", reviews == 0 ? 0 : rating / reviews);
        return profile;
    }

    private JsonElement accounts() {
        boolean hideZero = "true".equals(q("hide_zero"));
        JsonArray out = new JsonArray();
        for (JsonObject currency : objects(arr("currencies"))) {
            String code = s(currency, "code");
            double locked = locked(me, code);
            double total = d(me.getAsJsonObject("accounts"), code);
            if (hideZero && total == 0) {
                continue;
            }
            JsonObject account = new JsonObject();
            account.addProperty("currency", code);
            account.addProperty("balance", num(total - locked));
            account.addProperty("locked", num(locked));
            out.add(account);
        }
        return out;
    }

    private JsonElement referral() {
        String sn = s(me, "sn");
        JsonObject rewards = new JsonObject();
        for (JsonObject currency : objects(arr("currencies"))) {
            double reward = 0;
            for (JsonObject order : objects(arr("orders"))) {
                for (String side : new String[]{"payer", "payee"}) {
                    if ("done".equals(s(order, "state")) && s(currency, "code").equals(s(order, "currency"))
                            && sn.equals(s(user(order, side), "referrer"))) {
                        reward += d(order, "fee") * d(state, "referral_rate");
                    }
                }
            }
            rewards.addProperty(s(currency, "code"), num(reward));
        }
        int referees = 0;
        for (JsonObject user : objects(arr("users"))) {
            if (sn.equals(s(user, "referrer"))) {
                referees++;
            }
        }
        JsonObject referral = new JsonObject();
        referral.addProperty("referral_link", "https://exchange.example/r/" + sn);
        referral.add("order_rewards", rewards);
        referral.addProperty("referees_count", referees);
        return referral;
    }

    private JsonArray pushyTokens() {
        if (!me.has("pushy_tokens")) {
            me.add("pushy_tokens", new JsonArray());
        }
        return me.getAsJsonArray("pushy_tokens");
    }

    private JsonElement registerPushy() {
        String deviceToken = f("pushy_device_token[token]");
        if (empty(deviceToken)) {
            throw new Fail(422, 4240, "Device token can't be blank");
        }
        for (JsonObject known : objects(pushyTokens())) {
            if (deviceToken.equals(s(known, "token"))) {
                return known;
            }
        }
        JsonObject pushyToken = new JsonObject();
        pushyToken.addProperty("token", deviceToken);
        pushyToken.addProperty("is_active", true);
        pushyTokens().add(pushyToken);
        return pushyToken;
    }

    // ---- offers

    private JsonObject offer(String offerToken) {
        JsonObject offer = find("offers", "token", offerToken);
        if (offer == null) {
            throw new Fail(404, 4041, "Offer not found");
        }
        return offer;
    }

    private double affordable(JsonObject offer) {
        if ("BuyOffer".equals(s(offer, "type"))) {
            return d(offer, "max_amount");
        }
        double crypto = available(user(offer, "user"), s(offer, "currency"));
        return round(Math.min(d(offer, "max_amount"), crypto * d(offer, "price")), 2, RoundingMode.DOWN);
    }

    private JsonObject offerJson(JsonObject offer) {
        JsonObject json = offer.deepCopy();
        JsonObject owner = user(offer, "user");
        json.add("user", profile(owner));
        JsonArray types = new JsonArray();
        for (JsonElement code : offer.getAsJsonArray("payment_types")) {
            JsonObject type = new JsonObject();
            type.add("code", code);
            type.add("name", state.getAsJsonObject("payment_types").get(code.getAsString()));
            types.add(type);
        }
        json.add("payment_types", types);
        json.addProperty("affordable_amount", num(affordable(offer)));
        int count = 0;
        for (JsonObject order : objects(arr("orders"))) {
            if (s(offer, "token").equals(s(order, "offer"))) {
                count++;
            }
        }
        json.addProperty("orders_count", count);
        json.addProperty("owner_reach_order_limit", openOrders(owner) >= d(state, "order_limit"));
        return json;
    }

    private JsonElement listOffers() {
        List<JsonObject> offers = new ArrayList<>();
        for (JsonObject offer : objects(arr("offers"))) {
            if ("active".equals(s(offer, "aasm_state")) && matches(offer, "currency") && matches(offer, "fiat_currency")
                    && matches(offer, "type")) {
                offers.add(offer);
            }
        }
        offers.sort(Comparator.comparingDouble(o -> ("BuyOffer".equals(s(o, "type")) ? -1 : 1) * d(o, "price")));
        JsonArray out = new JsonArray();
        for (JsonObject offer : page(offers)) {
            out.add(offerJson(offer));
        }
        return out;
    }

    private boolean matches(JsonObject offer, String key) {
        return empty(q(key)) || q(key).equalsIgnoreCase(s(offer, key));
    }

    // ---- orders

    private JsonObject order(String orderToken) {
        JsonObject order = find("orders", "token", orderToken);
        if (order == null || !(mine(order, "payer") || mine(order, "payee"))) {
            throw new Fail(404, 4042, "Order not found");
        }
        return order;
    }

    private boolean mine(JsonObject holder, String field) {
        return s(me, "id").equals(s(holder, field));
    }

    private static boolean open(JsonObject order) {
        return "order_placed".equals(s(order, "state")) || "notify_paid".equals(s(order, "state"));
    }

    private List<JsonObject> ordersOf(JsonObject user) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject order : objects(arr("orders"))) {
            if (s(user, "id").equals(s(order, "payer")) || s(user, "id").equals(s(order, "payee"))) {
                orders.add(order);
            }
        }
        return orders;
    }

    private int openOrders(JsonObject user) {
        int count = 0;
        for (JsonObject order : ordersOf(user)) {
            if (open(order)) {
                count++;
            }
        }
        return count;
    }

    private double locked(JsonObject user, String currency) {
        double locked = 0;
        for (JsonObject order : ordersOf(user)) {
            if (open(order) && currency.equals(s(order, "currency")) && s(user, "id").equals(s(order, "payer"))) {
                locked += d(order, "crypto");
            }
        }
        return round(locked, 8, RoundingMode.HALF_UP);
    }

    private double available(JsonObject user, String currency) {
        return d(user.getAsJsonObject("accounts"), currency) - locked(user, currency);
    }

    private JsonObject newOrder(JsonObject offer, JsonObject taker, double crypto, double fiat, String paymentType) {
        boolean sell = "SellOffer".equals(s(offer, "type"));
        long now = System.currentTimeMillis();
        JsonObject order = new JsonObject();
        order.addProperty("token", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        order.addProperty("no", String.valueOf(next()));
        order.add("offer", offer.get("token"));
        order.add("payer", sell ? offer.get("user") : taker.get("id"));
        order.add("payee", sell ? taker.get("id") : offer.get("user"));
        order.add("currency", offer.get("currency"));
        order.add("fiat_currency", offer.get("fiat_currency"));
        order.add("price", offer.get("price"));
        order.addProperty("crypto", crypto);
        order.addProperty("fiat", fiat);
        order.addProperty("fee", round(crypto * d(state, "fee_rate"), 8, RoundingMode.HALF_UP));
        order.addProperty("payment_type", paymentType);
        order.addProperty("state", "order_placed");
        order.addProperty("created_at", now);
        order.addProperty("auto_cancelled_at", now + (long) d(offer, "payment_window") * 60000);
        order.add("reviews", new JsonArray());
        arr("orders").add(order);
        return order;
    }

    private JsonObject orderJson(JsonObject order) {
        JsonObject json = new JsonObject();
        JsonObject payer = user(order, "payer");
        for (String key : new String[]{"token", "no", "state", "currency", "fiat_currency"}) {
            json.add(key, order.get(key));
        }
        json.addProperty("crypto_currency_amount", num(d(order, "crypto")));
        json.addProperty("crypto_currency_price", num(d(order, "price")));
        json.addProperty("fiat_currency_amount", num(d(order, "fiat")));
        json.addProperty("fee", num(d(order, "fee")));
        json.addProperty("chat_ended", !open(order));
        json.add("payment_setting_screenshots", payer.has("payment_settings") ? payer.get("payment_settings") : new JsonArray());
        json.add("offer", offerJson(offer(s(order, "offer"))));
        json.addProperty("created_at", date(d(order, "created_at")));
        json.addProperty("auto_cancelled_at", date(d(order, "auto_cancelled_at")));
        json.addProperty("expired_at", date(d(order, "auto_cancelled_at")));
        json.add("payer", profile(payer));
        json.add("payee", profile(user(order, "payee")));
        JsonArray reviews = new JsonArray();
        for (JsonObject review : objects(order.getAsJsonArray("reviews"))) {
            JsonObject item = review.deepCopy();
            item.add("user", profile(user(review, "user")));
            reviews.add(item);
        }
        json.add("reviews", reviews);
        return json;
    }

    private JsonElement listOrders() {
        List<String> states = query.get("states[]");
        String role = q("role");
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject order : ordersOf(me)) {
            boolean roleMatches = "payer".equals(role) || "payee".equals(role) ? mine(order, role) : true;
            if (roleMatches && (states == null || states.contains(s(order, "state")))) {
                orders.add(0, order);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject order : page(orders)) {
            out.add(orderJson(order));
        }
        return out;
    }

    private JsonElement createOrder(JsonObject offer) {
        boolean sell = "SellOffer".equals(s(offer, "type"));
        JsonObject owner = user(offer, "user");
        String currency = s(offer, "currency");
        if (mine(offer, "user")) {
            throw new Fail(422, 4220, "You can't trade with your own offer");
        } else if (b(offer, "need_taker_identified") && !b(me, "identify_confirmed")) {
            throw new Fail(422, 4221, "This offer needs a taker with a verified identity");
        } else if (openOrders(owner) >= d(state, "order_limit")) {
            throw new Fail(422, 4222, "The offer's owner has reached the order limit");
        }
        String paymentType = f("order[payment_type]");
        if (!offer.getAsJsonArray("payment_types").toString().contains("\"" + paymentType + "\"")) {
            throw new Fail(422, 4223, "The offer does not accept this payment type");
        }
        String basis = f("order[calculation_based_on]");
        boolean byCrypto = empty(basis) ? !sell : basis.startsWith("crypto");
        double price = d(offer, "price");
        double crypto;
        double fiat;
        if (byCrypto) {
            crypto = round(number(f("order[crypto_currency_amount]")), 8, RoundingMode.DOWN);
            fiat = round(crypto * price, 2, RoundingMode.HALF_UP);
        } else {
            fiat = round(number(f("order[fiat_currency_amount]")), 2, RoundingMode.HALF_UP);
            crypto = round(fiat / price, 8, RoundingMode.DOWN);
        }
        double amount = sell ? fiat : crypto;
        double max = affordable(offer);
        if (crypto <= 0 || amount < d(offer, "minimum_amount") || amount > max) {
            throw new Fail(422, 4224, "The amount must be between " + num(d(offer, "minimum_amount")) + " and " + num(max)
                    + " " + s(offer, sell ? "fiat_currency" : "currency").toUpperCase());
        } else if (!sell && available(me, currency) < crypto) {
            throw new Fail(422, 4225, "Your " + currency.toUpperCase() + " balance is not enough");
        }
        JsonObject order = newOrder(offer, me, crypto, fiat, paymentType);
        JsonObject event = new JsonObject();
        event.add("order", orderJson(order));
        for (String userToken : tokensOf(owner)) {
            pusher.trigger("user-" + userToken + "-orders-channel", "create", event);
        }
        addMessage(order, me, "Messages::System", "Order placed: " + num(crypto) + " " + currency.toUpperCase()
                + " for " + num(fiat) + " " + s(offer, "fiat_currency").toUpperCase(), null, null);
        return orderJson(order);
    }

    private JsonElement paid(JsonObject order) {
        if (!mine(order, "payee")) {
            throw new Fail(403, 4030, "Only the payee can mark the order as paid");
        } else if (!"order_placed".equals(s(order, "state"))) {
            throw new Fail(422, 4226, "The order can't be marked as paid in state " + s(order, "state"));
        }
        change(order, "notify_paid", me, "The payee has marked the order as paid");
        return orderJson(order);
    }

    private JsonElement release(JsonObject order) {
        if (!mine(order, "payer")) {
            throw new Fail(403, 4031, "Only the payer can release the order");
        } else if (!"notify_paid".equals(s(order, "state"))) {
            throw new Fail(422, 4227, "The order can't be released in state " + s(order, "state"));
        }
        String currency = s(order, "currency");
        JsonObject from = me.getAsJsonObject("accounts");
        JsonObject to = user(order, "payee").getAsJsonObject("accounts");
        from.addProperty(currency, round(d(from, currency) - d(order, "crypto"), 8, RoundingMode.HALF_UP));
        to.addProperty(currency, round(d(to, currency) + d(order, "crypto") - d(order, "fee"), 8, RoundingMode.HALF_UP));
        change(order, "done", me, "The payer has released " + num(d(order, "crypto")) + " " + currency.toUpperCase());
        return orderJson(order);
    }

    private JsonElement cancel(JsonObject order) {
        if (!mine(order, "payee")) {
            throw new Fail(403, 4032, "Only the payee can cancel the order");
        } else if (!"order_placed".equals(s(order, "state"))) {
            throw new Fail(422, 4228, "The order can't be cancelled in state " + s(order, "state"));
        }
        change(order, "cancelled", me, "The payee has cancelled the order");
        return orderJson(order);
    }

    private void expireOrders() {
        for (JsonObject order : objects(arr("orders"))) {
            if ("order_placed".equals(s(order, "state")) && d(order, "auto_cancelled_at") <= System.currentTimeMillis()) {
                change(order, "cancelled", user(order, "payee"), "The payment window has run out: the order was cancelled");
            }
        }
    }

    private void change(JsonObject order, String to, JsonObject actor, String text) {
        JsonObject change = new JsonObject();
        change.add("from", order.get("state"));
        change.addProperty("to", to);
        change.add("token", order.get("token"));
        JsonObject event = new JsonObject();
        event.add("order", change);
        order.addProperty("state", to);
        pusher.trigger("orders-" + s(order, "token") + "-channel", "state_change", event);
        for (String side : new String[]{"payer", "payee"}) {
            for (String userToken : tokensOf(user(order, side))) {
                pusher.trigger("user-" + userToken + "-orders-channel", "state_change", event);
            }
        }
        addMessage(order, actor, "Messages::System", text, null, null);
    }

    private JsonElement review(JsonObject order) {
        String rating = f("review[rating]");
        String content = f("review[content]");
        if (!"done".equals(s(order, "state"))) {
            throw new Fail(422, 4229, "Only a done order can be reviewed");
        } else if (!RATINGS.contains(rating)) {
            throw new Fail(422, 4233, "Rating must be good, general or bad");
        } else if ("bad".equals(rating) && empty(content)) {
            throw new Fail(422, 4234, "A bad review needs a comment");
        }
        for (JsonObject review : objects(order.getAsJsonArray("reviews"))) {
            if (mine(review, "user")) {
                throw new Fail(422, 4235, "You have already reviewed this order");
            }
        }
        JsonObject review = new JsonObject();
        review.add("user", me.get("id"));
        review.addProperty("rating", rating);
        review.addProperty("content", content == null ? "" : content);
        review.addProperty("created_at", date(System.currentTimeMillis()));
        order.getAsJsonArray("reviews").add(review);
        JsonObject json = review.deepCopy();
        json.add("user", profile(me));
        return json;
    }

    // ---- messages

    private JsonObject addMessage(JsonObject order, JsonObject author, String type, String context, String attachment,
                                  String clientToken) {
        JsonObject message = new JsonObject();
        message.addProperty("id", next());
        message.add("order", order.get("token"));
        message.add("user", author.get("id"));
        message.addProperty("type", type);
        message.addProperty("context", context);
        message.addProperty("attachment", attachment);
        message.addProperty("client_token", clientToken);
        message.addProperty("created_at", System.currentTimeMillis());
        message.add("read_by", new JsonArray());
        arr("messages").add(message);
        JsonObject other = user(order, s(author, "id").equals(s(order, "payer")) ? "payee" : "payer");
        JsonObject event = new JsonObject();
        event.add("message", messageJson(message, other));
        pusher.trigger("orders-" + s(order, "token") + "-channel", "new_message", event);
        for (String userToken : tokensOf(other)) {
            pusher.trigger("user-" + userToken + "-messages-channel", "new_message", event);
        }
        return message;
    }

    private JsonObject messageJson(JsonObject message, JsonObject viewer) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "context", "type", "client_token"}) {
            json.add(key, message.get(key));
        }
        json.addProperty("created_at", date(d(message, "created_at")));
        json.add("order_token", message.get("order"));
        json.add("user", profile(user(message, "user")));
        if (s(message, "attachment") != null) {
            JsonObject url = new JsonObject();
            url.addProperty("url", "/uploads/" + s(message, "attachment"));
            JsonObject attachment = url.deepCopy();
            attachment.add("small", url);
            attachment.add("medium", url);
            json.add("attachment", attachment);
        }
        boolean own = s(message, "user").equals(s(viewer, "id"));
        boolean read = false;
        for (JsonElement reader : message.getAsJsonArray("read_by")) {
            read |= own != reader.getAsString().equals(s(viewer, "id"));
        }
        json.addProperty("read", read);
        return json;
    }

    private List<JsonObject> messagesOf(JsonObject order) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject message : objects(arr("messages"))) {
            if (s(order, "token").equals(s(message, "order"))) {
                messages.add(0, message);
            }
        }
        return messages;
    }

    private JsonElement listMessages(JsonObject order) {
        JsonArray out = new JsonArray();
        for (JsonObject message : page(messagesOf(order))) {
            out.add(messageJson(message, me));
        }
        return out;
    }

    private JsonElement sendMessage(JsonObject order) {
        String context = f("message[context]");
        String attachment = f("message[attachment]");
        if (!open(order)) {
            throw new Fail(422, 4236, "The chat of this order has ended");
        } else if ((context == null || context.trim().isEmpty()) && empty(attachment)) {
            throw new Fail(422, 4237, "The message is empty");
        }
        String name = null;
        if (!empty(attachment)) {
            Matcher image = Pattern.compile("data:[^;]*;base64,(.*)", Pattern.DOTALL).matcher(attachment);
            if (!image.matches()) {
                throw new Fail(422, 4238, "The attachment must be a base64 data URI");
            }
            name = "m" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            uploads.put(name, Base64.getMimeDecoder().decode(image.group(1)));
        }
        JsonObject message = addMessage(order, me, "Messages::User", context, name, f("message[client_token]"));
        return messageJson(message, me);
    }

    private JsonElement markRead(JsonObject order) {
        List<JsonObject> messages = messagesOf(order);
        for (JsonObject message : messages) {
            if (unreadByMe(message)) {
                message.getAsJsonArray("read_by").add(me.get("id"));
            }
        }
        JsonObject event = new JsonObject();
        event.add("order_token", order.get("token"));
        event.add("user", me.get("sn"));
        pusher.trigger("orders-" + s(order, "token") + "-channel", "mark_as_read", event);
        return messages.isEmpty() ? new JsonObject() : messageJson(messages.get(0), me);
    }

    private boolean unreadByMe(JsonObject message) {
        return !mine(message, "user") && !message.getAsJsonArray("read_by").contains(me.get("id"));
    }

    private JsonElement unread() {
        JsonArray out = new JsonArray();
        for (JsonObject order : ordersOf(me)) {
            int count = 0;
            List<JsonObject> messages = messagesOf(order);
            for (JsonObject message : messages) {
                if (unreadByMe(message)) {
                    count++;
                }
            }
            if (count > 0) {
                JsonObject item = new JsonObject();
                item.add("order_token", order.get("token"));
                item.addProperty("unread_count", count);
                item.add("last_message", messageJson(messages.get(0), me));
                out.add(item);
            }
        }
        return out;
    }

    // ---- helpers

    private List<String> tokensOf(JsonObject user) {
        List<String> tokens = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : state.getAsJsonObject("sessions").entrySet()) {
            if (entry.getValue().getAsString().equals(s(user, "id"))) {
                tokens.add(entry.getKey());
            }
        }
        return tokens;
    }

    private <T> List<T> page(List<T> all) {
        int limit = empty(q("limit")) ? 10 : Integer.parseInt(q("limit"));
        int page = empty(q("page")) ? 1 : Integer.parseInt(q("page"));
        int from = Math.min(all.size(), Math.max(0, (page - 1) * limit));
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    private int next() {
        int seq = state.get("seq").getAsInt() + 1;
        state.addProperty("seq", seq);
        return seq;
    }

    private String date(double millis) {
        return dateFormat.format(new Date((long) millis));
    }

    private JsonArray arr(String key) {
        return state.getAsJsonArray(key);
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonObject item : objects(arr(key))) {
            if (value != null && value.equals(s(item, field))) {
                return item;
            }
        }
        return null;
    }

    private JsonObject user(JsonObject holder, String field) {
        return find("users", "id", s(holder, field));
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    private static String s(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double d(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static boolean b(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static double number(String value) {
        return empty(value) ? 0 : Double.parseDouble(value);
    }

    private static double round(double value, int scale, RoundingMode mode) {
        return BigDecimal.valueOf(value).setScale(scale, mode).doubleValue();
    }

    private static String num(double value) {
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private String q(String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private String f(String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> params(String raw) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            if (!params.containsKey(key)) {
                params.put(key, new ArrayList<String>());
            }
            params.get(key).add(value);
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
