/*
 * Stand-in for the app's outside HTTP servers: the portal (login, sign-up, member info, password
 * reset), the backend (usage logs, offline messages, device status), the bonus server and the FCM
 * push app-server. It listens on 127.0.0.1 only; HttpManager sends every request here when the
 * system property quarolio.server.url holds getUrl(). Everything is kept in memory.
 *
 * Requests are form fields (POST), answers JSON. A path is answered whatever the host: a last
 * segment starting with "do" by that segment alone (so api/chat/doFadd and api/xtalk/doFadd are
 * one endpoint), getMemberInfoDevice/<user_code> by its prefix, every other path as a whole.
 * "status" is "1" for success and "0" for failure on the portal, backend and bonus paths; the push
 * paths answer "0" for success and doFCMRemind "110" when the target has registered no FCM token.
 *
 * Bonus rule: a usage log counts for the vUID that sent it (xtalk, vpn: vUIDSource); for xcloud
 * a completed transfer (iStep "2") counts for its sender as an upload (bType "1", vUIDSource) and
 * for its receiver as a download (bType "2", vUIDReceive). Every counted log earns 0.1 bonus.
 * Status rule: api/app/get_status reports a device online ("1") when it logged iStatus "1" through
 * api/app/log within the last 180 seconds (the app logs every minute).
 * Forgotten password: doSendVerificationApp (vAccount) issues a 6-digit code, which stands in for
 * the e-mail by being printed and returned by getVerificationCode; doResetPasswordApp (vAccount,
 * vVerification, vPassword) sets the new password hash.
 *
 * By hand: java -cp <app classes>:<gson jar> com.quarolio.stubs.server.LocalServer [port]
 */
