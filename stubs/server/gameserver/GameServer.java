/*
 * Stand-in for the game's server (it can't be had here): a plain in-memory HTTP server on
 * loopback for the endpoints NetConstants names. Accounts, the auth cookie, the catalogue (the
 * app's bundled one plus a few items only the server has), item images, scenes per user, the item
 * of the day and purchases. Errors answer a non-200 status with ErrorMessage.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class GameServer {

    private static final String COOKIE = ".ASPXAUTH";

    private static final String[] ITEM_TYPES = {"Appearance", "Room", "Dress", "Interior"};

    private static final String[] CATALOGUE_FIELDS = {"AppearanceItems", "RoomItems", "DressItems", "InteriorItems"};

    private static final String[] SERVER_TYPES = {"appearance", "room", "dress", "interior"};

    private final HttpServer http;

    private final String host;

    private final JSONObject catalogue;

    private final File assets;

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private final Map<String, Account> sessions = new HashMap<String, Account>();

    private long nextSceneId = 1;

    private volatile boolean down;

    private static class Account {
        String password;
        final Set<String> owned = new HashSet<String>();
        final Map<Long, JSONObject> scenes = new LinkedHashMap<Long, JSONObject>();
        final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
        boolean itemOfDayTaken;
    }

    public GameServer(File bundledCatalogue) throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        assets = bundledCatalogue.getParentFile();
        catalogue = new JSONObject(new String(Files.readAllBytes(bundledCatalogue.toPath()), StandardCharsets.UTF_8));
        catalogue.getJSONArray("AppearanceItems").put(item(152, 5, "hair03", true, null));
        catalogue.getJSONArray("InteriorItems").put(item(405, 5, "clock01", true, null));
        catalogue.getJSONArray("DressItems").put(item(308, 3, "necklace02", false, null));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the game is to use, for its dressuphome.host setting. */
    public String getHost() {
        return host;
    }

    /** While down, every request fails as if nothing answered. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        down = false;
    }

    /** The scenes the user has on the server, by id. */
    public synchronized Map<Long, JSONObject> getScenes(String user) {
        return new HashMap<Long, JSONObject>(accounts.get(user).scenes);
    }

    /** Whether the user owns the item of the given type name ("Dress", ...) and id. */
    public synchronized boolean owns(String user, String type, long itemId) {
        return accounts.get(user).owned.contains(type + ":" + itemId);
    }

    private JSONObject item(long id, int category, String name, boolean free, String store) {
        JSONObject item = new JSONObject();
        try {
            item.put("Id", id).put("CategoryId", category).put("Name", name).put("IsFree", free)
                    .put("photoPath", host + "/Images/" + name + ".png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return item;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (down) {
                exchange.close();
                return;
            }
            synchronized (this) {
                route(exchange);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (path.equals("/Api/Account/Register") || path.equals("/Api/Account/Login")) {
            JSONObject body = new JSONObject(read(exchange));
            String name = body.optString("Username");
            String password = body.optString("Password");
            Account account = accounts.get(name);
            if (path.endsWith("Register")) {
                if (account != null) {
                    send(exchange, 400, error("UserAlreadyExistsException"));
                    return;
                }
                if (password.length() < 6) {
                    send(exchange, 400, error("PasswordTooShortException"));
                    return;
                }
                if (!password.equals(body.optString("ConfirmPassword"))) {
                    send(exchange, 400, error("Passwords do not match"));
                    return;
                }
                account = new Account();
                account.password = password;
                accounts.put(name, account);
            } else if (account == null || !account.password.equals(password)) {
                send(exchange, 401, error("InvalidCredentialsException"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, account);
            exchange.getResponseHeaders().add("Set-Cookie",
                    COOKIE + "=" + token + "; expires=Fri, 31 Dec 2100 23:59:59 GMT; path=/; HttpOnly");
            send(exchange, 200, new JSONObject().put("Success", true));
            return;
        }

        if (path.startsWith("/Images/")) {
            String name = path.substring("/Images/".length());
            byte[] photo = null;
            for (Account account : accounts.values()) {
                for (Map.Entry<Long, byte[]> entry : account.photos.entrySet()) {
                    if (name.equals("Scene" + entry.getKey() + ".png")) {
                        photo = entry.getValue();
                    }
                }
            }
            sendBytes(exchange, photo != null ? photo : png(name));
            return;
        }

        if (path.startsWith("/Api/Images/Get") && path.endsWith("Image")) {
            String type = path.substring("/Api/Images/Get".length(), path.length() - "Image".length());
            JSONObject item = find(type, query.get(type + "ItemId"));
            if (item == null) {
                send(exchange, 404, error("ItemNotFoundException"));
            } else {
                sendBytes(exchange, png(item.getString("Name") + ("true".equals(query.get("getZoomImage")) ? "Zoom" : "")));
            }
            return;
        }

        Account user = sessions.get(token(exchange.getRequestHeaders().getFirst("Cookie")));
        if (user == null) {
            send(exchange, 401, error("Unauthorized"));
            return;
        }

        if (path.equals("/Api/UserSuite/GetItems")) {
            JSONObject answer = new JSONObject();
            for (int i = 0; i < CATALOGUE_FIELDS.length; i++) {
                JSONArray items = catalogue.getJSONArray(CATALOGUE_FIELDS[i]);
                JSONArray copy = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = new JSONObject(items.getJSONObject(j).toString());
                    item.put("IsPurchased", user.owned.contains(ITEM_TYPES[i] + ":" + item.getLong("Id")));
                    copy.put(item);
                }
                answer.put(CATALOGUE_FIELDS[i], copy);
            }
            send(exchange, 200, answer);
        } else if (path.equals("/Api/UserSuite/GetAllUserSuite")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, JSONObject> scene : user.scenes.entrySet()) {
                list.put(new JSONObject().put("Id", scene.getKey()).put("Name", scene.getValue().getString("Name"))
                        .put("LastChangedDate", scene.getValue().getString("LastChangedDate"))
                        .put("photoPath", host + "/Images/Scene" + scene.getKey() + ".png"));
            }
            send(exchange, 200, list);
        } else if (path.equals("/Api/UserSuite/GetUserSuite")) {
            JSONObject scene = user.scenes.get(Long.valueOf(query.get("userSuiteId")));
            send(exchange, scene == null ? 404 : 200, scene == null ? error("SceneNotFoundException") : scene);
        } else if (path.equals("/Api/UserSuite/UpdateUserSuite")) {
            JSONObject scene = new JSONObject(read(exchange));
            long id = scene.optLong("Id");
            if (!user.scenes.containsKey(id)) {
                id = nextSceneId++;
            }
            scene.put("Id", id);
            JSONArray rooms = scene.optJSONArray("Rooms");
            for (int i = 0; rooms != null && i < rooms.length(); i++) {
                JSONArray items = rooms.getJSONObject(i).getJSONArray("InteriorItems");
                for (int j = 0; j < items.length(); j++) {
                    // The server keeps isModel as a true/false flag, however the client sends it.
                    JSONObject item = items.getJSONObject(j);
                    item.put("isModel", item.optBoolean("isModel") || item.optInt("isModel") == 1);
                }
            }
            user.scenes.put(id, scene);
            if (scene.has("ImageSuite")) {
                user.photos.put(id, Base64.getMimeDecoder().decode(scene.getString("ImageSuite")));
            }
            send(exchange, 200, new JSONObject().put("Success", true).put("Data", new JSONObject().put("Id", id)));
        } else if (path.equals("/Api/UserSuite/DeleteUserSuite")) {
            boolean found = user.scenes.remove(Long.valueOf(query.get("userSuiteId"))) != null;
            send(exchange, found ? 200 : 404, found ? new JSONObject().put("Success", true) : error("SceneNotFoundException"));
        } else if (path.equals("/Api/UserSuite/GetItemOfDay")) {
            JSONObject answer = new JSONObject().put("Success", !user.itemOfDayTaken);
            if (!user.itemOfDayTaken) {
                answer.put("Data", find("Dress", "308").put("ItemType", SERVER_TYPES[2]));
            }
            send(exchange, 200, answer);
        } else if (path.equals("/Api/UserSuite/SubmitItemOfDay")) {
            int type = Arrays.asList(SERVER_TYPES).indexOf(query.get("itemType"));
            user.itemOfDayTaken = true;
            user.owned.add(ITEM_TYPES[type] + ":" + query.get("itemId"));
            send(exchange, 200, new JSONObject().put("Success", true));
        } else if (path.matches("/Api/\\w+Items/Buy\\w+Item")) {
            String type = path.substring("/Api/".length(), path.indexOf("Items/"));
            String id = query.get(type + "ItemId");
            boolean found = find(type, id) != null;
            if (found) {
                user.owned.add(type + ":" + id);
            }
            send(exchange, found ? 200 : 404, found ? new JSONObject().put("Success", true) : error("ItemNotFoundException"));
        } else {
            send(exchange, 404, error("NotFound"));
        }
    }

    private JSONObject find(String type, String id) throws JSONException {
        int index = Arrays.asList(ITEM_TYPES).indexOf(type);
        if (index < 0 || id == null) {
            return null;
        }
        JSONArray items = catalogue.getJSONArray(CATALOGUE_FIELDS[index]);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getLong("Id")).equals(id)) {
                return new JSONObject(items.getJSONObject(i).toString());
            }
        }
        return null;
    }

    private static String token(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("ErrorMessage", message);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void sendBytes(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A plain picture for the item image or thumbnail of the name ("hair03", "hair03Zoom",
     * "Appearance/hair04.png"): the shape and size of a bundled picture of the same kind (hair01
     * for hair03), else a block the size of a small decoration, in a colour of the item's own: the name's hash is
     * spread over the hues, so that names one character apart get colours far apart.
     */
    private byte[] png(String name) throws IOException {
        String base = new File(name).getName().replace(".png", "");
        String kind = base.replaceAll("\\d+", "\\\\d+") + "\\.png";
        BufferedImage shape = null;
        try (Stream<Path> files = Files.walk(assets.toPath())) {
            Optional<Path> sibling = files.filter(file -> file.getFileName().toString().matches(kind)).findFirst();
            if (sibling.isPresent()) {
                shape = ImageIO.read(sibling.get().toFile());
            }
        }
        int width = shape == null ? 240 : shape.getWidth();
        int height = shape == null ? 240 : shape.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int colour = Color.HSBtoRGB((base.replace("Zoom", "").hashCode() * 0x9E3779B9 >>> 24) / 255f, 0.7f, 0.9f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (shape == null || (shape.getRGB(x, y) >>> 24) != 0) {
                    image.setRGB(x, y, colour);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
