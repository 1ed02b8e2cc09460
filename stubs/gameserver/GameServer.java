/*
 * Answers JSON requests: handle parses the body, passes the path without its leading slash to
 * answer, and writes the reply back as JSON. An endpoint answer does not know gives 404 with an
 * empty body, and a body that will not parse gives 400 with {}. answer, storePurchases and
 * syncProgress share two maps. purchases holds each user's items keyed by their upper-cased uuid,
 * in insertion order; progress is keyed by provider:id. answer is synchronized, so these maps see
 * one request at a time. Syncs return only entries whose serverTimestamp is newer than the
 * caller's lastUpdated or lastServerTime. Progress transactions apply only above the highest seqId
 * already recorded for their trSourceId. stop does nothing until start has run.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's own server (not rebuilt here): a small HTTP server on loopback that
 * answers the endpoints PuzzleApi calls. The catalogue's headers and details come from a data
 * file; purchases and progress are kept per user while it runs; in-app purchases are never
 * verified (unpaid). It also serves the catalogue's remote pictures (GET images/ and thumbnails/)
 * from the placeholder JPEGs in stubs/gameserver/images.
 */
public class GameServer {

    public static final int DEFAULT_PORT = 8765;
    /** Placeholder pictures, one <uuid>.jpg each, kept beside this file. */
    public static final File IMAGES = new File("stubs/gameserver/images");

    private final JSONObject catalogue;
    private final Map<String, Map<String, JSONObject>> purchases = new HashMap<>();
    private final Map<String, JSONObject> progress = new HashMap<>();
    private HttpServer server;

