/*
 * Stands in for the lighting cloud that the app's RestAPI and RadarAPI reach: the account service
 * (sign-up, sign-in and sessions, email and phone validation, push token), the server that gives
 * each new account its first location, keeps each account's locations and passes their changes
 * between the app's installs, the product and firmware catalogue, the rating service and the
 * radar (tracked events and uploaded logs).
 * A plain HTTP server on 127.0.0.1 and a free port; everything is kept in memory, built from what
 * the app sends. Mails, SMS and push notifications are not delivered: they go to the account's
 * outbox (getOutbox) and to standard output. The app reaches it when the system properties
 * alvafen.server.url and alvafen.radar.url hold getUrl(). The app itself never starts it.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {

    /** Capabilities of a plain user account, in the server's UPPER_UNDERSCORE spelling. */
    private static final String[] USER_CAPABILITIES = {
            "DEVICE_CREATE", "DEVICE_CREATE_REMOTE", "DEVICE_EDITING", "DEVICE_EDITING_REMOTE",
            "DEVICE_SCHEDULING", "DEVICE_SCHEDULING_REMOTE", "DEVICE_COUNTDOWN", "DEVICE_COUNTDOWN_REMOTE",
            "DEVICE_UPGRADING", "DEVICE_UPGRADING_REMOTE", "DEVICE_CONTROL", "DEVICE_CONTROL_REMOTE",
            "GROUP_CREATE", "GROUP_CREATE_REMOTE", "GROUP_EDITING", "GROUP_EDITING_REMOTE",
            "GROUP_SCHEDULING", "GROUP_SCHEDULING_REMOTE", "GROUP_COUNTDOWN", "GROUP_COUNTDOWN_REMOTE",
            "GROUP_CONTROL", "GROUP_CONTROL_REMOTE",
            "SCENE_CREATE", "SCENE_CREATE_REMOTE", "SCENE_EDITING", "SCENE_EDITING_REMOTE",
            "SCENE_SCHEDULING", "SCENE_SCHEDULING_REMOTE", "SCENE_COUNTDOWN", "SCENE_COUNTDOWN_REMOTE",
            "SCENE_CONTROL", "SCENE_CONTROL_REMOTE", "SCENE_TRANSITION", "SCENE_TRANSITION_REMOTE",
            "CONTROLLER_CREATE", "CONTROLLER_CREATE_REMOTE", "CONTROLLER_EDITING", "CONTROLLER_EDITING_REMOTE",
            "CONTROLLER_UPGRADING", "CONTROLLER_UPGRADING_REMOTE", "SCHEDULE_REPAIR", "SCHEDULE_REPAIR_REMOTE",
            "FAVORITES", "GROUP_LIMIT20", "SCENE_LIMIT20", "SCHEDULE_LIMIT20",
            "LOCATION_STATUS_READ", "LOCATION_SCHEDULES_AUTOMIGRATION", "RATE_APP"};

    /**
     * type_of_object of a change -> list name in a location, entry key in that list, id field.
     * Countdowns have no id field of their own: one per target (target_type, target_avid).
     */
    private static final Map<String, String[]> ENTITY_TYPES = new LinkedHashMap<>();
    static {
        ENTITY_TYPES.put("device", new String[]{"devices", "device", "avid"});
        ENTITY_TYPES.put("group", new String[]{"groups", "group", "avid"});
        ENTITY_TYPES.put("scene", new String[]{"scenes", "scene", "avid"});
        ENTITY_TYPES.put("controller", new String[]{"controllers", "controller", "avid"});
        ENTITY_TYPES.put("rab", new String[]{"rabs", "rab", "avid"});
        ENTITY_TYPES.put("schedule", new String[]{"schedules", "schedule", "schedule_id"});
        ENTITY_TYPES.put("countdown", new String[]{"countdowns", "countdown", null});
    }

    /** Upload path segment of RestAPI.sendImage -> change type. */
    private static final Map<String, String> IMAGE_TYPES = new HashMap<>();
    static {
        IMAGE_TYPES.put("devices", "device");
        IMAGE_TYPES.put("groups", "group");
        IMAGE_TYPES.put("scenes", "scene");
    }

    private static final Gson GSON = new Gson();

    private static class Account {
        int id;
        String email;
        String password;
        String firstName;
        String lastName;
        boolean marketingEmails;
        boolean emailVerified;
        String emailToken;
        String phoneCountryCode;
        String phoneNumber;
        String phonePin;
        boolean phoneVerified;
        /** Granted by the server's administrators: the account's sessions carry INSTALLER. */
        boolean installer;
        /** Granted by the server's administrators beyond a plain user's (BRIDGE_SETTINGS, LOGGING, ...). */
        final List<String> capabilities = new ArrayList<>();
        String pushToken;
        /** "user", or "test" for a test account (the app then offers its test tools). */
        String role = "user";
        JsonObject ratingInfo;
        long lastUpdate;
        final Map<Integer, StoredLocation> locations = new LinkedHashMap<>();
        final List<LoggedChange> changes = new ArrayList<>();
        final List<String> outbox = new ArrayList<>();
    }

    private static class StoredLocation {
        /** avid, name, latitude, longitude, timezone, dst and whatever else the app sent for it. */
        final JsonObject fields = new JsonObject();
        /** list name -> entry key -> entity */
        final Map<String, Map<String, JsonObject>> entities = new LinkedHashMap<>();

        Map<String, JsonObject> list(String name) {
            Map<String, JsonObject> list = entities.get(name);
            if (list == null) {
                list = new LinkedHashMap<>();
                entities.put(name, list);
            }
            return list;
        }
    }

    private static class LoggedChange {
        final long at;
        final JsonObject locationAction;
        /** The session (auth token) whose push made it; its pushes are not answered with it. */
        String by;

        LoggedChange(long at, JsonObject locationAction) {
            this.at = at;
            this.locationAction = locationAction;
        }
    }

    private static class Session {
        Account account;
        String authToken;
        String refreshToken;
        long expiresAt;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json;charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply none() {
            return new Reply(204, null, null);
        }
    }

    /** A refused request: its status and the error body the app parses (ServerErrorResponse). */
    private static class Refused extends Exception {
        final int status;
        final JsonObject body;

        Refused(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }

        static Refused of(int status, String key, String message) {
            JsonObject errors = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(message);
            errors.add(key, messages);
            JsonObject body = new JsonObject();
            body.add("error", errors);
            return new Refused(status, body);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessionsByAuthToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefreshToken = new HashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<Integer, byte[]> firmwareImages = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<JsonElement>> trackedEvents = new LinkedHashMap<>();
    private final Map<String, List<JsonElement>> logs = new LinkedHashMap<>();
    private final JsonObject ratingConfiguration = new JsonObject();
    private String emailVerification = System.getProperty("standin.email.verification", "no");
    private String phoneVerification = System.getProperty("standin.phone.verification", "no");
    private long tokenLifetimeMillis = Long.getLong("standin.token.seconds", 24 * 3600L) * 1000;
    private long lastStamp;
    private int lastId;

    private CloudStandIn() throws IOException {
        ratingConfiguration.addProperty("min_success_connections", 5);
        ratingConfiguration.addProperty("max_avg_time", 10);
        ratingConfiguration.addProperty("min_days_app_use", 3);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public static CloudStandIn start() throws IOException {
        CloudStandIn standIn = new CloudStandIn();
        standIn.server.start();
        return standIn;
    }

    /** Starts the stand-in, prints its URL and serves until killed. Argument: a products JSON file. */
    public static void main(String[] args) throws Exception {
        CloudStandIn standIn = start();
        if (args.length > 0) {
            standIn.loadProducts(Paths.get(args[0]));
        }
        System.out.println(standIn.getUrl());
        new CountDownLatch(1).await();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "no", "optional" or "mandatory": what an account whose email is not yet confirmed must do. */
    public synchronized void setEmailVerification(String mode) {
        emailVerification = mode;
    }

    /** "no", "optional" or "mandatory": what an account whose phone is not yet confirmed must do. */
    public synchronized void setPhoneVerification(String mode) {
        phoneVerification = mode;
    }

    /** "user" or "test": the role the sessions of this email's account carry from now on. */
    public synchronized void setRole(String email, String role) {
        accounts.get(email).role = role;
    }

    /** Makes the account an installer's, as the server's administrators do; its next sessions carry INSTALLER. */
    public synchronized void setInstaller(String email) {
        accounts.get(email).installer = true;
    }

    /** Grants the account these capabilities (UPPER_UNDERSCORE), as the server's administrators do; its next sessions carry them. */
    public synchronized void grant(String email, String... capabilities) {
        accounts.get(email).capabilities.addAll(Arrays.asList(capabilities));
    }

    /** Mails, SMS and notifications sent to the account of this email, oldest first. */
    public synchronized List<String> getOutbox(String email) {
        Account account = accounts.get(email);
        return account == null ? new ArrayList<String>() : new ArrayList<>(account.outbox);
    }

    /** The radar events the phone of this uuid (its Android id) sent, oldest first. */
    public synchronized List<JsonElement> getTrackedEvents(String uuid) {
        return new ArrayList<>(trackedEvents.getOrDefault(uuid, new ArrayList<JsonElement>()));
    }

    /** The log files the phone of this uuid uploaded, oldest first. */
    public synchronized List<JsonElement> getLogs(String uuid) {
        return new ArrayList<>(logs.getOrDefault(uuid, new ArrayList<JsonElement>()));
    }

    /**
     * Reads the catalogue: {"products": [...]} or a bare array, in the shape GET /products answers.
     * A firmware entry may name an image file under "file", served for its OTA download.
     */
    public synchronized void loadProducts(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = new JsonParser().parse(reader);
            JsonArray list = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("products");
            for (JsonElement element : list) {
                JsonObject product = element.getAsJsonObject();
                if (product.has("firmwares")) {
                    for (JsonElement firmware : product.getAsJsonArray("firmwares")) {
                        JsonObject entry = firmware.getAsJsonObject();
                        if (entry.has("file")) {
                            Path image = file.resolveSibling(entry.remove("file").getAsString());
                            firmwareImages.put(entry.get("id").getAsInt(), Files.readAllBytes(image));
                        }
                    }
                }
                products.add(product);
            }
        }
    }

    /** Adds a firmware image to a catalogue product and returns the firmware's id. */
    public synchronized int addFirmware(int vendorCode, int productCode, String version, int microcontroller, byte[] image) {
        for (JsonObject product : products) {
            if (product.get("vendor_code").getAsInt() == vendorCode && product.get("product_code").getAsInt() == productCode) {
                int id = ++lastId;
                JsonObject firmware = new JsonObject();
                firmware.addProperty("id", id);
                firmware.addProperty("version", version);
                firmware.addProperty("micro_controller_identifier", microcontroller);
                if (!product.has("firmwares")) {
                    product.add("firmwares", new JsonArray());
                }
                product.getAsJsonArray("firmwares").add(firmware);
                firmwareImages.put(id, image);
                return id;
            }
        }
        throw new IllegalArgumentException("No product " + vendorCode + "/" + productCode);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Refused refused) {
            reply = Reply.json(refused.status, refused.body);
        } catch (RuntimeException e) {
            reply = Reply.json(500, Refused.of(500, "server", String.valueOf(e)).body);
        }
        if (reply.bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.bytes);
            }
        }
        exchange.close();
    }

    private Reply route(String method, URI uri, String authorization, byte[] body) throws Refused {
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        Matcher matcher;
        switch (method + " " + path) {
            case "POST /users":
                return createUser(json(body));
            case "POST /sessions":
                return createSession(json(body));
            case "PUT /sessions":
                return updateSession(authorization);
            case "DELETE /sessions":
                return deleteSession(authorization);
            case "GET /user":
                return fetchUser(authenticate(authorization));
            case "PUT /user":
                return changeEmail(authenticate(authorization), json(body));
            case "POST /user/resend":
                return resendValidationEmail(authenticate(authorization));
            case "GET /user/confirm":
                return confirmEmail(query.get("token"));
            case "POST /phone":
                return createPhone(authenticate(authorization), json(body));
            case "POST /phone/confirmation":
                return validatePhone(authenticate(authorization), json(body));
            case "GET /products":
                return getProducts(authenticate(authorization));
            case "GET /rating_info":
                return getRatingInfo(authenticate(authorization));
            case "POST /rating_info":
                authenticate(authorization).ratingInfo = json(body);
                return Reply.none();
            case "GET /changes":
                return getChanges(authenticate(authorization), parseLong(query.get("updated_at")));
            case "POST /changes":
                return pushChanges(authenticate(authorization), authorization, json(body));
            case "POST /changes/regenerate":
                return regenerateChanges(authenticate(authorization));
            case "POST /push_notifications/token":
                authenticate(authorization).pushToken = string(json(body), "token");
                return Reply.none();
            case "POST /push_notifications/test":
                return firePushNotificationTest(authenticate(authorization));
            case "POST /track":
                return store(trackedEvents, query.get("uuid"), body, new JsonObject());
            case "POST /logs":
                return store(logs, query.get("uuid"), body, null);
            default:
                break;
        }
        if ("GET".equals(method) && (matcher = Pattern.compile("/firmwares/(\\d+)/download").matcher(path)).matches()) {
            authenticate(authorization);
            return getFirmwareImage(Integer.parseInt(matcher.group(1)));
        }
        if ("GET".equals(method) && (matcher = Pattern.compile("/firmwares/(\\d+)/image").matcher(path)).matches()) {
            return binary(firmwareImages.get(Integer.parseInt(matcher.group(1))), "application/octet-stream");
        }
        if ("GET".equals(method) && (matcher = Pattern.compile("/images/([\\w.-]+)").matcher(path)).matches()) {
            return binary(images.get(matcher.group(1)), "image/png");
        }
        if ("PUT".equals(method) && (matcher = Pattern.compile("/locations/(\\d+)/(\\w+)/(\\d+)/upload").matcher(path)).matches()) {
            return sendImage(authenticate(authorization), Integer.parseInt(matcher.group(1)), matcher.group(2),
                    Integer.parseInt(matcher.group(3)), json(body));
        }
        throw Refused.of(404, "path", "No such endpoint: " + method + " " + path);
    }

    // ------------------------------------------------------------------ accounts and sessions

    private Reply createUser(JsonObject request) throws Refused {
        String email = string(request, "email");
        String password = string(request, "password");
        JsonObject errors = new JsonObject();
        if (email == null || !email.contains("@")) {
            addError(errors, "email", "is invalid");
        } else if (accounts.containsKey(email)) {
            addError(errors, "email", "has already been taken");
        }
        if (password == null || password.length() < 4) {
            addError(errors, "password", "is too short (minimum is 4 characters)");
        }
        if (isBlank(string(request, "first_name"))) {
            addError(errors, "first_name", "can't be blank");
        }
        if (isBlank(string(request, "last_name"))) {
            addError(errors, "last_name", "can't be blank");
        }
        if (errors.size() > 0) {
            JsonObject body = new JsonObject();
            body.add("error", errors);
            throw new Refused(422, body);
        }
        Account account = new Account();
        account.id = ++lastId;
        account.email = email;
        account.password = password;
        account.firstName = string(request, "first_name");
        account.lastName = string(request, "last_name");
        account.marketingEmails = request.has("marketing_emails") && request.get("marketing_emails").getAsBoolean();
        account.lastUpdate = stamp();
        account.ratingInfo = new JsonObject();
        account.ratingInfo.addProperty("rate_status", "NONE");
        account.ratingInfo.addProperty("connection_average_time", 0);
        account.ratingInfo.addProperty("days_of_use", 0);
        accounts.put(email, account);
        // As the server does, the new account gets its first location: a name, a mesh passphrase, the time zone.
        JsonObject location = new JsonObject();
        location.addProperty("avid", ++lastId);
        location.addProperty("name", "Home");
        location.addProperty("passphrase", token());
        location.addProperty("timezone", TimeZone.getDefault().getOffset(account.lastUpdate) / 1000);
        location.addProperty("dst", TimeZone.getDefault().getDSTSavings() / 1000);
        JsonObject change = new JsonObject();
        change.addProperty("action", "create");
        change.addProperty("type_of_object", "location");
        change.add("data", location);
        apply(account, change, account.lastUpdate);
        if (!"no".equals(emailVerification)) {
            sendConfirmationMail(account);
        }

        JsonObject response = sessionResponse(account, openSession(account));
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        response.add("user", user);
        return Reply.json(201, response);
    }

    private Reply createSession(JsonObject request) throws Refused {
        Account account = accounts.get(string(request, "email"));
        // 422, not 401: the JDK's HttpURLConnection, which carries the app's requests on this
        // machine, cannot read a 401 answer to a request with a body.
        if (account == null || !account.password.equals(string(request, "password"))) {
            throw Refused.of(422, "auth", "Invalid email or password");
        }
        return Reply.json(201, sessionResponse(account, openSession(account)));
    }

    /** A refresh token, or a still valid auth token, buys a new session in place of the old one. */
    private Reply updateSession(String authorization) throws Refused {
        Session old = null;
        if (authorization != null && authorization.startsWith("RefreshToken ")) {
            old = sessionsByRefreshToken.get(authorization.substring("RefreshToken ".length()));
        } else if (authorization != null && authorization.startsWith("Token ")) {
            old = sessionsByAuthToken.get(authorization.substring("Token ".length()));
            if (old != null && old.expiresAt < System.currentTimeMillis()) {
                old = null;
            }
        }
        if (old == null) {
            throw Refused.of(401, "auth", "Invalid or expired token");
        }
        closeSession(old);
        JsonObject response = new JsonObject();
        response.add("credentials", credentials(old.account, openSession(old.account)));
        return Reply.json(200, response);
    }

    private Reply deleteSession(String authorization) throws Refused {
        authenticate(authorization);
        closeSession(sessionsByAuthToken.get(authorization.substring("Token ".length())));
        return Reply.none();
    }

    private Account authenticate(String authorization) throws Refused {
        if (authorization != null && authorization.startsWith("Token ")) {
            Session session = sessionsByAuthToken.get(authorization.substring("Token ".length()));
            if (session != null && session.expiresAt >= System.currentTimeMillis()) {
                return session.account;
            }
        }
        throw Refused.of(401, "auth", "Invalid or expired token");
    }

    private Session openSession(Account account) {
        Session session = new Session();
        session.account = account;
        session.authToken = token();
        session.refreshToken = token();
        session.expiresAt = System.currentTimeMillis() + tokenLifetimeMillis;
        sessionsByAuthToken.put(session.authToken, session);
        sessionsByRefreshToken.put(session.refreshToken, session);
        return session;
    }

    private void closeSession(Session session) {
        sessionsByAuthToken.remove(session.authToken);
        sessionsByRefreshToken.remove(session.refreshToken);
    }

    private JsonObject sessionResponse(Account account, Session session) {
        JsonObject response = new JsonObject();
        response.add("credentials", credentials(account, session));
        response.addProperty("updated_at", account.lastUpdate);
        response.addProperty("current_location", currentLocation(account));
        response.add("locations", snapshot(account, 0));
        return response;
    }

    /** Tokens only with a session; without one, just the verification state (as the app merges it). */
    private JsonObject credentials(Account account, Session session) {
        JsonObject credentials = new JsonObject();
        if (session != null) {
            credentials.addProperty("auth_token", session.authToken);
            credentials.addProperty("refresh_token", session.refreshToken);
            credentials.addProperty("expiration_date",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(session.expiresAt)));
            credentials.addProperty("role", account.role);
            JsonArray capabilities = new JsonArray();
            for (String capability : USER_CAPABILITIES) {
                capabilities.add(capability);
            }
            if (account.installer) {
                capabilities.add("INSTALLER");
            }
            for (String capability : account.capabilities) {
                capabilities.add(capability);
            }
            credentials.add("capabilities", capabilities);
        }
        credentials.addProperty("email_verified", account.emailVerified);
        credentials.addProperty("email_verification", account.emailVerified ? "no" : emailVerification);
        credentials.addProperty("phone_verified", account.phoneVerified);
        credentials.addProperty("phone_verification", account.phoneVerified ? "no" : phoneVerification);
        return credentials;
    }

    private Reply fetchUser(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("first_name", account.firstName);
        user.addProperty("last_name", account.lastName);
        user.addProperty("marketing_emails", account.marketingEmails);
        JsonObject response = new JsonObject();
        response.add("credentials", credentials(account, null));
        response.add("user", user);
        return Reply.json(200, response);
    }

    private Reply changeEmail(Account account, JsonObject request) throws Refused {
        String email = string(request, "email");
        if (!account.password.equals(string(request, "password"))) {
            throw Refused.of(422, "password", "is invalid");
        }
        if (email == null || !email.contains("@")) {
            throw Refused.of(422, "email", "is invalid");
        }
        if (!email.equals(account.email)) {
            if (accounts.containsKey(email)) {
                throw Refused.of(422, "email", "has already been taken");
            }
            accounts.remove(account.email);
            account.email = email;
            accounts.put(email, account);
            account.emailVerified = false;
            if (!"no".equals(emailVerification)) {
                sendConfirmationMail(account);
            }
        }
        return Reply.none();
    }

    private Reply resendValidationEmail(Account account) throws Refused {
        if (account.emailVerified) {
            throw Refused.of(422, "email", "is already confirmed");
        }
        sendConfirmationMail(account);
        return Reply.none();
    }

    /** The link of the confirmation mail. */
    private Reply confirmEmail(String token) throws Refused {
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.emailToken)) {
                account.emailVerified = true;
                account.emailToken = null;
                return new Reply(200, "text/plain;charset=utf-8",
                        ("Email " + account.email + " confirmed").getBytes(StandardCharsets.UTF_8));
            }
        }
        throw Refused.of(404, "token", "is invalid");
    }

    private void sendConfirmationMail(Account account) {
        account.emailToken = token();
        send(account, "Mail to " + account.email + ": confirm your email at " + getUrl() + "/user/confirm?token=" + account.emailToken);
    }

    private Reply createPhone(Account account, JsonObject request) throws Refused {
        String countryCode = string(request, "country_code");
        String number = string(request, "phone_number");
        if (countryCode == null || !countryCode.replaceFirst("^\\+", "").matches("\\d{1,3}")) {
            throw Refused.of(422, "country_code", "is invalid");
        }
        if (number == null || !number.replaceAll("[\\s-]", "").matches("\\d{6,15}")) {
            throw Refused.of(422, "phone_number", "is invalid");
        }
        account.phoneCountryCode = countryCode.replaceFirst("^\\+", "");
        account.phoneNumber = number.replaceAll("[\\s-]", "");
        account.phoneVerified = false;
        account.phonePin = String.format(Locale.US, "%04d", random.nextInt(10000));
        send(account, "SMS to +" + account.phoneCountryCode + " " + account.phoneNumber + ": your code is " + account.phonePin);
        JsonObject response = new JsonObject();
        response.addProperty("valid_country_code", true);
        return Reply.json(201, response);
    }

    private Reply validatePhone(Account account, JsonObject request) throws Refused {
        if (account.phonePin == null || !account.phonePin.equals(string(request, "token"))) {
            throw Refused.of(422, "token", "is invalid");
        }
        account.phoneVerified = true;
        account.phonePin = null;
        return Reply.none();
    }

    private Reply firePushNotificationTest(Account account) throws Refused {
        if (account.pushToken == null) {
            throw Refused.of(422, "token", "no push notification token registered");
        }
        send(account, "Push notification to " + account.pushToken + ": test");
        return Reply.none();
    }

    private void send(Account account, String message) {
        account.outbox.add(message);
        System.out.println("[cloud stand-in] " + message);
    }

    // ------------------------------------------------------------------ catalogue, rating, radar

    private Reply getProducts(Account account) {
        JsonObject response = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject product : products) {
            list.add(product);
        }
        response.add("products", list);
        response.add("credentials", credentials(account, null));
        return Reply.json(200, response);
    }

    private Reply getFirmwareImage(int id) throws Refused {
        byte[] image = firmwareImages.get(id);
        if (image == null) {
            throw Refused.of(404, "firmware", "not found");
        }
        JsonObject response = new JsonObject();
        response.addProperty("url", getUrl() + "/firmwares/" + id + "/image");
        response.addProperty("md5", md5(image));
        return Reply.json(200, response);
    }

    private Reply getRatingInfo(Account account) {
        JsonObject response = new JsonObject();
        response.add("rating_info", account.ratingInfo);
        response.add("rating_config", ratingConfiguration);
        return Reply.json(200, response);
    }

    private Reply store(Map<String, List<JsonElement>> store, String uuid, byte[] body, JsonObject answer) throws Refused {
        if (isBlank(uuid)) {
            throw Refused.of(422, "uuid", "can't be blank");
        }
        List<JsonElement> entries = store.get(uuid);
        if (entries == null) {
            entries = new ArrayList<>();
            store.put(uuid, entries);
        }
        JsonElement sent = parse(body);
        if (!sent.isJsonArray()) {
            throw Refused.of(400, "body", "is not a JSON array");
        }
        for (JsonElement entry : sent.getAsJsonArray()) {
            entries.add(entry);
        }
        return answer == null ? Reply.none() : Reply.json(201, answer);
    }

    // ------------------------------------------------------------------ locations and changes

    private Reply getChanges(Account account, long since) {
        JsonObject response = new JsonObject();
        response.add("changes", since == 0 ? snapshot(account, 0) : changesSince(account, since, Long.MAX_VALUE, null));
        response.addProperty("updated_at", account.lastUpdate);
        response.addProperty("current_location", currentLocation(account));
        response.add("credentials", credentials(account, null));
        return Reply.json(200, response);
    }

    private Reply regenerateChanges(Account account) {
        JsonObject response = new JsonObject();
        account.lastUpdate = stamp();
        response.add("changes", snapshot(account, account.lastUpdate));
        response.addProperty("updated_at", account.lastUpdate);
        response.addProperty("current_location", currentLocation(account));
        return Reply.json(200, response);
    }

    /**
     * Applies the changes in order and answers with the changes the app has not seen: those made
     * elsewhere (not by this session's pushes) after its updated_at. A change that cannot apply
     * stops the batch with a 400 whose body names it (ChangeError).
     */
    private Reply pushChanges(Account account, String by, JsonObject request) throws Refused {
        long known = request.has("updated_at") ? request.get("updated_at").getAsLong() : 0;
        JsonArray changes = request.has("changes") ? request.getAsJsonArray("changes") : new JsonArray();
        long at = changes.size() > 0 ? stamp() : account.lastUpdate;
        JsonArray unseen = changesSince(account, known, at, by);
        account.lastUpdate = at;
        for (JsonElement change : changes) {
            int code = apply(account, change.getAsJsonObject(), at);
            if (code != 0) {
                JsonObject error = new JsonObject();
                JsonArray codes = new JsonArray();
                codes.add(code);
                error.add("errorCode", codes);
                JsonObject body = new JsonObject();
                body.add("change", change);
                body.add("error", error);
                throw new Refused(400, body);
            }
            account.changes.get(account.changes.size() - 1).by = by;
        }
        JsonObject response = new JsonObject();
        response.add("changes", unseen);
        response.addProperty("updated_at", at);
        return Reply.json(200, response);
    }

    /** The thumbnail is kept and served under /images; the entity's thumbnail becomes its URL. */
    private Reply sendImage(Account account, int locationAvid, String entityType, int entityId, JsonObject request) throws Refused {
        String type = IMAGE_TYPES.get(entityType);
        if (type == null) {
            throw Refused.of(422, "type", "is invalid");
        }
        JsonObject unit = request.has(type) ? request.getAsJsonObject(type) : null;
        if (unit == null || !unit.has("thumbnail")) {
            throw Refused.of(422, "thumbnail", "can't be blank");
        }
        long known = request.has("updated_at") ? request.get("updated_at").getAsLong() : 0;
        String name = locationAvid + "-" + type + "-" + entityId + "-" + stamp() + ".png";
        images.put(name, Base64.getMimeDecoder().decode(unit.get("thumbnail").getAsString()));

        JsonObject data = new JsonObject();
        data.addProperty("avid", entityId);
        data.addProperty("thumbnail", getUrl() + "/images/" + name);
        JsonObject change = new JsonObject();
        change.addProperty("action", "update");
        change.addProperty("type_of_object", type);
        change.addProperty("location_avid", locationAvid);
        change.add("data", data);
        long at = stamp();
        if (apply(account, change, at) != 0) {
            throw Refused.of(404, type, "not found");
        }
        account.lastUpdate = at;
        JsonObject response = new JsonObject();
        response.add("changes", changesSince(account, known, Long.MAX_VALUE, null));
        response.addProperty("updated_at", at);
        return Reply.json(200, response);
    }

    /** Returns 0 when applied, else the error code: 1 no such location, 2 no such object, 3 unknown type. */
    private int apply(Account account, JsonObject change, long at) {
        String type = string(change, "type_of_object");
        String action = string(change, "action");
        JsonObject data = change.has("data") && change.get("data").isJsonObject() ? change.getAsJsonObject("data") : new JsonObject();
        int locationAvid = change.has("location_avid") ? change.get("location_avid").getAsInt() : 0;

        if ("location".equals(type)) {
            int avid = data.has("avid") ? data.get("avid").getAsInt() : locationAvid;
            StoredLocation location = account.locations.get(avid);
            JsonObject logged;
            if ("delete".equals(action)) {
                if (account.locations.remove(avid) == null) {
                    return 1;
                }
                logged = new JsonObject();
                logged.addProperty("avid", avid);
            } else {
                if (location == null) {
                    if (!"create".equals(action)) {
                        return 1;
                    }
                    location = new StoredLocation();
                    account.locations.put(avid, location);
                } else {
                    action = "update";
                }
                merge(location.fields, data);
                location.fields.addProperty("avid", avid);
                logged = render(location, null, null, null);
            }
            log(account, at, action, logged);
            return 0;
        }

        String[] entityType = ENTITY_TYPES.get(type);
        if (entityType == null) {
            return 3;
        }
        StoredLocation location = account.locations.get(locationAvid);
        if (location == null) {
            return 1;
        }
        Map<String, JsonObject> list = location.list(entityType[0]);
        String key = entityType[2] != null ? String.valueOf(number(data.get(entityType[2])))
                : string(data, "target_type") + ":" + number(data.get("target_avid"));
        JsonObject entity = list.get(key);
        if ("create".equals(action)) {
            entity = new JsonObject();
            merge(entity, data);
            entity.addProperty("location_avid", locationAvid);
            if (entityType[2] == null) {
                entity.addProperty("id", ++lastId);
            } else {
                for (String listKey : new String[]{"state", "schedules"}) {
                    if (!entity.has(listKey)) {
                        entity.add(listKey, new JsonArray());
                    }
                }
            }
            list.put(key, entity);
        } else if (entity == null) {
            return 2;
        } else if ("delete".equals(action)) {
            list.remove(key);
        } else {
            merge(entity, data);
        }
        log(account, at, "update", render(location, entityType, action, entity));
        return 0;
    }

    private void log(Account account, long at, String action, JsonObject location) {
        JsonObject locationAction = new JsonObject();
        locationAction.addProperty("action", action);
        locationAction.add("location", location);
        account.changes.add(new LoggedChange(at, locationAction));
    }

    /**
     * A location with its fields; with entityType, its lists hold just that one entity's action
     * (the rest empty); with neither, every list is empty.
     */
    private JsonObject render(StoredLocation location, String[] entityType, String action, JsonObject entity) {
        JsonObject rendered = location.fields.deepCopy();
        for (String[] type : ENTITY_TYPES.values()) {
            JsonArray list = new JsonArray();
            if (type == entityType) {
                JsonObject entry = new JsonObject();
                entry.addProperty("action", action);
                entry.add(type[1], entity.deepCopy());
                list.add(entry);
            }
            rendered.add(type[0], list);
        }
        return rendered;
    }

    /** Every location of the account, as created with all it holds now. */
    private JsonArray snapshot(Account account, long regeneratedAt) {
        JsonArray locations = new JsonArray();
        for (StoredLocation location : account.locations.values()) {
            JsonObject rendered = location.fields.deepCopy();
            for (String[] type : ENTITY_TYPES.values()) {
                JsonArray list = new JsonArray();
                for (JsonObject entity : location.list(type[0]).values()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("action", "create");
                    entry.add(type[1], entity.deepCopy());
                    list.add(entry);
                }
                rendered.add(type[0], list);
            }
            if (regeneratedAt > 0) {
                rendered.addProperty("regenerated_at", regeneratedAt);
            }
            JsonObject locationAction = new JsonObject();
            locationAction.addProperty("action", "create");
            locationAction.add("location", rendered);
            locations.add(locationAction);
        }
        return locations;
    }

    private JsonArray changesSince(Account account, long after, long before, String except) {
        JsonArray changes = new JsonArray();
        for (LoggedChange change : account.changes) {
            if (change.at > after && change.at < before && (except == null || !except.equals(change.by))) {
                changes.add(change.locationAction);
            }
        }
        return changes;
    }

    private int currentLocation(Account account) {
        Iterator<Integer> avids = account.locations.keySet().iterator();
        return avids.hasNext() ? avids.next() : 0;
    }

    /**
     * Copies the sent keys onto what is kept. Numbers sent as text (product and vendor codes) are
     * kept as numbers; feature states replace the state of the same feature; scene members and
     * controller targets are added, replaced or removed one by one; configurations merge key by key.
     */
    private static void merge(JsonObject kept, JsonObject sent) {
        for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (("product_code".equals(key) || "vendor_code".equals(key) || "avid".equals(key)) && !value.isJsonNull()) {
                kept.addProperty(key, number(value));
            } else if ("state".equals(key) && value.isJsonArray() && kept.has(key)) {
                mergeList(kept.getAsJsonArray(key), value.getAsJsonArray(), "feature", null);
            } else if ("members".equals(key) && value.isJsonArray() && kept.has(key)) {
                mergeList(kept.getAsJsonArray(key), value.getAsJsonArray(), "avid", "type");
            } else if ("targets".equals(key) && value.isJsonArray() && kept.has(key)) {
                mergeList(kept.getAsJsonArray(key), value.getAsJsonArray(), "index", null);
            } else if ("configuration".equals(key) && value.isJsonObject() && kept.has(key) && kept.get(key).isJsonObject()) {
                merge(kept.getAsJsonObject(key), value.getAsJsonObject());
            } else {
                kept.add(key, value.deepCopy());
            }
        }
    }

    /** Entries match on key (and second key); a "remove" action or an avid of -1 drops the match. */
    private static void mergeList(JsonArray kept, JsonArray sent, String key, String secondKey) {
        for (JsonElement element : sent) {
            JsonObject entry = element.getAsJsonObject();
            for (int i = kept.size() - 1; i >= 0; i--) {
                JsonObject old = kept.get(i).getAsJsonObject();
                if (same(old, entry, key) && (secondKey == null || same(old, entry, secondKey))) {
                    kept.remove(i);
                }
            }
            boolean removed = "remove".equals(string(entry, "action"))
                    || entry.has("avid") && !"avid".equals(key) && number(entry.get("avid")) == -1;
            if (!removed) {
                kept.add(entry.deepCopy());
            }
        }
    }

    private static boolean same(JsonObject one, JsonObject other, String key) {
        JsonElement a = one.get(key);
        JsonElement b = other.get(key);
        if (a == null || b == null) {
            return a == b;
        }
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber()) {
            return a.getAsDouble() == b.getAsDouble();
        }
        return a.equals(b);
    }

    // ------------------------------------------------------------------ helpers

    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private String token() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply binary(byte[] bytes, String type) throws Refused {
        if (bytes == null) {
            throw Refused.of(404, "file", "not found");
        }
        return new Reply(200, type, bytes);
    }

    private static long number(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 0;
        }
        return (long) Double.parseDouble(element.getAsString());
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element instanceof JsonNull ? null : element.getAsString();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static void addError(JsonObject errors, String key, String message) {
        JsonArray messages = new JsonArray();
        messages.add(new JsonPrimitive(message));
        errors.add(key, messages);
    }

    private static JsonElement parse(byte[] body) throws Refused {
        try {
            JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (element.isJsonNull()) {
                throw Refused.of(400, "body", "can't be blank");
            }
            return element;
        } catch (RuntimeException e) {
            throw Refused.of(400, "body", "is not JSON");
        }
    }

    private static JsonObject json(byte[] body) throws Refused {
        JsonElement element = parse(body);
        if (!element.isJsonObject()) {
            throw Refused.of(400, "body", "is not a JSON object");
        }
        return element.getAsJsonObject();
    }

    private static long parseLong(String text) throws Refused {
        try {
            return text == null ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw Refused.of(400, "updated_at", "is not a number");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
