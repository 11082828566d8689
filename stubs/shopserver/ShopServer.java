/*
 * Stand-in for the shop's server, which can't be had here: a small working server on the JDK's
 * own HTTP server that answers the four calls of com.example.pos.ApiService. It keeps what it is
 * sent in memory: the uploaded sales with their items, and a product catalogue that uploads add
 * to or update and that downloads read, so that a product uploaded by one till reaches another.
 *
 * Start: java ... shopserver.ShopServer PORT [PRODUCTS_JSON], the optional file holding a JSON
 * array of products as the first catalogue (see README.md).
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ShopServer {
    private static final String API_KEY_HEADER = "X-API-Key";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<JsonObject> products = new ArrayList<>();
    private final List<JsonObject> sales = new ArrayList<>();
    private int lastServerId;

    public ShopServer(int port, JsonArray catalogue) throws IOException {
        if (catalogue != null) {
            for (JsonElement product : catalogue) {
                saveProduct(product.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ShopServer PORT [PRODUCTS_JSON]");
            System.exit(2);
        }
        JsonArray catalogue = args.length > 1
                ? JsonParser.parseString(Files.readString(Paths.get(args[1]))).getAsJsonArray()
                : null;
        ShopServer shopServer = new ShopServer(Integer.parseInt(args[0]), catalogue);
        System.out.println("Shop server stand-in at http://127.0.0.1:" + shopServer.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> getSales() {
        return new ArrayList<>(sales);
    }

    public synchronized List<JsonObject> getProducts() {
        return new ArrayList<>(products);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = path.substring(path.lastIndexOf('/') + 1);
        String method = exchange.getRequestMethod();
        JsonObject answer;
        int status = 200;
        try {
            if (exchange.getRequestHeaders().getFirst(API_KEY_HEADER) == null) {
                status = 401;
                answer = result(false, "Missing API key");
            } else if (route.equals("check_connection") && method.equals("GET")) {
                answer = result(true, "Connected");
            } else if (route.equals("get_products") && method.equals("GET")) {
                answer = result(true, products.size() + " products");
                answer.add("data", gson.toJsonTree(products));
            } else if (route.equals("sync_sale") && method.equals("POST")) {
                answer = syncSale(readBody(exchange));
            } else if (route.equals("sync_products") && method.equals("POST")) {
                answer = syncProducts(readBody(exchange));
            } else {
                status = 404;
                answer = result(false, "No such call: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            answer = result(false, "Bad request: " + e.getMessage());
        }
        if (!answer.get("success").getAsBoolean() && status == 200) {
            status = 400;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject syncSale(JsonObject body) {
        JsonElement sale = body.get("sale");
        JsonElement items = body.get("items");
        if (sale == null || !sale.isJsonObject() || items == null || !items.isJsonArray()) {
            return result(false, "A sale and its items are needed");
        }
        JsonObject stored = sale.getAsJsonObject().deepCopy();
        stored.add("items", items.deepCopy());
        sales.add(stored);
        return result(true, "Sale stored with " + items.getAsJsonArray().size() + " items");
    }

    private JsonObject syncProducts(JsonObject body) {
        JsonElement uploaded = body.get("products");
        if (uploaded == null || !uploaded.isJsonArray()) {
            return result(false, "A list of products is needed");
        }
        for (JsonElement product : uploaded.getAsJsonArray()) {
            if (!product.isJsonObject() || !product.getAsJsonObject().has("name")) {
                return result(false, "Each product needs a name");
            }
        }
        int added = 0;
        for (JsonElement product : uploaded.getAsJsonArray()) {
            if (saveProduct(product.getAsJsonObject())) {
                added++;
            }
        }
        return result(true, added + " products added, "
                + (uploaded.getAsJsonArray().size() - added) + " updated");
    }

    // Updates the product with the same serverId, else the same androidUuid; else adds it with
    // a new serverId. True when it was added.
    private boolean saveProduct(JsonObject product) {
        JsonObject copy = product.deepCopy();
        copy.remove("id");
        copy.remove("sync");
        int serverId = intOf(copy, "serverId");
        String androidUuid = stringOf(copy, "androidUuid");
        for (int i = 0; i < products.size(); i++) {
            JsonObject known = products.get(i);
            boolean sameId = serverId > 0 && intOf(known, "serverId") == serverId;
            boolean sameUuid = androidUuid != null && androidUuid.equals(stringOf(known, "androidUuid"));
            if (sameId || sameUuid) {
                copy.addProperty("serverId", intOf(known, "serverId"));
                products.set(i, copy);
                return false;
            }
        }
        if (serverId <= 0) {
            serverId = ++lastServerId;
        }
        lastServerId = Math.max(lastServerId, serverId);
        copy.addProperty("serverId", serverId);
        products.add(copy);
        return true;
    }

    private static int intOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("message", message);
        return result;
    }
}
