// Stand-in for the Allatro service's HTTP API (not served here): answers the app's calls from in-memory data seeded from seed.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ApiServer {

    private static final List<String> PATHS = Arrays.asList("auth/logout", "profiles/details", "redemptions/enable",
            "profiles/gcm-key", "orders/index", "orders/details", "locations/index", "locations/details");
    private static final String[] REGISTRATION_FIELDS = {"name", "email", "mobile_number", "gender", "birthday"};
    private static final Map<String, String> PAGES = new HashMap<>();
    static {
        PAGES.put("terms_and_conditions", "Syarat dan Ketentuan");
        PAGES.put("faq", "Pertanyaan Umum");
        PAGES.put("privacy_policy", "Kebijakan Privasi");
        PAGES.put("contact_us", "Hubungi Kami");
    }

    private final HttpServer server;
    private final JsonArray users, locations, orders;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Random random = new Random();

    private static class Fail extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        Fail(int status, String code, String description) {
            this.status = status;
            body.addProperty("error_code", code);
            body.addProperty("error_description", description);
        }
    }

    private ApiServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/apiserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        users = seed.getAsJsonArray("users");
        locations = seed.getAsJsonArray("locations");
        orders = seed.getAsJsonArray("orders");
        for (JsonElement element : orders) {
            JsonObject order = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("orderDefaults").entrySet()) {
                if (!order.has(entry.getKey())) order.add(entry.getKey(), entry.getValue());
            }
            order.add("location", find(locations, "id", order.get("location").getAsString()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String emailPin(String email) {
        return pins.get(email);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : URI.create(System.getProperty("api.base_url", "http://127.0.0.1:8080")).getPort();
        System.out.println("API server at http://127.0.0.1:" + start(port).port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("website/") && PAGES.containsKey(path.substring(8))) {
            String title = PAGES.get(path.substring(8));
            send(exchange, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>Allatro, loker laundry 24 jam. Email: halo@allatro.id, "
                    + "telepon: +62 21 5550 100.</p></body></html>");
            return;
        }
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        if (body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) params.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        try {
            send(exchange, 200, "application/json", route(path, params).toString());
        } catch (Fail fail) {
            send(exchange, fail.status, "application/json", fail.body.toString());
        }
    }

    private JsonObject route(String path, Map<String, String> params) {
        JsonObject result = new JsonObject();
        if (path.equals("auth/mobile-number-check")) {
            JsonObject user = find(users, "mobile_number", params.get("mobile_number"));
            result.addProperty("registration_required", true);
            return user == null ? result : open(user);
        }
        if (path.equals("auth/registration")) return register(params);
        if (!PATHS.contains(path)) throw new Fail(404, "not_found", "Halaman tidak ditemukan");
        JsonObject user = sessions.get(params.get("session_key"));
        if (user == null) throw new Fail(403, "session_expired", "Sesi berakhir");
        switch (path) {
            case "auth/logout":
                sessions.remove(params.get("session_key"));
                break;
            case "profiles/details":
                return user;
            case "redemptions/enable":
                user.addProperty("redemptionEnabled", true);
                result.addProperty("redemptionEnabled", true);
                break;
            case "profiles/gcm-key":
                user.addProperty("gcm_key", params.get("gcm_key"));
                break;
            case "orders/index":
                JsonArray list = new JsonArray();
                for (JsonElement order : orders) {
                    if (order.getAsJsonObject().get("user").equals(user.get("stamps_id"))) list.add(order);
                }
                result.add("orders", list);
                break;
            case "orders/details":
                JsonObject order = find(orders, "id", params.get("id"));
                if (order == null || !order.get("user").equals(user.get("stamps_id"))) {
                    throw new Fail(404, "not_found", "Order tidak ditemukan");
                }
                result.add("order", order);
                break;
            case "locations/index":
                result.add("locations", locations);
                break;
            case "locations/details":
                JsonObject location = find(locations, "id", params.get("id"));
                if (location == null) throw new Fail(404, "not_found", "Lokasi tidak ditemukan");
                result.add("location", location);
        }
        return result;
    }

    private JsonObject register(Map<String, String> params) {
        for (String field : REGISTRATION_FIELDS) {
            if (params.get(field) == null || params.get(field).isEmpty()) {
                throw new Fail(400, "invalid_request", field + " wajib diisi");
            }
        }
        if (find(users, "mobile_number", params.get("mobile_number")) != null) {
            throw new Fail(400, "mobile_number_already_registered", "Nomor handphone sudah terdaftar");
        }
        String email = params.get("email");
        String otp = params.get("email_verification_otp");
        JsonObject user = find(users, "email", email);
        if (user != null && otp == null) {
            pins.put(email, String.format("%04d", random.nextInt(10000)));
            System.out.println("Email to " + email + ": PIN verifikasi Allatro Anda: " + pins.get(email));
            throw new Fail(400, "email_already_registered",
                    "Email sudah terdaftar. Kami telah mengirim PIN ke " + email + ", masukkan PIN tersebut untuk melanjutkan.");
        }
        if (user != null && !otp.equals(pins.get(email))) throw new Fail(400, "invalid_otp", "PIN tidak valid");
        if (user == null) {
            user = new JsonObject();
            user.addProperty("stamps_id", 1001 + users.size());
            user.addProperty("status", 100);
            user.addProperty("balance", 0);
            user.addProperty("stamps", 0);
            user.addProperty("redemptionEnabled", false);
            users.add(user);
        }
        for (String field : REGISTRATION_FIELDS) {
            user.addProperty(field, params.get(field));
        }
        return open(user);
    }

    private JsonObject open(JsonObject user) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, user);
        JsonObject result = new JsonObject();
        result.addProperty("registration_required", false);
        result.addProperty("session_key", key);
        result.add("user", user);
        return result;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (!field.isJsonNull() && field.getAsString().equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
