// Stand-in for the game's server (not rebuilt here): a small HTTP server on loopback that answers
// the SDK's requests from what it was sent, keeping everything in memory. It checks what it can of
// each request (the game, the signature, the required fields) and refuses what fails.
// Run alone: java gameserver.GameServer <path to cgsdk_config.json>
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
    private static final String MOBILE = "1\\d{10}";
    private static final String EMAIL = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+";
    private static final String EMAIL_TAKEN = "该邮箱已被注册，请直接登录";
    /** How long a sent code and the token a checked code is exchanged for stay good. */
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final long TOKEN_TTL_MS = 30 * 60 * 1000L;
    /** A minor's play time a day; an adult's is not limited (told as a whole day). */
    private static final int MINOR_DAILY_MINUTES = 60;
    private static final int MINUTES_PER_DAY = 24 * 60;
    /** Days between a deletion request and the deletion, during which it can be revoked. */
    private static final int REMOVAL_DELAY_DAYS = 15;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The pages that the deletion wizard's WebView loads, under /pages/: name, title and text. */
    private static final Map<String, String[]> PAGES = Map.of(
            "account_deletion_conditions.html", new String[]{"账号注销条件",
                    "申请注销前，您的账号需同时满足以下条件：<br>1. 账号处于安全状态，近期无修改密码、更换绑定手机号等敏感操作；<br>2. 账号内无未完成的订单与未结清的款项；<br>3. 账号不存在任何纠纷，包括投诉举报或被投诉举报；<br>4. 账号已完成实名认证，且由实名认证本人申请。"},
            "account_deletion_agreement.html", new String[]{"账号注销协议",
                    "在您申请注销账号前，请仔细阅读本协议。提交申请后，账号将进入" + REMOVAL_DELAY_DAYS + "天犹豫期，犹豫期内您可以登录游戏撤销注销申请；犹豫期届满后，账号将被永久注销，且无法恢复。"},
            "account_deletion_agreement_full.html", new String[]{"账号注销协议（全文）",
                    "一、账号注销后，您将无法再登录、使用该账号，账号内的角色、道具、充值记录等全部数据将被删除且无法恢复。<br>二、账号注销不代表您在注销前的行为和相关责任得到豁免或减轻。<br>三、犹豫期为" + REMOVAL_DELAY_DAYS + "天，自提交申请之日起计算；犹豫期内登录游戏并按提示操作即可撤销注销申请。<br>四、如您在犹豫期届满前未撤销申请，也未出现不得注销的事由，账号将被永久注销。"});

    /** The products the game sells in China: id, name and price in yuan (the amount an order takes). */
    private static final Map<String, String[]> PRODUCTS = Map.of(
            "com.game.gem60", new String[]{"60钻石", "6.00"},
            "com.game.gem300", new String[]{"300钻石", "30.00"},
            "com.game.monthly", new String[]{"月卡", "30.00"});
    /** The key the payment server signs WeChat and Alipay orders with (made up; never sent). */
    private static final String PAYMENT_SECRET = "cn-payment-secret";
    /** What each payment error code tells the player. */
    private static final Map<Integer, String> PAYMENT_ERRORS = Map.of(
            101, "参数错误", 102, "签名错误", 103, "应用ID不匹配", 2304, "用户不存在", 3001, "商品不存在", 3002, "金额不符", 3100, "订单未支付");

    private static GameServer running;

    private final String gameId;
    private final String gameKey;
    private final String biAppKey;
    private final JsonObject sdkConfig;
    private final HttpServer server;
    private final Set<String> users = new HashSet<String>();
    private final List<JsonObject> pushRegistrations = new ArrayList<JsonObject>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final Map<String, String> miniProgramTokens = new HashMap<String, String>();
    /**
     * Passport accounts by fpid, the owner (fpid) of each bound platform id, of each live session key
     * (an account has one per device it logged in on).
     */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> platformOwners = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** The last code sent to each mobile or e-mail address, until it is used; the tokens of checked codes. */
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final Map<String, Code> tokens = new HashMap<String, Code>();
    /** The online report (behaviorData) of each fpid, or of "user:<user>" before a login. */
    private final Map<String, JsonObject> onlineReports = new HashMap<String, JsonObject>();
    private final SecureRandom random = new SecureRandom();
    /** Payment orders by order id, in the order they were made; whether a test let the next review purchase through. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();
    private int orderCount;
    private boolean acceptNextReviewOrder;

    /** A passport account. */
    private static final class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000L;
        final Set<String> platformIds = new LinkedHashSet<String>();
        final Map<String, String> nickNames = new HashMap<String, String>();
        String mobile;
        String email;
        String password;
        int verifyIdcardStatus;
        boolean fresh = true;
        /** The real-name verification: ID number, name, birth date (the age follows from it), PI. */
        String idCard;
        String idName;
        LocalDate birthDate;
        String pi;
        /** The minutes played on playDay, as the anti-addiction heartbeat reported them. */
        LocalDate playDay;
        int playedMinutes;
        /** When the account's deletion was asked for; null when none is pending. */
        LocalDateTime removalAppliedAt;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    /**
     * A code sent to a mobile or e-mail address, or the token a checked code was exchanged for: what it
     * proves (its target), for what (its type), for whom (the fpid it was checked for, if any), until when.
     */
    private static final class Code {
        final String value;
        final String target;
        final String type;
        final String fpid;
        final long expiresAt;

        Code(String value, String target, String type, String fpid, long ttlMs) {
            this.value = value;
            this.target = target;
            this.type = type;
            this.fpid = fpid;
            this.expiresAt = System.currentTimeMillis() + ttlMs;
        }
    }

    /** A passport call refused with this error code, or with code 8 and a message the client shows. */
    private static final class PassportError extends Exception {
        final int code;
        final JsonObject data;

        PassportError(int code) {
            super("passport error " + code);
            this.code = code;
            this.data = null;
        }

        PassportError(String message) {
            super(message);
            this.code = 8;
            this.data = new JsonObject();
            this.data.addProperty("msg", message);
        }
    }

    private GameServer(JsonObject sdkConfig) throws IOException {
        gameId = sdkConfig.get("game_id").getAsString();
        gameKey = sdkConfig.get("game_key").getAsString();
        biAppKey = sdkConfig.getAsJsonObject("bi").get("app_key").getAsString();
        this.sdkConfig = sdkConfig;
        int port = URI.create(sdkConfig.getAsJsonObject("bi").get("endpoint").getAsString()).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, 404, "{\"status\":0,\"error\":\"not found\"}"));
        server.createContext("/caffeine/register", this::pushRegister);
        server.createContext("/bi/log", this::eventLog);
        server.createContext("/passport/", this::passport);
        server.createContext("/wechat/miniprogram/token", this::miniProgramToken);
        server.createContext("/pages/", this::page);
        server.createContext("/payment/", this::payment);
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
        Code code = codes.get(mobile);
        return code != null ? code.value : null;
    }

    /** The last code mailed to this address and not yet used, as the mailbox received it; null if none. */
    public synchronized String mailCode(String email) {
        return smsCode(email);
    }

    /** Drops the player's session keys, so the server refuses a session the client stored. */
    public synchronized void forgetSession(String fpid) {
        sessions.values().removeIf(fpid::equals);
    }

    /** The last online report (behaviorData) kept for this fpid: session_id, beats, times, what it told; null if none. */
    public synchronized JsonObject onlineReport(String fpid) {
        JsonObject report = onlineReports.get(fpid);
        return report != null ? report.deepCopy() : null;
    }

    /** Days pass for the account's pending deletion, as if it had been asked for that long ago. */
    public synchronized void removalDaysPass(String fpid, int days) {
        Account account = accounts.get(fpid);
        account.removalAppliedAt = account.removalAppliedAt.minusDays(days);
    }

    /** The minutes of play that onlineTime reports have counted for the account today. */
    public synchronized int playedMinutes(String fpid) {
        return accounts.get(fpid).playedMinutes;
    }

    /** Lets the next review-mode purchase (fake_pay) through: its order is paid and answered "ok". */
    public synchronized void acceptNextReviewOrder() {
        acceptNextReviewOrder = true;
    }

    /**
     * Copies of the payment orders: order_id, product_id, amount, channel, fpid, through_cargo, appservid, status,
     * bi_data; a media order (channel cnmedia) also its channel_id and cg_request_id.
     */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> copies = new ArrayList<JsonObject>();
        for (JsonObject order : orders.values()) {
            copies.add(order.deepCopy());
        }
        return copies;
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
                    + "&pid=2088" + gameId + "&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=" + UUID.randomUUID() + "&auth_type=AUTHACCOUNT&sign_type=RSA2";
            // Alipay's RSA2 sign is the Base64 of SHA256withRSA under the merchant's private key;
            // this stub signs with the MD5 of the order and the game key instead.
            answer(exchange, 200, "{\"status\":1,\"data\":{\"url\":\"" + order + "&sign=" + md5(order + gameKey) + "\"}}");
        } else {
            try {
                answer(exchange, 200, "{\"status\":1,\"data\":" + passportCall(form) + "}");
            } catch (PassportError e) {
                answer(exchange, 200, "{\"status\":0,\"error\":" + e.code + (e.data != null ? ",\"data\":" + e.data : "") + "}");
            }
        }
    }

    /**
     * The data of a passport call. Codes: 101 a required field missing or malformed, 102 wrong game key,
     * 103 unknown method, 1111 wrong e-mail or password, 1112 password shorter than 6, 2200 no mobile,
     * 2201 mobile already registered (sending a register or link code), 2202 wrong code, 2203 no live code
     * sent to that mobile or address, 2204 the account already has a mobile, 2205 mobile not registered
     * (sending a reset code), 2300 passwords differ, 2302 unknown session or token (a media login's channel
     * token not md5(platUid:media_channel_secret), or no secret configured), 2304 no such account,
     * 2409 name or ID not the account's verified ones, 2501 a minor's play time for today is used up,
     * 2502 the heartbeat's ID is not the account's, 2504 the account has no verified ID, 2701 mobile
     * already registered (registering or linking it), 8 a refusal whose message the client shows (an
     * e-mail already taken, a malformed ID number, an account verified with another ID).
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
                String nickName = form.get("nick_name");
                if (socialType.equals("douyin")) {
                    // The auth code is exchanged, as Douyin's server would, for the Douyin user who
                    // authorized it ("<client key>-<user>-<nonce>") and that user's name.
                    String code = platformId.substring(socialType.length() + 1);
                    if (code.indexOf('-') < 0 || code.lastIndexOf('-') <= code.indexOf('-')) {
                        throw new PassportError(101);
                    }
                    nickName = code.substring(code.indexOf('-') + 1, code.lastIndexOf('-'));
                    platformId = "douyin:" + md5(nickName).substring(0, 16);
                }
                return loginData(account(platformId, form.get("fpid"), form.get("session_key"), nickName));
            }
            case "media_login": {
                // The advertising channel's login: its token proves the channel's user (platUid), as the
                // channel's server would check it with the secret it shares with the game.
                String platUid = required(form, "platUid");
                String platToken = required(form, "platToken");
                String channelId = required(form, "channelId");
                String displayName = form.getOrDefault("displayName", "");
                String secret = setting(null, "media_channel_secret");
                if (!channelId.matches("\\d+")) {
                    throw new PassportError(101);
                } else if (secret == null || !platToken.equals(md5(platUid + ":" + secret))) {
                    throw new PassportError(2302);
                }
                JsonObject data = loginData(account("cnmedia:" + channelId + ":" + platUid, null, null, displayName));
                // The media client reads is_new as an int, and the channel user's id and name from extra_data (a JSON string).
                data.addProperty("is_new", data.get("is_new").getAsBoolean() ? 1 : 0);
                JsonObject player = new JsonObject();
                player.addProperty("id", platUid);
                player.addProperty("name", displayName);
                data.addProperty("extra_data", player.toString());
                return data;
            }
            case "get_account_info":
                return accountInfo(session(form));
            case "sendCaptcha":
                sendCode(mobile(form), "captcha", form, 4);
                return new JsonObject();
            case "sendVerifyCode":
                sendCode(mobileOf(session(form)), "session", form, 4);
                return new JsonObject();
            case "sendSms":
            case "sendEmail": {
                boolean mail = method.equals("sendEmail");
                String target = mail ? email(form) : mobile(form);
                String type = required(form, "type");
                required(form, "deviceId");
                boolean taken = mail ? accountByEmail(target) != null : platformOwners.containsKey("mobile:" + target);
                if (!type.matches(mail ? "4" : "[1-4]")) {
                    throw new PassportError(101);
                } else if (mail && taken) {
                    throw new PassportError(EMAIL_TAKEN);
                } else if (!mail && taken && (type.equals("1") || type.equals("3"))) {
                    throw new PassportError(2201);
                } else if (!mail && !taken && type.equals("2")) {
                    throw new PassportError(2205);
                }
                sendCode(target, type, form, 6);
                return new JsonObject();
            }
            case "captchaValidation": {
                String target = form.get("mobile");
                if (target == null || target.isEmpty()) {
                    throw new PassportError(2200);
                }
                String type = required(form, "type");
                if (!type.matches("[1-4]")) {
                    throw new PassportError(101);
                }
                checkCode(target, type, required(form, "code"));
                Code token = new Code(randomHex(16), target, type, form.get("fpid"), TOKEN_TTL_MS);
                tokens.put(token.value, token);
                JsonObject data = new JsonObject();
                data.addProperty("token", token.value);
                return data;
            }
            case "loginWithPhoneCode": {
                String mobile = form.get("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    throw new PassportError(2200);
                }
                checkCode(mobile, "captcha", required(form, "code"));
                return loginData(account("mobile:" + mobile, form.get("fpid"), form.get("session_key"), form.get("nick_name")));
            }
            case "registerWithSms": {
                String password = password(form, "password");
                Account bindTo = bindTarget(form);
                if (bindTo != null && bindTo.mobile != null) {
                    throw new PassportError(2204);
                }
                String mobile = token(form, "1").target;
                if (platformOwners.containsKey("mobile:" + mobile)) {
                    throw new PassportError(2701);
                }
                Account account = bindTo != null ? bindTo : newAccount();
                bind(account, "mobile:" + mobile, null);
                account.password = password;
                return loginData(account);
            }
            case "resetPasswordConfirm": {
                String password = password(form, "password");
                if (!password.equals(form.get("confirm_password"))) {
                    throw new PassportError(2300);
                }
                Account account = accounts.get(platformOwners.get("mobile:" + token(form, "2").target));
                if (account == null) {
                    throw new PassportError(2304);
                }
                account.password = password;
                return fpidData(account);
            }
            case "linkMobile": {
                Account account = accounts.get(required(form, "fpid"));
                if (!"3".equals(form.get("type"))) {
                    throw new PassportError(101);
                } else if (account == null) {
                    throw new PassportError(2304);
                } else if (account.mobile != null) {
                    throw new PassportError(2204);
                }
                // The token proves the mobile; the fpid it was checked for is the caller's proof of the account.
                Code token = token(form, "3");
                if (!account.fpid.equals(token.fpid)) {
                    throw new PassportError(2302);
                } else if (platformOwners.containsKey("mobile:" + token.target)) {
                    throw new PassportError(2701);
                }
                bind(account, "mobile:" + token.target, null);
                return accountInfo(account);
            }
            case "emailValidation":
                if (accountByEmail(email(form)) != null) {
                    throw new PassportError(EMAIL_TAKEN);
                }
                return new JsonObject();
            case "signup": {
                // An e-mail registration, or with fpid the bind of an e-mail to that (signed-in) account.
                String email = email(form);
                String password = password(form, "password");
                String verifyType = required(form, "email_register_verify_type");
                Account bindTo = bindTarget(form);
                if (accountByEmail(email) != null) {
                    throw new PassportError(EMAIL_TAKEN);
                } else if (bindTo != null && bindTo.email != null) {
                    throw new PassportError("该账号已绑定邮箱");
                } else if (!verifyType.matches("[012]")) {
                    throw new PassportError(101);
                }
                // 1: a code checked on the player's mobile; 2: a code checked on this address; 0: none.
                if (!verifyType.equals("0")) {
                    String verified = token(form, "4").target;
                    if (verifyType.equals("1") ? !verified.matches(MOBILE) : !verified.equalsIgnoreCase(email)) {
                        throw new PassportError(2302);
                    }
                }
                Account account = bindTo != null ? bindTo : newAccount();
                account.email = email;
                account.password = password;
                return loginData(account);
            }
            case "login": {
                String email = email(form);
                String password = required(form, "password");
                Account account = accountByEmail(email);
                Code reset = liveCode(email);
                if (account != null && reset != null && reset.type.equals("reset") && reset.value.equals(password)) {
                    // The password mailed by reset_password becomes the account's password.
                    codes.remove(email);
                    account.password = password;
                }
                if (account == null || !password.equals(account.password)) {
                    throw new PassportError(1111);
                }
                return loginData(account);
            }
            case "reset_password": {
                String email = email(form);
                Account account = accountByEmail(email);
                if (account == null) {
                    throw new PassportError(2304);
                }
                sendCode(email, "reset", form, 8);
                return fpidData(account);
            }
            case "change_password": {
                if (!gameKey.equals(form.get("game_key"))) {
                    throw new PassportError(102);
                }
                Account account = accounts.get(required(form, "fpid"));
                String oldPassword = required(form, "old_password");
                String newPassword = password(form, "new_password");
                if (account == null) {
                    throw new PassportError(2304);
                } else if (!oldPassword.equals(account.password)) {
                    throw new PassportError(1111);
                }
                account.password = newPassword;
                return fpidData(account);
            }
            case "destroySession": {
                // Signs out every other device: all the account's session keys but this one.
                Account account = session(form);
                checkCode(mobileOf(account), "session", required(form, "code"));
                String current = form.get("session_key");
                sessions.entrySet().removeIf(entry -> entry.getValue().equals(account.fpid) && !entry.getKey().equals(current));
                return fpidData(account);
            }
            case "idCardVerified": {
                Account account = session(form);
                String name = required(form, "name").trim();
                String idCard = required(form, "id_card").toUpperCase();
                LocalDate birthDate = birthDate(idCard);
                if (birthDate == null) {
                    // The check ran and the ID does not hold a real birth date: code 0, refused.
                    JsonObject refused = new JsonObject();
                    refused.addProperty("code", 0);
                    refused.addProperty("msg", "实名认证失败，身份信息不匹配");
                    return refused;
                }
                if (account.idCard != null && !(account.idCard.equals(idCard) && account.idName.equals(name))) {
                    throw new PassportError("该账号已使用其他身份信息完成实名认证");
                }
                account.idCard = idCard;
                account.idName = name;
                account.birthDate = birthDate;
                account.pi = md5(idCard + ":" + name);
                account.verifyIdcardStatus = 1;
                // code 1: verified (2 would be: submitted, not yet checked); msg and pi as the window reads them.
                JsonObject data = new JsonObject();
                data.addProperty("code", 1);
                data.addProperty("msg", "实名认证成功");
                data.addProperty("pi", account.pi);
                data.addProperty("verify_idcard_status", account.verifyIdcardStatus);
                data.addProperty("id_card_age_gov", age(account));
                return data;
            }
            case "onlineTime": {
                Account account = session(form);
                String minutes = required(form, "interval_time");
                String idCard = form.get("id_card");
                String clientTime = form.get("current_time");
                if (!minutes.matches("\\d{1,4}") || (clientTime != null && !clientTime.matches("\\d{1,12}"))) {
                    throw new PassportError(101);
                } else if (account.idCard == null) {
                    throw new PassportError(2504);
                } else if (idCard != null && !idCard.isEmpty() && !idCard.equalsIgnoreCase(account.idCard) && !idCard.equals(maskedId(account.idCard))) {
                    throw new PassportError(2502);
                }
                // The day played: the client's clock when it sends one (restriction test mode), else today.
                LocalDate day = clientTime != null ? Instant.ofEpochSecond(Long.parseLong(clientTime)).atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.now();
                if (!day.equals(account.playDay)) {
                    account.playDay = day;
                    account.playedMinutes = 0;
                }
                account.playedMinutes += Integer.parseInt(minutes);
                int surplus = age(account) >= 18 ? MINUTES_PER_DAY : Math.max(0, MINOR_DAILY_MINUTES - account.playedMinutes);
                if (surplus == 0) {
                    throw new PassportError(2501);
                }
                JsonObject data = new JsonObject();
                data.addProperty("is_holiday", day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : 0);
                data.addProperty("surplus_time", surplus);
                return data;
            }
            case "behaviorData": {
                required(form, "l");
                String isLogin = required(form, "is_login");
                String verifyStatus = required(form, "verify_idcard_status");
                if (!isLogin.matches("[01]") || !verifyStatus.matches("\\d{1,2}")) {
                    throw new PassportError(101);
                }
                String fpid = form.get("fpid");
                String reporter = fpid != null && !fpid.isEmpty() ? session(fpid, form.get("session_key")).fpid : "user:" + required(form, "user");
                // A login, or a session id this reporter was not given, starts a new online session.
                JsonObject report = onlineReports.get(reporter);
                if (report == null || isLogin.equals("1") || !report.get("session_id").getAsString().equals(form.get("session_id"))) {
                    report = new JsonObject();
                    report.addProperty("session_id", randomHex(16));
                    report.addProperty("beats", 0);
                    report.addProperty("started_ts", System.currentTimeMillis() / 1000L);
                    onlineReports.put(reporter, report);
                }
                report.addProperty("beats", report.get("beats").getAsInt() + 1);
                report.addProperty("last_ts", System.currentTimeMillis() / 1000L);
                report.addProperty("verify_idcard_status", Integer.parseInt(verifyStatus));
                report.addProperty("user", form.get("user"));
                report.addProperty("l", form.get("l"));
                JsonObject data = new JsonObject();
                data.addProperty("session_id", report.get("session_id").getAsString());
                return data;
            }
            case "remove_account":
            case "revoke_remove_account": {
                Account account = session(form);
                if (method.equals("remove_account")) {
                    String name = required(form, "name").trim();
                    String idNumber = required(form, "id_number");
                    String mobile = form.get("mobile");
                    if (mobile != null && !mobile.isEmpty() && !mobile.matches(MOBILE)) {
                        throw new PassportError(101);
                    } else if (account.idCard == null || !account.idCard.equalsIgnoreCase(idNumber) || !account.idName.equals(name)) {
                        throw new PassportError(2409);
                    } else if (account.removalAppliedAt == null) {
                        account.removalAppliedAt = LocalDateTime.now().withNano(0);
                    }
                } else {
                    account.removalAppliedAt = null;
                }
                JsonObject data = new JsonObject();
                data.add("remove_user", removal(account));
                return data;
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

    /** A new password: 1112 when shorter than 6. */
    private static String password(Map<String, String> form, String field) throws PassportError {
        String password = required(form, field);
        if (password.length() < 6) {
            throw new PassportError(1112);
        }
        return password;
    }

    /** The form's mobile: 2200 when missing, 101 when not a mainland mobile number. */
    private static String mobile(Map<String, String> form) throws PassportError {
        String mobile = form.get("mobile");
        if (mobile == null || mobile.isEmpty()) {
            throw new PassportError(2200);
        } else if (!mobile.matches(MOBILE)) {
            throw new PassportError(101);
        }
        return mobile;
    }

    private static String email(Map<String, String> form) throws PassportError {
        String email = required(form, "email");
        if (!email.matches(EMAIL)) {
            throw new PassportError(101);
        }
        return email;
    }

    /** The account's bound mobile, where its codes go: 2200 when it has none. */
    private static String mobileOf(Account account) throws PassportError {
        if (account.mobile == null) {
            throw new PassportError(2200);
        }
        return account.mobile;
    }

    private Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a signed-in call: fpid's, whose live session keys include session_key (else 2302). */
    private Account session(Map<String, String> form) throws PassportError {
        return session(required(form, "fpid"), required(form, "session_key"));
    }

    private Account session(String fpid, String sessionKey) throws PassportError {
        if (fpid == null || !fpid.equals(sessions.get(sessionKey))) {
            throw new PassportError(2302);
        }
        return accounts.get(fpid);
    }

    /** For a call that binds to the signed-in account when it carries fpid: that account; else null. */
    private Account bindTarget(Map<String, String> form) throws PassportError {
        String fpid = form.get("fpid");
        return fpid == null || fpid.isEmpty() ? null : session(fpid, form.get("session_key"));
    }

    /** Makes up a code ("length" digits, or fallback) for target and type, and sends it by SMS or mail. */
    private void sendCode(String target, String type, Map<String, String> form, int fallback) {
        String length = form.get("length");
        int digits = length != null && length.matches("[1-9]") ? Integer.parseInt(length) : fallback;
        StringBuilder code = new StringBuilder();
        while (code.length() < digits) {
            code.append(random.nextInt(10));
        }
        codes.put(target, new Code(code.toString(), target, type, null, CODE_TTL_MS));
        System.out.println((target.contains("@") ? "Mail to " : "SMS to ") + target + ": code " + code);
    }

    /** The code last sent to target while it is good; an expired one is dropped. */
    private Code liveCode(String target) {
        Code code = codes.get(target);
        if (code != null && code.expiresAt < System.currentTimeMillis()) {
            codes.remove(target);
            return null;
        }
        return code;
    }

    /** Uses up the code sent to target for type: 2203 when none is live, 2202 when it is another. */
    private void checkCode(String target, String type, String value) throws PassportError {
        Code code = liveCode(target);
        if (code == null) {
            throw new PassportError(2203);
        } else if (!code.type.equals(type) || !code.value.equals(value)) {
            throw new PassportError(2202);
        }
        codes.remove(target);
    }

    /** Uses up the form's token, which a code checked for type was exchanged for: 2302 when none such is live. */
    private Code token(Map<String, String> form, String type) throws PassportError {
        Code token = tokens.get(required(form, "token"));
        if (token == null || token.expiresAt < System.currentTimeMillis() || !token.type.equals(type)) {
            throw new PassportError(2302);
        }
        tokens.remove(token.value);
        return token;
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
            account = session(fpid, sessionKey);
            if (owner != null && !owner.equals(fpid)) {
                return accounts.get(owner);
            }
        } else if (owner != null) {
            account = accounts.get(owner);
        } else {
            account = newAccount();
        }
        bind(account, platformId, nickName);
        return account;
    }

    private Account newAccount() {
        String fpid;
        do {
            fpid = String.valueOf(100000000 + random.nextInt(900000000));
        } while (accounts.containsKey(fpid));
        Account account = new Account(fpid);
        accounts.put(fpid, account);
        return account;
    }

    private void bind(Account account, String platformId, String nickName) {
        String platform = platformId.substring(0, platformId.indexOf(':'));
        account.platformIds.add(platformId);
        platformOwners.put(platformId, account.fpid);
        if (platform.equals("mobile")) {
            account.mobile = platformId.substring(platform.length() + 1);
        }
        if (nickName != null && !nickName.isEmpty()) {
            account.nickNames.put(platform, nickName);
        }
    }

    /** A login's data: a new session key, beside the account's others (one per device). */
    private JsonObject loginData(Account account) {
        String sessionKey = randomHex(16);
        sessions.put(sessionKey, account.fpid);
        users.add(account.fpid);
        JsonObject data = profile(account);
        data.addProperty("session_key", sessionKey);
        data.addProperty("session_expire_in", 86400);
        data.addProperty("created_ts", account.createdTs);
        data.addProperty("bi_session_id", UUID.randomUUID().toString());
        data.addProperty("is_new", account.fresh);
        account.fresh = false;
        return data;
    }

    private String randomHex(int bytes) {
        byte[] key = new byte[bytes];
        random.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static JsonObject fpidData(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("fpid", account.fpid);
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
            // The guest's device id is how it logs in, not a platform bound to the account.
            String platform = platformId.substring(0, platformId.indexOf(':'));
            if (!platform.equals("guest")) {
                platformIds.add(platformId);
                String nickName = account.nickNames.get(platform);
                JsonObject detail = new JsonObject();
                detail.addProperty("nick_name", nickName != null ? nickName : platform.equals("mobile") ? masked(account.mobile) : "");
                if (platform.equals("mobile")) {
                    detail.addProperty("social_id", masked(account.mobile));
                }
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

    /** get_account_info: the profile with the masked mobile, the real-name verification and the deletion record. */
    private static JsonObject accountInfo(Account account) {
        JsonObject data = profile(account);
        if (account.mobile != null) {
            data.addProperty("mobile", masked(account.mobile));
        }
        data.addProperty("id_card_age_gov", age(account));
        if (account.idCard != null) {
            data.addProperty("id_card", maskedId(account.idCard));
            data.addProperty("pi", account.pi);
        }
        data.add("remove_user", removal(account));
        return data;
    }

    /** The birth date an 18-character ID holds, or null when it holds no real past date. */
    private static LocalDate birthDate(String idCard) throws PassportError {
        // The last character of an 18-character ID is a GB 11643 check character (ISO 7064 MOD
        // 11-2); this stub checks only the pattern and the birth date, so a wrong check character
        // still passes.
        if (!idCard.matches("\\d{17}[\\dX]")) {
            throw new PassportError("身份证号码格式不正确，请重新输入");
        }
        try {
            LocalDate birthDate = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birthDate.isAfter(LocalDate.now()) ? null : birthDate;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The verified age in whole years today; -1 before a verification. */
    private static int age(Account account) {
        return account.birthDate == null ? -1 : Period.between(account.birthDate, LocalDate.now()).getYears();
    }

    /** The deletion record: code and code_general 0 none, 1 pending (with its times, days), 2 carried out. */
    private static JsonObject removal(Account account) {
        JsonObject record = new JsonObject();
        if (account.removalAppliedAt == null) {
            record.addProperty("code", 0);
            record.addProperty("code_general", 0);
            return record;
        }
        LocalDateTime deleteAt = account.removalAppliedAt.plusDays(REMOVAL_DELAY_DAYS);
        long secondsLeft = Math.max(0, Duration.between(LocalDateTime.now(), deleteAt).getSeconds());
        int status = secondsLeft > 0 ? 1 : 2;
        record.addProperty("code", status);
        record.addProperty("code_general", status);
        record.addProperty("delay_time", REMOVAL_DELAY_DAYS);
        record.addProperty("surplus_time", (secondsLeft + 86399) / 86400);
        record.addProperty("application_time", account.removalAppliedAt.format(TIME));
        record.addProperty("delete_time", deleteAt.format(TIME));
        return record;
    }

    private static String masked(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }

    private static String maskedId(String idCard) {
        return idCard.substring(0, 4) + "**********" + idCard.substring(14);
    }

    /** The deletion wizard's pages (GET /pages/<name>), as plain HTML. */
    private void page(HttpExchange exchange) throws IOException {
        String[] page = PAGES.get(exchange.getRequestURI().getPath().substring("/pages/".length()));
        if (page == null) {
            answer(exchange, 404, "not found");
        } else {
            answer(exchange, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                    + page[0] + "</title></head><body><h3>" + page[0] + "</h3><p>" + page[1] + "</p></body></html>");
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

    /**
     * Payment calls, POST /payment/<call>/: the WeChat Pay and Alipay orders (wechat_sign_data,
     * alipay_sign_data: signed forms), the review mode's purchase (fake_pay: sent unsigned) and the media
     * channel's pre-order (generate_channel_order: signed). Each makes an unpaid order; the reply is
     * {"status":"ok","order_id","data","extra_data":{"amount"}}, a refusal {"status":"error","data":{"code","message"}};
     * the media pre-order's {"status":1,"order_id","extra_data":"<JSON string>"}, a refusal {"status":0,"msg"}.
     */
    private synchronized void payment(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/payment/".length()).replaceAll("/$", "");
        if (!call.matches("wechat_sign_data|alipay_sign_data|fake_pay|generate_channel_order")) {
            answer(exchange, 404, "{\"status\":\"error\",\"error\":\"not found\"}");
            return;
        }
        Map<String, String> form = call.equals("fake_pay") ? form(exchange) : signedForm(exchange);
        String channel = call.equals("fake_pay") ? "review" : call.equals("generate_channel_order") ? "cnmedia" : call.substring(0, call.indexOf('_'));
        JsonObject reply;
        try {
            reply = paymentCall(channel, form);
        } catch (PassportError e) {
            if (channel.equals("cnmedia")) {
                reply = new JsonObject();
                reply.addProperty("status", 0);
                reply.addProperty("msg", PAYMENT_ERRORS.get(e.code));
            } else {
                reply = paymentReply("error", null, paymentError(e.code));
            }
        }
        answer(exchange, 200, reply.toString());
    }

    /**
     * The reply to a payment call of this channel (wechat, alipay, review, cnmedia). Codes: 101 a required
     * field missing or malformed, 102 a bad signature, 103 appid not the channel's payment app id (when the
     * config names one), 2304 unknown user, 3001 unknown product, 3002 a media pre-order's amount (in fen)
     * not the product's, 3100 a review order not let through.
     */
    private JsonObject paymentCall(String channel, Map<String, String> form) throws PassportError {
        if (form == null) {
            throw new PassportError(102);
        }
        String appId = required(form, "appid");
        String uid = required(form, "uid");
        String[] product = PRODUCTS.get(required(form, "product_id"));
        JsonObject biData = null;
        if (!channel.equals("review")) {
            try {
                biData = JsonParser.parseString(required(form, "bi_data")).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new PassportError(101);
            }
            if (!channel.equals("cnmedia") && !required(form, "verify_status").matches("\\d{1,2}")) {
                throw new PassportError(101);
            }
        }
        // A media pre-order: the amount in fen, the channel's (numeric) id and the client's request id.
        String amount = null;
        if (channel.equals("cnmedia")) {
            amount = required(form, "amount");
            required(form, "cg_request_id");
            if (!required(form, "channel_id").matches("\\d+")) {
                throw new PassportError(101);
            }
        }
        String paymentAppId = setting(appId, "payment", channel.equals("review") ? "wechat" : channel, "payment_app_id");
        if (!paymentAppId.equals(appId)) {
            throw new PassportError(103);
        } else if (!users.contains(uid)) {
            throw new PassportError(2304);
        } else if (product == null) {
            throw new PassportError(3001);
        } else if (amount != null && !amount.equals(String.valueOf(Math.round(Double.parseDouble(product[1]) * 100)))) {
            throw new PassportError(3002);
        }
        JsonObject order = newOrder(channel, form, product, biData);
        switch (channel) {
            case "cnmedia": {
                order.addProperty("channel_id", form.get("channel_id"));
                order.addProperty("cg_request_id", form.get("cg_request_id"));
                JsonObject extraData = new JsonObject();
                extraData.addProperty("channel_id", form.get("channel_id"));
                JsonObject reply = new JsonObject();
                reply.addProperty("status", 1);
                reply.addProperty("order_id", order.get("order_id").getAsString());
                reply.addProperty("extra_data", extraData.toString());
                return reply;
            }
            case "wechat":
                return paymentReply("ok", order, wechatPayReq());
            case "alipay":
                return paymentReply("ok", order, new JsonPrimitive(alipayOrder(order)));
            default:
                if (!acceptNextReviewOrder) {
                    return paymentReply("unpaid", order, paymentError(3100));
                }
                acceptNextReviewOrder = false;
                order.addProperty("status", "paid");
                return paymentReply("ok", order, null);
        }
    }

    /** Makes and keeps an unpaid order of the product for the form's user, with the bi_data it came with. */
    private JsonObject newOrder(String channel, Map<String, String> form, String[] product, JsonObject biData) {
        JsonObject order = new JsonObject();
        order.addProperty("order_id", "CN" + System.currentTimeMillis() / 1000L + String.format("%04d", ++orderCount));
        order.addProperty("product_id", form.get("product_id"));
        order.addProperty("product_name", product[0]);
        order.addProperty("amount", product[1]);
        order.addProperty("channel", channel);
        order.addProperty("fpid", form.get("uid"));
        order.addProperty("through_cargo", form.get("through_cargo"));
        order.addProperty("appservid", form.get("appservid"));
        order.addProperty("status", "unpaid");
        order.add("bi_data", biData);
        orders.put(order.get("order_id").getAsString(), order);
        return order;
    }

    /** A payment reply: its status, the order's id and amount (extra_data) when there is one, and data. */
    private static JsonObject paymentReply(String status, JsonObject order, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        if (order != null) {
            reply.addProperty("order_id", order.get("order_id").getAsString());
            JsonObject extraData = new JsonObject();
            extraData.addProperty("amount", order.get("amount").getAsString());
            reply.add("extra_data", extraData);
        }
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    /** The data of a refused payment call: the code (as a string, as the client parses it) and its message. */
    private static JsonObject paymentError(int code) {
        JsonObject data = new JsonObject();
        data.addProperty("code", String.valueOf(code));
        data.addProperty("message", PAYMENT_ERRORS.get(code));
        return data;
    }

    /**
     * What WeChat's unified order hands back for an app payment, the fields of the client's PayReq: the
     * game's WeChat app id, the merchant, a prepay id, signed as WeChat Pay signs (MD5 over the sorted
     * fields and the key, upper case).
     */
    private JsonObject wechatPayReq() {
        TreeMap<String, String> fields = new TreeMap<String, String>();
        fields.put("appid", setting(setting("wx" + gameId, "social", "wechat", "app_id"), "payment", "wechat", "app_id"));
        fields.put("partnerid", "1900" + gameId);
        fields.put("prepayid", "wx" + randomHex(16));
        fields.put("noncestr", randomHex(16));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        fields.put("package", "Sign=WXPay");
        fields.put("sign", md5(joined(fields, false) + "&key=" + PAYMENT_SECRET).toUpperCase());
        JsonObject data = new JsonObject();
        fields.forEach(data::addProperty);
        return data;
    }

    /** The order string that Alipay's app pay takes (PayTask.payV2): sorted fields, values URL-encoded, then the sign. */
    private String alipayOrder(JsonObject order) {
        JsonObject bizContent = new JsonObject();
        bizContent.addProperty("out_trade_no", order.get("order_id").getAsString());
        bizContent.addProperty("total_amount", order.get("amount").getAsString());
        bizContent.addProperty("subject", order.get("product_name").getAsString());
        bizContent.addProperty("product_code", "QUICK_MSECURITY_PAY");
        bizContent.addProperty("timeout_express", "30m");
        TreeMap<String, String> fields = new TreeMap<String, String>();
        fields.put("app_id", setting("2021" + gameId, "payment", "alipay", "app_id"));
        fields.put("biz_content", bizContent.toString());
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", LocalDateTime.now().format(TIME));
        fields.put("version", "1.0");
        // With sign_type RSA2, Alipay expects the Base64 of SHA256withRSA under the merchant's
        // private key; this stub signs the same unencoded, sorted fields with HMAC-SHA256 under
        // PAYMENT_SECRET instead.
        return joined(fields, true) + "&sign=" + URLEncoder.encode(hmac(PAYMENT_SECRET, joined(fields, false)), StandardCharsets.UTF_8);
    }

    /** The SDK config's value at this path (sections, then the key), or fallback when it has none. */
    private String setting(String fallback, String... path) {
        JsonElement value = sdkConfig;
        for (String name : path) {
            value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null;
        }
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /** The form parameters when the Authorization header signs them with the game key, else null. */
    private Map<String, String> signedForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String expected = "FP " + gameId + ":" + hmac(gameKey, joined(form, false));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? form : null;
    }

    /** The form parameters of the request's body, sorted by name. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The fields as name=value joined with "&", in the map's order; the values URL-encoded when encoded. */
    private static String joined(Map<String, String> fields, boolean encoded) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                    .append(encoded ? URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8) : entry.getValue());
        }
        return text.toString();
    }

    /** Base64 of the HMAC-SHA256 of text, keyed with key. */
    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8"
                : body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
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
