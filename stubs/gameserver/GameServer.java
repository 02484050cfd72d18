// Stand-in for the game's server (not rebuilt here): a small HTTP server on loopback that answers
// the SDK's requests from what it was sent, keeping everything in memory. It checks what it can of
// each request (the game, the signature, the required fields) and refuses what fails.
// Run alone: java gameserver.GameServer <path to cgsdk_config.json>
package gameserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {

    /** The salt that push registrations are signed with, shared with the game's client. */
    private static final String PUSH_SALT = "<SALT>";

    private static GameServer running;

    private final String gameId;
    private final String gameKey;
    private final String biAppKey;
    private final HttpServer server;
    private final Set<String> users = new HashSet<String>();
    private final List<JsonObject> pushRegistrations = new ArrayList<JsonObject>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final Map<String, String> miniProgramTokens = new HashMap<String, String>();

    private GameServer(JsonObject sdkConfig) throws IOException {
        gameId = sdkConfig.get("game_id").getAsString();
        gameKey = sdkConfig.get("game_key").getAsString();
        biAppKey = sdkConfig.getAsJsonObject("bi").get("app_key").getAsString();
        int port = URI.create(sdkConfig.getAsJsonObject("bi").get("endpoint").getAsString()).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, 404, "{\"status\":0,\"error\":\"not found\"}"));
        server.createContext("/caffeine/register", this::pushRegister);
        server.createContext("/bi/log", this::eventLog);
        server.createContext("/passport/", this::passport);
        server.createContext("/wechat/miniprogram/token", this::miniProgramToken);
        server.start();
    }

    /** Starts the server for this SDK config, once per process; later calls return the running one. */
    public static synchronized GameServer start(String sdkConfigJson) throws IOException {
        if (running == null) {
            running = new GameServer(JsonParser.parseString(sdkConfigJson).getAsJsonObject());
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.println("game server on loopback, port " + running.server.getAddress().getPort());
    }

    /** Makes the user known to the server, as the passport does when an account is made. */
    public synchronized void addUser(String userId) {
        users.add(userId);
    }

    public synchronized List<JsonObject> pushRegistrations() {
        return new ArrayList<JsonObject>(pushRegistrations);
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<JsonObject>(events);
    }

    private synchronized void pushRegister(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String[] required = {"game_id", "funplus_id", "push_type", "push_token", "os_type", "s"};
        for (String field : required) {
            if (body == null || !body.has(field)) {
                answer(exchange, 400, "{\"status\":0,\"error\":\"missing " + field + "\"}");
                return;
            }
        }
        TreeMap<String, String> signed = new TreeMap<String, String>();
        for (String key : body.keySet()) {
            if (!key.equals("s")) {
                signed.put(key, body.get(key).getAsString());
            }
        }
        String signature = md5(String.join("#", signed.values()) + "#" + PUSH_SALT);
        if (!signature.equals(body.get("s").getAsString())) {
            answer(exchange, 403, "{\"status\":0,\"error\":\"bad signature\"}");
        } else if (!gameId.equals(body.get("game_id").getAsString())) {
            answer(exchange, 404, "{\"status\":0,\"error\":\"unknown game\"}");
        } else if (!users.contains(body.get("funplus_id").getAsString())) {
            answer(exchange, 404, "{\"status\":0,\"error\":\"unknown user\"}");
        } else {
            pushRegistrations.add(body);
            answer(exchange, 200, "{\"status\":1,\"data\":{}}");
        }
    }

    private synchronized void eventLog(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        JsonObject body = readJson(exchange);
        String tag = query.get("tag");
        String timestamp = query.get("timestamp");
        if (tag == null || timestamp == null || body == null || !body.has("event")) {
            answer(exchange, 400, "missing fields");
        } else if (!md5(tag + timestamp + biAppKey).equals(query.get("signature"))) {
            answer(exchange, 403, "bad signature");
        } else if (!body.has("ts") || !timestamp.equals(body.get("ts").getAsString())) {
            answer(exchange, 400, "timestamp does not match");
        } else {
            events.add(body);
            answer(exchange, 200, "ok");
        }
    }

    /** Passport calls: a signed form whose "method" names the call. */
    private synchronized void passport(HttpExchange exchange) throws IOException {
        Map<String, String> form = signedForm(exchange);
        if (form == null) {
            answer(exchange, 200, "{\"status\":0,\"error\":101}");
        } else if (!gameId.equals(form.get("game_id"))) {
            answer(exchange, 200, "{\"status\":0,\"error\":102}");
        } else if ("authUrlForAlipay".equals(form.get("method"))) {
            // The Alipay authorization order, signed as the game's server would sign it.
            String order = "apiname=com.alipay.account.auth&app_id=2021" + gameId + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get"
                    + "&pid=2088" + gameId + "&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=" + java.util.UUID.randomUUID() + "&auth_type=AUTHACCOUNT&sign_type=RSA2";
            answer(exchange, 200, "{\"status\":1,\"data\":{\"url\":\"" + order + "&sign=" + md5(order + gameKey) + "\"}}");
        } else {
            answer(exchange, 200, "{\"status\":0,\"error\":103}");
        }
    }

    /** A token that a WeChat mini program exchanges for the logged-in player's identity. */
    private synchronized void miniProgramToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = signedForm(exchange);
        if (form == null || !gameId.equals(form.get("game_id")) || form.get("fpid") == null || form.get("fpid").isEmpty()) {
            answer(exchange, 200, "{\"status\":0,\"error\":101}");
        } else {
            String token = md5(form.get("fpid") + System.nanoTime() + gameKey);
            miniProgramTokens.put(token, form.get("fpid"));
            answer(exchange, 200, "{\"status\":1,\"data\":{\"platform_token\":\"" + token + "\"}}");
        }
    }

    /** Mini-program tokens handed out, with the player each stands for. */
    public synchronized Map<String, String> miniProgramTokens() {
        return new HashMap<String, String>(miniProgramTokens);
    }

    /** The form parameters when the Authorization header signs them with the game key, else null. */
    private Map<String, String> signedForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = "FP " + gameId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? form : null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try {
            return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