    /** catalogue: {version, httpBaseUrl, imageBaseUrl, sections:[...], details:[StoreItem + sectionId + updated]} */
    public GameServer(JSONObject catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String file = args.length > 1 ? args[1] : "stubs/gameserver/catalogue.json";
        new GameServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))).start(port);
        System.out.println("game server on http://127.0.0.1:" + port + "/");
    }

    /** Starts on 127.0.0.1 (port 0 takes a free one) and gives the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/") || path.startsWith("/thumbnails/")) {
            // The catalogue's remote pictures: GET <imageBaseUrl>images|thumbnails/<uuid>.jpg, one placeholder per uuid.
            File picture = new File(IMAGES, path.substring(path.lastIndexOf('/') + 1));
            send(exchange, picture.isFile() ? 200 : 404, "image/jpeg", picture.isFile() ? Files.readAllBytes(picture.toPath()) : new byte[0]);
            return;
        }
        String reply;
        int status = 200;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            reply = answer(path.substring(1), body);
        } catch (JSONException e) {
            status = 400;
            reply = "{}";
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        if (reply == null) status = 404;
        send(exchange, status, "application/json; charset=utf-8", bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String endpoint, JSONObject body) throws JSONException {
        switch (endpoint) {
            case "getPuzzleSectionHeaders":
                if (catalogue.optInt("version") <= body.optInt("version")) return "{}";
                JSONObject headers = new JSONObject();
                headers.put("version", catalogue.optInt("version"));
                headers.put("httpBaseUrl", catalogue.optString("httpBaseUrl"));
                headers.put("imageBaseUrl", catalogue.optString("imageBaseUrl"));
                headers.put("sections", catalogue.optJSONArray("sections"));
                return headers.toString();
            case "getPuzzleSectionDetails":
                JSONArray details = new JSONArray();
                JSONArray all = catalogue.optJSONArray("details");
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (all.getJSONObject(i).optLong("updated") > body.optLong("lastUpdated")) details.put(all.get(i));
                }
                return details.toString();
            case "addUserPurchasedItems":
                return new JSONObject().put("serverTimestamp", storePurchases(body)).toString();
            case "syncUserPurchasedItems":
                storePurchases(body);
                JSONArray newer = new JSONArray();
                for (JSONObject item : userPurchases(body.optString("uniqueUserId")).values()) {
                    if (item.optLong("serverTimestamp") > body.optLong("lastUpdated")) newer.put(item);
                }
                return newer.toString();
            case "removeUserPurchasedItem":
                return String.valueOf(userPurchases(body.optString("uniqueUserId"))
                        .remove(body.optString("purchasedItemUuid").toUpperCase()) != null);
            case "syncUserProgressData":
                return syncProgress(new JSONObject(body.optString("userInfo", "{}")),
                        new JSONObject(body.optString("progressData", "{}"))).toString();
            case "verifyInAppPurchase":
                return "false";
            default:
                return null;
        }
    }

    private Map<String, JSONObject> userPurchases(String user) {
        if (!purchases.containsKey(user)) purchases.put(user, new LinkedHashMap<String, JSONObject>());
        return purchases.get(user);
    }

    private long storePurchases(JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        String items = body.optString("purchasedItems", "[]");
        JSONArray array = new JSONArray(items.length() > 0 ? items : "[]");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            item.put("serverTimestamp", now);
            userPurchases(body.optString("uniqueUserId")).put(item.optString("uuid").toUpperCase(), item);
        }
        return now;
    }

    /** The first sync of a user takes the install's counts; later ones add the install's new transactions. */
    private JSONObject syncProgress(JSONObject user, JSONObject data) throws JSONException {
        String key = user.optString("provider") + ":" + user.optString("id");
        JSONObject state = progress.get(key);
        if (state == null) {
            state = new JSONObject().put("adFree", data.optBoolean("adFree")).put("coinCount", data.optInt("coinCount"))
                    .put("starCount", data.optInt("starCount")).put("lastAchievement", data.optLong("lastAchievement"))
                    .put("completedPuzzles", new JSONArray()).put("sequences", new JSONObject());
            progress.put(key, state);
            // The counts already hold this install's transactions: they only count as applied.
            JSONArray held = data.optJSONArray("transactions");
            if (held != null && held.length() > 0) {
                state.getJSONObject("sequences").put(data.optString("trSourceId"), held.getJSONObject(held.length() - 1).optLong("seqId"));
            }
        } else {
            JSONObject sequences = state.getJSONObject("sequences");
            String source = data.optString("trSourceId");
            long applied = sequences.optLong(source, 0);
            JSONArray transactions = data.optJSONArray("transactions");
            for (int i = 0; transactions != null && i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                long seqId = transaction.optLong("seqId");
                if (seqId <= applied) continue;
                applied = seqId;
                if (transaction.has("coinCount")) state.put("coinCount", state.optInt("coinCount") + transaction.optInt("coinCount"));
                if (transaction.has("starCount")) state.put("starCount", state.optInt("starCount") + transaction.optInt("starCount"));
                if (transaction.has("adFree")) state.put("adFree", state.optBoolean("adFree") || transaction.optBoolean("adFree"));
                if (transaction.has("lastAchievement")) state.put("lastAchievement", transaction.optLong("lastAchievement"));
            }
            sequences.put(source, applied);
        }
        long now = System.currentTimeMillis();
        JSONArray completed = state.getJSONArray("completedPuzzles");
        JSONArray uploaded = data.optJSONArray("completedPuzzles");
        for (int i = 0; uploaded != null && i < uploaded.length(); i++) {
            completed.put(uploaded.getJSONObject(i).put("serverTimestamp", now));
        }
        JSONArray newer = new JSONArray();
        for (int i = 0; i < completed.length(); i++) {
            if (completed.getJSONObject(i).optLong("serverTimestamp") > data.optLong("lastServerTime")) newer.put(completed.get(i));
        }
        return new JSONObject().put("adFree", state.optBoolean("adFree")).put("coinCount", state.optInt("coinCount"))
                .put("starCount", state.optInt("starCount")).put("lastAchievement", state.optLong("lastAchievement"))
                .put("completedPuzzles", newer).put("serverTimestamp", now);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
