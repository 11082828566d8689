/*
 * Robolectric tests of SyncService against a local ShopServer, checking both what the server
 * received and what the Room database holds afterwards. Each test gets a server on a free port, a
 * saved server URL, a new SyncService and the database singleton. tearDown destroys the service,
 * stops the server, closes the database and clears the singleton so the next test builds a fresh
 * one. Database work runs off the main thread through inDb, and await turns each callback into a
 * string so outcomes compare as text.
 */
package com.example.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Application app;
    private ShopServer server;
    private SyncService syncService;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server choose a free port, which getPort reports.
        server = new ShopServer(0, null);
        // Saved without a trailing slash; serverUrl() shows the base SyncService reports, which
        // has one.
        saveServerUrl("http://127.0.0.1:" + server.getPort());
        // Built after the URL is saved, so it starts out pointing at this server.
        syncService = new SyncService(app);
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        syncService.destroy();
        server.stop();
        db.close();
        // The field is private, so reflection clears it. Otherwise getInstance would hand the next
        // test this closed database.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void saveServerUrl(String url) {
        AppSettings settings = new AppSettings();
        settings.setServerUrl(url);
        new SettingsManager(app).saveSettings(settings);
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    private void useServer(JsonArray catalogue) throws Exception {
        // The old server is stopped first. The new one gets its own free port, so the URL has to
        // be saved again.
        server.stop();
        server = new ShopServer(0, catalogue);
        saveServerUrl(serverUrl());
    }

    // Room refuses queries on the main thread, which is the test's own
    private static <T> T inDb(Callable<T> work) throws Exception {
        // A fresh single thread per call, with 30 seconds as the bound for a stuck query.
        return Executors.newSingleThreadExecutor().submit(work).get(30, TimeUnit.SECONDS);
    }

    // Runs one SyncService call and returns "ok: " or "error: " with the callback's message
    private static String await(Consumer<SyncCallback> call) throws Exception {
        // Completes with whichever callback fires first.
        CompletableFuture<String> result = new CompletableFuture<>();
        call.accept(new SyncCallback() {
            @Override
            public void onSuccess(String message) {
                result.complete("ok: " + message);
            }

            @Override
            public void onError(String message) {
                result.complete("error: " + message);
            }
        });
        // Sixty seconds bounds a call whose callback never comes.
        return result.get(60, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 seconds, for work that reports no callback.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Every sale totals 8.00 with two breads at 5.00. A weight above 0 adds an apples line priced
     * 3.00, whose quantity and weight both equal that weight. The sale goes in first so its
     * generated id can be put on each item.
     */
    private long recordSale(String saleNumber, double weight) throws Exception {
        return inDb(() -> {
            Sale sale = new Sale();
            sale.setSaleNumber(saleNumber);
            sale.setCashierName("Ann");
            sale.setTotalAmount(8.00);
            long saleId = db.saleDao().insert(sale);
            SaleItem bread = new SaleItem();
            bread.setSaleId(saleId);
            bread.setProductName("Bread");
            bread.setQuantity(2);
            bread.setTotalPrice(5.00);
            db.saleItemDao().insert(bread);
            if (weight > 0) {
                SaleItem apples = new SaleItem();
                apples.setSaleId(saleId);
                apples.setProductName("Apples");
                apples.setQuantity(weight);
                apples.setWeight(weight);
                apples.setTotalPrice(3.00);
                db.saleItemDao().insert(apples);
            }
            return saleId;
        });
    }

    /**
     * The androidUuid is "uuid-" plus the name, which the download test matches on. sync is left
     * false, so the product counts as unsynced.
     */
    private Product addProduct(String name, double stock, double reorderLevel) throws Exception {
        Product product = new Product();
        product.setName(name);
        product.setStockQuantity(stock);
        product.setReorderLevel(reorderLevel);
        product.setAndroidUuid("uuid-" + name);
        // Copies the generated id back, so later update calls reach this row.
        product.setId(inDb(() -> db.productDao().insert(product)));
        return product;
    }

    /**
     * Every catalogue entry has price 1.25 and stock 12. The download test checks the 12 on every
     * row it matched or inserted.
     */
    private static JsonObject serverProduct(int serverId, String name) {
        JsonObject product = new JsonObject();
        product.addProperty("serverId", serverId);
        product.addProperty("name", name);
        product.addProperty("price", 1.25);
        product.addProperty("stockQuantity", 12);
        return product;
    }

    /**
     * Scans all rows for an exact name and returns null when none has it.
     */
    private Product local(String name) throws Exception {
        for (Product product : inDb(() -> db.productDao().getAllProducts())) {
            if (product.getName().equals(name)) {
                return product;
            }
        }
        return null;
    }

    private List<Sale> allSales() throws Exception {
        return inDb(() -> db.saleDao().getAllSales());
    }

    @Test
    public void settingsChangesReachALiveSyncService() {
        String first = serverUrl();
        assertEquals(first, syncService.getCurrentBaseUrl());

        saveServerUrl("http://127.0.0.1:1234");
        // Broadcasts are delivered on the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:1234/", syncService.getCurrentBaseUrl());

        syncService.destroy();
        saveServerUrl("http://127.0.0.1:5678");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:1234/", syncService.getCurrentBaseUrl());
    }

    @Test
    public void usesTheDefaultUrlUntilOneIsSaved() {
        // With the preferences emptied, getSettings returns null and the new service falls back to
        // the base URL this assertion names.
        app.getSharedPreferences("AppSettings", 0).edit().clear().commit();
        SyncService unconfigured = new SyncService(app);
        assertEquals("https://pos.example/API/", unconfigured.getCurrentBaseUrl());
        unconfigured.destroy();
    }

    @Test
    public void testConnectionReachesTheServerOrSaysItCannot() throws Exception {
        assertEquals("ok: ✅ Connected to server successfully\n" + serverUrl(),
                await(syncService::testConnection));

        int closedPort;
        // Opening and then closing a socket yields a port nothing listens on, so the check fails
        // with the connection error.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        saveServerUrl("http://127.0.0.1:" + closedPort);
        assertEquals("error: ❌ Cannot connect to server at:\nhttp://127.0.0.1:" + closedPort + "/",
                await(syncService::testConnection));
    }

    @Test
    public void uploadSalesSendsEachSaleOnceWithItsItems() throws Exception {
        long weighedSaleId = recordSale("S-1", 0.75);
        recordSale("S-2", 0);

        assertTrue(await(syncService::uploadSales).startsWith("ok: ✅ Sales uploaded successfully"));
        List<JsonObject> sent = server.getSales();
        assertEquals(2, sent.size());
        // The server's order of sales is not relied on, so the weighed sale is picked by its
        // number.
        JsonObject weighed = sent.get(0).get("saleNumber").getAsString().equals("S-1") ? sent.get(0) : sent.get(1);
        assertEquals(2, weighed.getAsJsonArray("items").size());
        // Item 1 is the apples line, inserted after the bread.
        assertEquals(0.75, weighed.getAsJsonArray("items").get(1).getAsJsonObject().get("weight").getAsDouble(), 0);
        for (Sale sale : allSales()) {
            assertEquals("synced", sale.getSyncStatus());
            assertEquals("synced", sale.getRemoteState());
            assertNotNull(sale.getLastSyncAttempt());
            // One attempt each, counted on the upload that succeeded.
            assertEquals(1, sale.getSyncAttempts());
        }
        for (SaleItem item : inDb(() -> db.saleItemDao().getItemsBySaleId(weighedSaleId))) {
            assertEquals("synced", item.getSyncStatus());
        }

        // A second upload finds nothing pending and still succeeds, and the server's count stays
        // at two.
        assertTrue(await(syncService::uploadSales).startsWith("ok: "));
        assertEquals(2, server.getSales().size());
    }

    @Test
    public void aSaleTheServerDidNotTakeStaysPending() throws Exception {
        recordSale("S-1", 0);
        // With the server gone the upload fails. The attempt is still counted, but the status
        // stays pending.
        server.stop();

        assertTrue(await(syncService::uploadSales).startsWith("error: ❌ Failed to upload sales"));
        Sale sale = allSales().get(0);
        assertEquals("pending", sale.getSyncStatus());
        assertEquals(1, sale.getSyncAttempts());
    }

    @Test
    public void uploadProductsSendsTheUnsyncedOnes() throws Exception {
        addProduct("Bread", 10, 2);
        addProduct("Milk", 4, 2);

        assertTrue(await(syncService::uploadProducts).startsWith("ok: ✅ Products uploaded successfully"));
        assertEquals(2, server.getProducts().size());
        // The stored product carries a positive serverId, and afterwards no local product is left
        // unsynced.
        assertTrue(server.getProducts().get(0).get("serverId").getAsInt() > 0);
        assertTrue(inDb(() -> db.productDao().getUnsyncedProducts()).isEmpty());
    }

    @Test
    public void downloadProductsUpdatesMatchesInOrderAndInsertsTheRest() throws Exception {
        Product bySeverId = addProduct("Milk", 0, 0);
        bySeverId.setServerId(1);
        Product byRemoteId = addProduct("Eggs", 0, 0);
        byRemoteId.setRemoteId(20);
        Product byUuid = addProduct("Tea", 0, 0);
        Product byBarcode = addProduct("Rice", 0, 0);
        byBarcode.setBarcode("400");
        Product byCode = addProduct("Salt", 0, 0);
        byCode.setProductCode("SALT-5");
        Product byName = addProduct("Flour", 0, 0);
        Product partName = addProduct("Brown Sugar", 0, 0);
        // Edited here and not uploaded yet: the download must not undo the edit
        Product edited = addProduct("Butter", 3, 0);
        edited.setServerId(8);
        edited.setPrice(9.99);
        // The seven matched rows are marked synced, so the download may overwrite them. Butter is
        // saved with serverId 8 and price 9.99 but left unsynced.
        inDb(() -> {
            for (Product p : new Product[]{bySeverId, byRemoteId, byUuid, byBarcode, byCode, byName, partName}) {
                p.setSync(true);
                db.productDao().update(p);
            }
            db.productDao().update(edited);
            return null;
        });

        JsonArray catalogue = new JsonArray();
        // Named "Salt", yet it lands on the Milk row through serverId 1, so serverId outranks the
        // name.
        catalogue.add(serverProduct(1, "Salt"));
        JsonObject eggs = serverProduct(2, "Eggs x12");
        eggs.addProperty("remoteId", 20);
        catalogue.add(eggs);
        JsonObject tea = serverProduct(3, "Green Tea");
        tea.addProperty("androidUuid", "uuid-Tea");
        catalogue.add(tea);
        JsonObject rice = serverProduct(4, "Basmati Rice");
        rice.addProperty("barcode", "400");
        catalogue.add(rice);
        JsonObject salt = serverProduct(5, "Sea Salt");
        // Lower-case "salt-5" still matches the row with "SALT-5".
        salt.addProperty("productCode", "salt-5");
        catalogue.add(salt);
        // "flour" matches "Flour" by name. "Sugar" matches nothing, since "Brown Sugar" is not the
        // same name, so it is inserted.
        catalogue.add(serverProduct(6, "flour"));
        catalogue.add(serverProduct(7, "Sugar"));
        // Shares serverId 8 with the edited Butter, which keeps price 9.99 and stock 3 because it
        // is unsynced.
        catalogue.add(serverProduct(8, "Butter"));
        useServer(catalogue);

        assertTrue(await(syncService::downloadProducts).startsWith("ok: ✅ Products downloaded"));
        // The eight local rows plus the inserted Sugar make nine.
        assertEquals(9, inDb(() -> db.productDao().getAllProducts()).size());
        String[] expected = {"Salt", "Eggs x12", "Green Tea", "Basmati Rice", "Sea Salt", "flour", "Sugar"};
        // Only the first five matches are checked for keeping their local ids.
        long[] ids = {bySeverId.getId(), byRemoteId.getId(), byUuid.getId(), byBarcode.getId(), byCode.getId()};
        for (int i = 0; i < expected.length; i++) {
            Product product = local(expected[i]);
            // Server ids 1 to 7 follow catalogue order, so entry i expects i + 1.
            assertEquals(expected[i], i + 1, product.getServerId());
            assertEquals(12, product.getStockQuantity(), 0);
            assertTrue(product.isSync());
            if (i < ids.length) {
                assertEquals(expected[i], ids[i], product.getId());
            }
        }
        assertNotNull(local("Sugar").getAndroidUuid());
        assertEquals(0, local("Brown Sugar").getServerId());
        assertEquals(9.99, local("Butter").getPrice(), 0);
        assertEquals(3, local("Butter").getStockQuantity(), 0);
        assertFalse(local("Butter").isSync());
    }

    @Test
    public void syncNowUploadsThenDownloads() throws Exception {
        recordSale("S-1", 0.75);
        addProduct("Bread", 10, 2);
        JsonArray catalogue = new JsonArray();
        catalogue.add(serverProduct(50, "Cheese"));
        useServer(catalogue);

        // The step names are joined with commas, and the base URL follows on its own line.
        assertEquals("ok: ✅ Sales uploaded, Products uploaded, Products downloaded\nServer: " + serverUrl(),
                await(syncService::syncNow));
        assertEquals(1, server.getSales().size());
        assertEquals("synced", allSales().get(0).getSyncStatus());
        // The download came after the upload, so the uploaded bread comes back as the same row
        assertEquals(2, inDb(() -> db.productDao().getAllProducts()).size());
        // 51 comes after Cheese's 50 in the server's numbering, and only two rows exist, so Bread
        // was matched and not copied.
        assertEquals(51, local("Bread").getServerId());
        assertEquals(50, local("Cheese").getServerId());
    }

    @Test
    public void syncNowReportsAServerItCannotReachOrThatFailsEveryStep() throws Exception {
        server.stop();
        // With nothing listening, syncNow stops at the connection check. The URL is on the same
        // line here, unlike testConnection's message.
        assertEquals("error: ❌ Cannot connect to server at: " + serverUrl(), await(syncService::syncNow));

        // Answers the connection check, then fails each sync call with HTTP 500
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // endsWith accepts any prefix before the path, so the check answers whatever base path
            // is used.
            boolean check = exchange.getRequestURI().getPath().endsWith("/check_connection");
            byte[] body = ("{\"success\":" + check + ",\"message\":\"Server error\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(check ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            recordSale("S-1", 0);
            addProduct("Bread", 10, 2);
            saveServerUrl("http://127.0.0.1:" + failing.getAddress().getPort());
            // The connection check passes, so this failure comes from the sync steps themselves.
            assertTrue(await(syncService::syncNow).startsWith("error: ❌ Sync failed"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void backgroundAndForcedSyncsRunTheSameSteps() throws Exception {
        recordSale("S-1", 0);
        addProduct("Bread", 10, 2);

        // There is no callback here, so the test polls for both uploads and then for the local
        // results.
        syncService.syncInBackground();
        waitFor(() -> server.getSales().size() == 1 && server.getProducts().size() == 1);
        // Bread gets serverId 1 from the first upload.
        waitFor(() -> local("Bread").getServerId() == 1 && allSales().get(0).getSyncStatus().equals("synced"));

        assertTrue(await(syncService::forceResyncAll).startsWith("ok: ✅ Sales uploaded, Products uploaded"));
        // The forced run sends the already synced sale again, while the server's product list
        // stays at one.
        assertEquals(2, server.getSales().size());
        assertEquals(1, server.getProducts().size());
        assertEquals("synced", allSales().get(0).getSyncStatus());
        assertTrue(inDb(() -> db.productDao().getUnsyncedProducts()).isEmpty());
    }

    @Test
    public void debugLocalDatabaseCountsWhatIsStored() throws Exception {
        // Apples is weighed and synced, with stock 3 below level 5, so it counts as low. Bread has
        // stock 0, so it counts as out of stock. Milk at 20 over 5 counts as neither. That leaves
        // two unsynced products, two pending sales and one sale with a weighed line.
        Product apples = addProduct("Apples", 3, 5);
        apples.setWeighedProduct(true);
        apples.setSync(true);
        inDb(() -> {
            db.productDao().update(apples);
            return null;
        });
        addProduct("Bread", 0, 2);
        addProduct("Milk", 20, 5);
        recordSale("S-1", 0.75);
        recordSale("S-2", 0);

        assertEquals("ok: ✅ Local Database Stats:\n"
                        + "Server URL: " + serverUrl() + "\n"
                        + "Total Products: 3\n"
                        + "Weighed Products: 1\n"
                        + "Unit Products: 2\n"
                        + "Out of Stock: 1\n"
                        + "Low Stock: 1\n"
                        + "Total Sales: 2\n"
                        + "Sales with Weighed Items: 1\n"
                        + "Unsynced Sales: 2\n"
                        + "Unsynced Products: 2",
                await(syncService::debugLocalDatabase));
    }

    @Test
    public void clearAllSyncStatusMakesEverythingUnsyncedAgain() throws Exception {
        recordSale("S-1", 0);
        addProduct("Bread", 10, 2);
        await(syncService::syncNow);
        assertTrue(inDb(() -> db.saleDao().getUnsyncedSales().isEmpty()));

        // Returns without a callback, so the test polls until the sale and the product are both
        // unsynced again, then checks the attempt count is back to 0.
        syncService.clearAllSyncStatus();
        waitFor(() -> inDb(() -> db.saleDao().getUnsyncedSales().size() == 1
                && db.productDao().getUnsyncedProducts().size() == 1));
        assertEquals(0, allSales().get(0).getSyncAttempts());
    }
}
