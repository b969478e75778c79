/*
 * Stand-in for the vendor's firmware server (https://api.example/api), which can't be had here.
 * It is an in-process HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1, at the port and
 * path of the stc8.api.url setting, serving the endpoints that ApiClient and HttpUtils call. Every
 * answer is computed from the request and from firmware-server.json beside this file (users,
 * device types, firmware versions with their Intel HEX text). The upgrade count is a usage check
 * and stays in force: every mid starts with none, and only a test's own grantUpgrades call gives
 * any.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FirmwareServer {
    private static final String DATA_FILE = "stubs/standin/server/firmware-server.json";
    // The key that DeviceService.decrypt reads downloads with.
    private static final String AES_KEY = "YOUR_AES_KEY_PLACEHOLDER_32CHARS";
    // Robolectric loads this class once in each of its sandboxes, while the port exists once per
    // JVM. So what the server changes (tokens, upgrades left, chips' firmware) is kept in system
    // properties under this prefix, which every loaded copy shares.
    private static final String STATE = "stc8.standin.server.";
    private static FirmwareServer shared;

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once per JVM and returns it. */
    public static synchronized FirmwareServer shared() throws IOException, InterruptedException {
        if (shared == null) {
            shared = new FirmwareServer();
            synchronized (System.getProperties()) {
                if (System.getProperty(STATE + "started") == null) {
                    shared.start();
                    System.setProperty(STATE + "started", "true");
                }
            }
        }
        return shared;
    }

    private FirmwareServer() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get(DATA_FILE))).getAsJsonObject();
    }

    /** Test only: sets how many upgrades the phone with this mid has left. */
    public void grantUpgrades(String mid, int count) {
        System.setProperty(STATE + "upgrades." + mid, String.valueOf(count));
    }

    private void start() throws IOException, InterruptedException {
        String setting = System.getProperty("stc8.api.url");
        if (setting == null) {
            throw new IllegalStateException("set stc8.api.url, e.g. http://127.0.0.1:18089/api");
        }
        URI url = URI.create(setting);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        http.createContext(url.getPath(), this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "firmware-server");
            thread.setDaemon(true);
            return thread;
        }));
        // Started from a daemon thread, the server's dispatcher thread is a daemon too and doesn't
        // keep the JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().substring(exchange.getHttpContext().getPath().length());
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
                }
            }
            boolean post = exchange.getRequestMethod().equals("POST");
            JsonObject user = signedInUser(exchange);
            boolean needsToken = path.equals("/UserDevice/list") || path.equals("/HexFile/DownloadFile")
                    || path.startsWith("/Client/") && !path.equals("/Client/CheckDateTime");
            if (needsToken && user == null) {
                sendJson(exchange, 401, result(401, "登录已过期，请重新登录", null));
            } else if (post && path.equals("/Auth/login")) {
                login(exchange);
            } else if (!post && path.equals("/UserDevice/list")) {
                JsonArray items = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("deviceTypeIds")) {
                    items.add(byId("deviceTypes", id.getAsInt()));
                }
                sendJson(exchange, 200, result(0, "成功", items(items)));
            } else if (!post && path.equals("/HexFile/HexFileList")) {
                sendJson(exchange, 200, result(0, "成功", items(hexFileList(Integer.parseInt(query.get("deviceTypeId"))))));
            } else if (!post && path.equals("/HexFile/DownloadFile")) {
                JsonObject hexFile = byId("hexFiles", Integer.parseInt(query.get("hexId")));
                if (hexFile == null) {
                    sendJson(exchange, 404, result(404, "固件不存在", null));
                } else {
                    send(exchange, 200, "application/octet-stream", encrypt(hexText(hexFile)));
                }
            } else if (!post && path.equals("/Client/GetCount")) {
                sendJson(exchange, 200, result(0, "成功", new JsonPrimitive(upgradesLeft(query.get("mid")))));
            } else if (post && path.equals("/Client/BeginTask")) {
                sendJson(exchange, 200, result(0, "成功", beginTask(user, query.get("mid"))));
            } else if (post && path.startsWith("/Device/") && path.endsWith("/update")) {
                sendJson(exchange, 200, deviceUpdate(path.substring(8, path.length() - 7), Integer.parseInt(query.get("newHexId"))));
            } else if (!post && path.equals("/Version/android")) {
                sendText(exchange, data.get("androidVersion").getAsString());
            } else if (!post && path.equals("/Client/CheckDateTime")) {
                sendText(exchange, String.valueOf(System.currentTimeMillis() / 1000));
            } else {
                sendJson(exchange, 404, result(404, "接口不存在: " + exchange.getRequestMethod() + " " + path, null));
            }
        } catch (Exception e) {
            sendJson(exchange, 500, result(500, "服务器错误: " + e, null));
        } finally {
            exchange.close();
        }
    }

    /** POST /Auth/login {userName, password, mid}: the user as models.User reads it, with a fresh token. */
    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject user = null;
        for (JsonElement candidate : data.getAsJsonArray("users")) {
            JsonObject u = candidate.getAsJsonObject();
            if (u.get("userName").equals(request.get("userName")) && u.get("password").equals(request.get("password"))) {
                user = u;
            }
        }
        if (user == null) {
            sendJson(exchange, 200, result(1, "用户名或密码错误", null));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        System.setProperty(STATE + "token." + token, user.get("userName").getAsString());
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.addProperty("token", token);
        sendJson(exchange, 200, result(0, "登录成功", answer));
    }

    /** The user whose "Authorization: Bearer" token the request carries, or null. */
    private JsonObject signedInUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String userName = System.getProperty(STATE + "token." + header.substring(7));
        for (JsonElement candidate : data.getAsJsonArray("users")) {
            if (candidate.getAsJsonObject().get("userName").getAsString().equals(userName)) {
                return candidate.getAsJsonObject();
            }
        }
        return null;
    }

    /** The firmware versions of a device type, newest first, without their HEX text. */
    private JsonArray hexFileList(int deviceTypeId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("hexFiles")) {
            JsonObject hexFile = element.getAsJsonObject();
            if (hexFile.get("deviceTypeId").getAsInt() == deviceTypeId) {
                JsonObject entry = hexFile.deepCopy();
                entry.remove("hex");
                list.add(entry);
            }
        }
        // The dates are ISO local date-times, so their text sorts as they do.
        list.sort((a, b) -> b.get("releaseDate").getAsString().compareTo(a.get("releaseDate").getAsString()));
        JsonArray items = new JsonArray();
        list.forEach(items::add);
        return items;
    }

    private int upgradesLeft(String mid) {
        return Integer.parseInt(System.getProperty(STATE + "upgrades." + mid, "0"));
    }

    /** Takes one upgrade (data null); with none left, data is a key that names this request. */
    private JsonElement beginTask(JsonObject user, String mid) {
        synchronized (System.getProperties()) {
            int left = upgradesLeft(mid);
            if (left > 0) {
                grantUpgrades(mid, left - 1);
                return JsonNull.INSTANCE;
            }
        }
        String request = user.get("userName").getAsString() + "|" + mid + "|" + System.currentTimeMillis() / 1000;
        return new JsonPrimitive(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(request.getBytes(StandardCharsets.UTF_8)));
    }

    /** Records the chip's new firmware and answers what it had before, as DeviceVersionResponse. */
    private JsonObject deviceUpdate(String uid, int newHexId) {
        JsonObject now = byId("hexFiles", newHexId);
        if (now == null) {
            return result(1, "固件不存在", null);
        }
        String old = System.getProperty(STATE + "device." + uid);
        System.setProperty(STATE + "device." + uid, String.valueOf(newHexId));
        JsonObject answer = new JsonObject();
        answer.addProperty("isNewDevice", old == null);
        if (old != null) {
            answer.addProperty("oldHexId", Integer.parseInt(old));
            answer.addProperty("oldHexVersion", byId("hexFiles", Integer.parseInt(old)).get("version").getAsString());
        }
        answer.addProperty("nowHexId", newHexId);
        answer.addProperty("nowHexVersion", now.get("version").getAsString());
        return result(0, "成功", answer);
    }

    private static String hexText(JsonObject hexFile) {
        StringBuilder text = new StringBuilder();
        for (JsonElement line : hexFile.getAsJsonArray("hex")) {
            text.append(line.getAsString()).append('\n');
        }
        return text.toString();
    }

    /** A fresh random 16-byte IV, then the text under AES/CBC/PKCS5Padding. */
    private byte[] encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] answer = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, answer, 0, 16);
        System.arraycopy(sealed, 0, answer, 16, sealed.length);
        return answer;
    }

    private JsonObject byId(String table, int id) {
        for (JsonElement element : data.getAsJsonArray(table)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    private static JsonObject result(int code, String message, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("data", value == null ? JsonNull.INSTANCE : value);
        return answer;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