package com.quarolio.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LocalServer {
    /** The seed literal the login screen hashes into the token it expects. */
    private static final String TOKEN_SEED = "APP_TOKEN_SEED_PLACEHOLDER";
    private static final long ONLINE_SECONDS = 180;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Map<String, String>> users = new HashMap<>();     // account -> userinfo
    private final Map<String, String> passwords = new HashMap<>();              // account -> MD5 hex
    private final Map<String, String> codes = new HashMap<>();                  // account -> verification code
    private final Map<String, Map<String, String>> pushUsers = new HashMap<>(); // vID -> doFCMRegister fields
    private final List<Map<String, String>> friendRequests = new ArrayList<>();
    private final Set<String> friendships = new HashSet<>();                    // "id|id", ordered pair
    private final List<Map<String, String>> pushes = new ArrayList<>();         // reminders handed to FCM
    private final Map<String, List<Map<String, String>>> messages = new HashMap<>(); // receiver -> messages
    private final Map<String, Map<String, String>> devices = new HashMap<>();   // vUID -> FriendDeviceIS
    private final Map<String, List<Map<String, String>>> logs = new HashMap<>(); // path -> log entries
    private int lastId;

    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code doSendVerificationApp issued for the account (what the e-mail would carry). */
    public synchronized String getVerificationCode(String account) {
        return codes.get(account);
    }

    /** A copy of the entries logged under the path (form fields plus iId and iDateTime), oldest first. */
    public synchronized List<Map<String, String>> getLogs(String path) {
        return new ArrayList<>(logs.getOrDefault(path, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int code = 200;
        Object answer;
        try {
            answer = answer(path, form);
            if (answer == null) {
                code = 404;
                answer = Map.of("error", path);
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = Map.of("error", e.toString());
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, Object> answer(String path, Map<String, String> form) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/getMemberInfoDevice/")) {
            Map<String, String> user = findUser(last);
            return user == null ? status("0") : with(status("1"), "userinfo", user);
        }
        switch (last.startsWith("do") ? last : path) {
            case "doRegisterApp": return register(form);
            case "doLoginApp": return login(form);
            case "doSendVerificationApp": return sendVerification(form);
            case "doResetPasswordApp": return resetPassword(form);
            case "doFCMRegister":
                pushUsers.put(field(form, "vID"), form);
                return status("0");
            case "doFadd":
                friendRequests.add(form);
                return status("0");
            case "doFaccept":
                friendships.add(pair(field(form, "vID_my"), field(form, "vID_f")));
                return status("0");
            case "doFremove":
                friendships.remove(pair(field(form, "vID_my"), field(form, "vID_f")));
                return status("0");
            case "doFCMRemind": return remind(form);
            case "/api/xcloud/log":
            case "/api/xtalk/log":
            case "/api/vpn/log":
            case "/api/vpn/package_name/log":
                Map<String, String> entry = new LinkedHashMap<>(form);
                entry.put("iId", String.valueOf(++lastId));
                entry.put("iDateTime", String.valueOf(now()));
                logs.computeIfAbsent(path, p -> new ArrayList<>()).add(entry);
                return status("1");
            case "/api/xtalk/add_message": return addMessage(form);
            case "/api/xtalk/get_message":
                List<Map<String, String>> mine = messages.remove(field(form, "vUIDReceive"));
                return with(status("1"), "data", mine == null ? new ArrayList<>() : mine);
            case "/api/app/log": return logDevice(form);
            case "/api/app/get_status": return deviceStatus(form);
            case "/api/bonus/xtalk": return countBonus("/api/xtalk/log", field(form, "vUID"));
            case "/api/bonus/vpn": return countBonus("/api/vpn/log", field(form, "vUID"));
            case "/api/bonus/xcloud": return xcloudBonus(field(form, "vUID"));
            default: return null;
        }
    }

    private Map<String, Object> register(Map<String, String> form) {
        String account = field(form, "vAccount");
        if (account.isEmpty() || field(form, "vPassword").isEmpty() || users.containsKey(account)) {
            return status("0");
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("account", account);
        user.put("user_code", UUID.randomUUID().toString().replace("-", ""));
        user.put("user_id", String.valueOf(users.size() + 1));
        user.put("user_name", account.split("@")[0]);
        user.put("user_email", account);
        user.put("contact", "");
        user.put("country_code", "");
        user.put("address", "");
        user.put("country", "");
        user.put("IOEX", "");
        user.put("GAS", "0");
        users.put(account, user);
        passwords.put(account, field(form, "vPassword"));
        return status("1");
    }

    private Map<String, Object> login(Map<String, String> form) {
        String account = field(form, "vAccount");
        if (!users.containsKey(account) || !passwords.get(account).equals(field(form, "vPassword"))) {
            return status("0");
        }
        Map<String, String> userInfo = new LinkedHashMap<>(users.get(account));
        String session = UUID.randomUUID().toString().replace("-", "");
        userInfo.put("session", session);
        userInfo.put("token", hex("SHA-256", session + userInfo.get("user_code") + hex("MD5", TOKEN_SEED)));
        return with(status("1"), "userinfo", userInfo);
    }

    private Map<String, Object> sendVerification(Map<String, String> form) {
        String account = field(form, "vAccount");
        if (!users.containsKey(account)) {
            return status("0");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        System.out.println("LocalServer: verification code for " + account + ": " + code);
        return status("1");
    }

    private Map<String, Object> resetPassword(Map<String, String> form) {
        String account = field(form, "vAccount");
        String code = codes.get(account);
        if (code == null || !code.equals(field(form, "vVerification")) || field(form, "vPassword").isEmpty()) {
            return status("0");
        }
        codes.remove(account);
        passwords.put(account, field(form, "vPassword"));
        return status("1");
    }

    private Map<String, Object> remind(Map<String, String> form) {
        Map<String, String> target = pushUsers.get(field(form, "vID_f"));
        String token = target == null ? "" : field(target, "vFCMToken");
        if (token.isEmpty() || token.equals("NA")) {   // "NA": the app had no FCM token to register
            return status("110");
        }
        Map<String, String> push = new LinkedHashMap<>(form);
        push.put("vFCMToken", token);
        pushes.add(push);
        return status("0");
    }

    private Map<String, Object> addMessage(Map<String, String> form) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("vUIDSource", field(form, "vUIDSource"));
        message.put("vMessage", field(form, "vMessage"));
        message.put("iDateTime", String.valueOf(now()));
        message.put("iStatus", field(form, "iStatus"));
        messages.computeIfAbsent(field(form, "vUIDReceive"), r -> new ArrayList<>()).add(message);
        return status("1");
    }

    private Map<String, Object> logDevice(Map<String, String> form) {
        String uid = field(form, "vUID");
        Map<String, String> old = devices.get(uid);
        Map<String, String> device = new LinkedHashMap<>();
        for (String key : new String[]{"vTransId", "vUID", "iStatus", "iType", "vOS", "vVersion", "vModel", "vProvider", "vIP"}) {
            device.put(key, field(form, key));
        }
        device.put("iCreateTime", old == null ? String.valueOf(now()) : old.get("iCreateTime"));
        device.put("iUpdateTime", String.valueOf(now()));
        devices.put(uid, device);
        return status("1");
    }

    private Map<String, Object> deviceStatus(Map<String, String> form) {
        List<Map<String, String>> data = new ArrayList<>();
        for (String uid : field(form, "vUID").split("\\|")) {
            Map<String, String> device = devices.get(uid);
            if (device != null) {
                Map<String, String> record = new LinkedHashMap<>(device);
                boolean fresh = now() - Long.parseLong(device.get("iUpdateTime")) <= ONLINE_SECONDS;
                record.put("iStatus", fresh && device.get("iStatus").equals("1") ? "1" : "0");
                data.add(record);
            }
        }
        return with(status("1"), "data", data);
    }

    private Map<String, Object> countBonus(String logPath, String uid) {
        int count = 0;
        for (Map<String, String> entry : logs.getOrDefault(logPath, new ArrayList<>())) {
            if (uid.equals(entry.get("vUIDSource"))) count++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", String.valueOf(count));
        data.put("bonus", String.valueOf(count / 10.0));
        return with(status("1"), "data", data);
    }

    private Map<String, Object> xcloudBonus(String uid) {
        long[] upload = new long[2], download = new long[2];   // {count, size}
        Map<String, String> lastEntry = null;
        for (Map<String, String> entry : logs.getOrDefault("/api/xcloud/log", new ArrayList<>())) {
            long[] total = !"2".equals(entry.get("iStep")) ? null
                    : "1".equals(entry.get("bType")) && uid.equals(entry.get("vUIDSource")) ? upload
                    : "2".equals(entry.get("bType")) && uid.equals(entry.get("vUIDReceive")) ? download : null;
            if (total != null) {
                total[0]++;
                total[1] += Long.parseLong(entry.get("iFileSize"));
                lastEntry = entry;
            }
        }
        long count = upload[0] + download[0];
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("upload", Map.of("count", String.valueOf(upload[0]), "size", String.valueOf(upload[1])));
        data.put("download", Map.of("count", String.valueOf(download[0]), "size", String.valueOf(download[1])));
        data.put("count", String.valueOf(count));
        data.put("bonus", String.valueOf(count / 10.0));
        if (lastEntry != null) data.put("last", lastEntry);
        return with(status("1"), "data", data);
    }

    private Map<String, String> findUser(String userCode) {
        for (Map<String, String> user : users.values()) {
            if (user.get("user_code").equals(userCode)) return user;
        }
        return null;
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        return reply;
    }

    private static Map<String, Object> with(Map<String, Object> reply, String key, Object value) {
        reply.put(key, value);
        return reply;
    }

    private static String field(Map<String, String> form, String key) {
        return form.getOrDefault(key, "");
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            if (field.isEmpty()) continue;
            int eq = field.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("LocalServer on " + server.getUrl()
                + "; run the app with -Dquarolio.server.url=" + server.getUrl());
    }
}
