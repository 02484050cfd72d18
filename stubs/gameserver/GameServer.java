// Stand-in for the game's server (not rebuilt here): a small HTTP server on loopback that answers
// the SDK's requests from what it was sent, keeping everything in memory. It checks what it can of
// each request (the game, the signature, the required fields) and refuses what fails.
// Run alone: java gameserver.GameServer <path to cgsdk_config.json>
package gameserver;

import com.google.gson.JsonArray;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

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
    /** Passport accounts by fpid, the owner (fpid) of each bound platform id, of each live session key. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> platformOwners = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** The last SMS code sent to each mobile, until it is used. */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /** A passport account. */
    private static final class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000L;
        final Set<String> platformIds = new LinkedHashSet<String>();
        final Map<String, String> nickNames = new HashMap<String, String>();
        String sessionKey;
        String mobile;
        String email;
        int verifyIdcardStatus;
        boolean fresh = true;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    /** A passport call refused with this error code. */
    private static final class PassportError extends Exception {
        final int code;

        PassportError(int code) {
            super("passport error " + code);
            this.code = code;
        }
    }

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

    /** The last SMS code sent to this mobile and not yet used, as the phone received it; null if none. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Drops the player's current session key, so the server refuses a session the client stored. */
    public synchronized void forgetSession(String fpid) {
        Account account = accounts.get(fpid);
        if (account != null && account.sessionKey != null) {
            sessions.remove(account.sessionKey);
            account.sessionKey = null;
        }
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
            try {
                answer(exchange, 200, "{\"status\":1,\"data\":" + passportCall(form) + "}");
            } catch (PassportError e) {
                answer(exchange, 200, "{\"status\":0,\"error\":" + e.code + "}");
            }
        }
    }

    /**
     * The data of a passport call. Codes: 101 a required field missing or malformed, 103 unknown method,
     * 2200 no mobile, 2202 wrong SMS code, 2203 no SMS code sent to that mobile, 2302 unknown session.
     */
    private JsonObject passportCall(Map<String, String> form) throws PassportError {
        String method = String.valueOf(form.get("method"));
        switch (method) {
            case "check_session": {
                String fpid = sessions.get(required(form, "session_key"));
                if (fpid == null) {
                    throw new PassportError(2302);
                }
                JsonObject data = new JsonObject();
                data.addProperty("fpid", fpid);
                data.addProperty("expire_in", 86400);
                return data;
            }
            case "quick_login":
                return loginData(account("guest:" + required(form, "guid"), null, null, null));
            case "social_login": {
                String socialType = required(form, "social_type");
                String platformId = required(form, "platform_id");
                required(form, "access_token");
                if (!platformId.startsWith(socialType + ":") || platformId.length() == socialType.length() + 1) {
                    throw new PassportError(101);
                }
                return loginData(account(platformId, form.get("fpid"), form.get("session_key"), form.get("nick_name")));
            }
            case "get_account_info": {
                Account account = accounts.get(required(form, "fpid"));
                if (account == null || !required(form, "session_key").equals(account.sessionKey)) {
                    throw new PassportError(2302);
                }
                JsonObject data = profile(account);
                if (account.mobile != null) {
                    data.addProperty("mobile", masked(account.mobile));
                }
                data.addProperty("id_card_age_gov", -1);
                return data;
            }
            case "sendCaptcha": {
                String mobile = form.get("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    throw new PassportError(2200);
                } else if (!mobile.matches("1\\d{10}")) {
                    throw new PassportError(101);
                }
                int length = form.containsKey("length") && form.get("length").matches("[1-9]") ? Integer.parseInt(form.get("length")) : 4;
                StringBuilder code = new StringBuilder();
                while (code.length() < length) {
                    code.append(random.nextInt(10));
                }
                smsCodes.put(mobile, code.toString());
                System.out.println("SMS to " + mobile + ": code " + code);
                return new JsonObject();
            }
            case "loginWithPhoneCode": {
                String mobile = form.get("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    throw new PassportError(2200);
                }
                String code = required(form, "code");
                if (!smsCodes.containsKey(mobile)) {
                    throw new PassportError(2203);
                } else if (!smsCodes.get(mobile).equals(code)) {
                    throw new PassportError(2202);
                }
                smsCodes.remove(mobile);
                return loginData(account("mobile:" + mobile, form.get("fpid"), form.get("session_key"), form.get("nick_name")));
            }
            default:
                throw new PassportError(103);
        }
    }

    private static String required(Map<String, String> form, String field) throws PassportError {
        String value = form.get(field);
        if (value == null || value.isEmpty()) {
            throw new PassportError(101);
        }
        return value;
    }

    /**
     * The account a login with this platform id reaches. Without fpid: its owner, or a new account bound
     * to it. With fpid (a bind, whose session key must be fpid's): its owner when another account holds
     * it, left as it is, else fpid's account, now bound to it.
     */
    private Account account(String platformId, String fpid, String sessionKey, String nickName) throws PassportError {
        String owner = platformOwners.get(platformId);
        Account account;
        if (fpid != null && !fpid.isEmpty()) {
            account = accounts.get(fpid);
            if (account == null || account.sessionKey == null || !account.sessionKey.equals(sessionKey)) {
                throw new PassportError(2302);
            } else if (owner != null && !owner.equals(fpid)) {
                return accounts.get(owner);
            }
        } else if (owner != null) {
            account = accounts.get(owner);
        } else {
            String newFpid;
            do {
                newFpid = String.valueOf(100000000 + random.nextInt(900000000));
            } while (accounts.containsKey(newFpid));
            account = new Account(newFpid);
            accounts.put(newFpid, account);
        }
        String platform = platformId.substring(0, platformId.indexOf(':'));
        account.platformIds.add(platformId);
        platformOwners.put(platformId, account.fpid);
        if (platform.equals("mobile")) {
            account.mobile = platformId.substring(platform.length() + 1);
        }
        if (nickName != null && !nickName.isEmpty()) {
            account.nickNames.put(platform, nickName);
        }
        return account;
    }

    /** A login's data: a new session key replaces the account's last one. */
    private JsonObject loginData(Account account) {
        if (account.sessionKey != null) {
            sessions.remove(account.sessionKey);
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        account.sessionKey = hex.toString();
        sessions.put(account.sessionKey, account.fpid);
        users.add(account.fpid);
        JsonObject data = profile(account);
        data.addProperty("session_key", account.sessionKey);
        data.addProperty("session_expire_in", 86400);
        data.addProperty("created_ts", account.createdTs);
        data.addProperty("bi_session_id", UUID.randomUUID().toString());
        data.addProperty("is_new", account.fresh);
        account.fresh = false;
        return data;
    }

    /** What both a login and get_account_info tell of the account. */
    private static JsonObject profile(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("fpid", account.fpid);
        if (account.email != null) {
            data.addProperty("email", account.email);
        }
        JsonArray platformIds = new JsonArray();
        JsonArray socialDetail = new JsonArray();
        for (String platformId : account.platformIds) {
            platformIds.add(platformId);
            String platform = platformId.substring(0, platformId.indexOf(':'));
            if (!platform.equals("guest")) {
                String nickName = account.nickNames.get(platform);
                JsonObject detail = new JsonObject();
                detail.addProperty("nick_name", nickName != null ? nickName : platform.equals("mobile") ? masked(account.mobile) : "");
                JsonObject entry = new JsonObject();
                entry.add(platform, detail);
                socialDetail.add(entry);
            }
        }
        data.add("platform_ids", platformIds);
        data.add("social_detail", socialDetail);
        data.addProperty("verify_idcard_status", account.verifyIdcardStatus);
        return data;
    }

    private static String masked(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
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
