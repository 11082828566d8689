/*
 * Moves point-of-sale data between the local database reached through AppDatabase and a remote
 * HTTP API, using a Retrofit service built from a base URL read from settings. The constructor
 * resolves the base URL and the device id, registers a receiver for a SETTINGS_CHANGED broadcast,
 * and then builds the client. The client is rebuilt when that broadcast arrives, and also at the
 * start of several entry points through refreshConnection. The asynchronous entry points each run
 * on a new single-thread executor. A full sync uploads sales, then unsynced products, then
 * downloads the server product list and merges it by matching each server product against local
 * rows. Threads share the volatile baseUrl and apiService fields, and the receiver stays
 * registered until destroy is called.
 */
package com.example.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SyncService {
    private static final String TAG = "SyncService";
    /**
     * Passed as the first argument of every ApiService call in this class: sale upload, product
     * upload, product download and the connection check.
     */
    private static final String HARDCODED_API_KEY = "YOUR_API_KEY";

    /**
     * Used to register and unregister the receiver and to read ANDROID_ID, and held for the whole
     * life of this object.
     */
    private Context context;
    /**
     * Written from the constructor, the broadcast receiver and worker threads, and read by workers
     * for logs and callback text; volatile makes each new value visible across those threads. Once
     * set it always ends with a slash, because Retrofit rejects a base URL whose path does not end
     * in one.
     */
    private volatile String baseUrl;
    /**
     * Replaced whole by initializeRetrofit, and each sync step reads it at the moment of its call,
     * so steps after a rebuild use the new client. If a build throws, the previous value stays. If
     * the first build in the constructor throws, it stays null, and calls through it throw inside
     * the callers' catch blocks.
     */
    private volatile ApiService apiService;
    private AppDatabase localDb;
    /**
     * Sent as the Device-ID header on every request. The interceptor reads this field when each
     * request is made.
     */
    private String deviceId;
    /**
     * Used only by the Retrofit converter, so its date pattern governs how Date fields are written
     * to and read from request and response bodies.
     */
    private Gson gson;
    private SettingsManager settingsManager;

    // BroadcastReceiver for settings changes
    private boolean isReceiverRegistered = false;
    /**
     * Without a Handler argument, onReceive runs on the main thread, so the URL reload and the
     * client rebuild happen there, synchronously.
     */
    private BroadcastReceiver settingsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Order matters: the URL is refreshed before the rebuild because initializeRetrofit
            // reads baseUrl.
            if ("SETTINGS_CHANGED".equals(intent.getAction())) {
                Log.d(TAG, "📡 Settings changed, updating Retrofit...");
                updateBaseUrlFromSettings();
                recreateRetrofit();
            }
        }
    };

    /**
     * Order matters: baseUrl and deviceId must be set before initializeRetrofit, which passes
     * baseUrl to the builder and logs deviceId. A failed receiver registration or a failed client
     * build is caught and logged, so the constructor itself does not throw for either.
     */
    public SyncService(Context context) {
        this.context = context;
        this.localDb = AppDatabase.getInstance(context);
        this.settingsManager = new SettingsManager(context);
        // The pattern has no zone field, so dates are formatted and parsed in the device's default
        // time zone.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        // Get base URL from settings first, fallback to default
        updateBaseUrlFromSettings();

        // Get device ID
        this.deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // getString can return null. The fallback is "android_" followed by the current
        // millisecond count, so on such a device every new SyncService gets a different id.
        if (deviceId == null) {
            deviceId = "android_" + System.currentTimeMillis();
        }

        // Register broadcast receiver for settings changes
        registerSettingsReceiver();

        // Initialize Retrofit with the current base URL
        initializeRetrofit();
    }

    /**
     * The API 26 branch and the older branch make the same call. On API 33 and later, the receiver
     * is registered as not exported, so broadcasts from other apps are not delivered to it. A
     * failure is only logged and leaves isReceiverRegistered false, which makes destroy skip the
     * unregister call.
     */
    private void registerSettingsReceiver() {
        try {
            IntentFilter filter = new IntentFilter("SETTINGS_CHANGED");
            // Use version-specific registration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ (Android 13+)
                context.registerReceiver(settingsChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26-32
                context.registerReceiver(settingsChangeReceiver, filter);
            } else {
                // Older versions
                context.registerReceiver(settingsChangeReceiver, filter);
            }
            isReceiverRegistered = true;
            Log.d(TAG, "📡 Registered settings change receiver");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to register receiver: " + e.getMessage());
        }
    }

    /**
     * A null settings object, a null URL or an empty URL selects the built-in default; any other
     * stored value is used after a slash is appended if missing. For example, a stored URL ending
     * in /api becomes one ending in /api/. The format is not checked here, so a malformed value
     * only throws later, inside initializeRetrofit's catch.
     */
    private void updateBaseUrlFromSettings() {
        AppSettings settings = settingsManager.getSettings();
        if (settings != null && settings.getServerUrl() != null && !settings.getServerUrl().isEmpty()) {
            String url = settings.getServerUrl();
            if (!url.endsWith("/")) {
                url += "/";
            }
            this.baseUrl = url;
            Log.d(TAG, "📡 Base URL updated from settings: " + baseUrl);
        } else {
            // Fallback to default if settings not found or empty
            this.baseUrl = "https://pos.example/API/";
            Log.d(TAG, "📡 Using default base URL: " + baseUrl);
        }
    }

    private void recreateRetrofit() {
        Log.d(TAG, "🔄 Recreating Retrofit with new base URL: " + baseUrl);

        // Reinitialize Retrofit with current base URL
        initializeRetrofit();
    }

    /**
     * Builds a fresh OkHttpClient and Retrofit on each call and publishes the service with one
     * write to the volatile field, so readers see either the old service or the new complete one.
     * Any exception, such as Retrofit rejecting a malformed base URL, is logged and leaves
     * apiService as it was.
     */
    private void initializeRetrofit() {
        try {
            Log.d(TAG, "🔄 Initializing Retrofit...");
            Log.d(TAG, "📡 Base URL: " + baseUrl);
            Log.d(TAG, "📱 Device ID: " + deviceId);

            // Level.BODY makes OkHttp log request and response lines, headers and bodies through
            // Log.d, so every sale and product payload appears in the log.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message ->
                    Log.d(TAG, "📡 HTTP: " + message)
            );
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Application interceptors run in the order they are added. The header interceptor
            // therefore changes the request before the logging interceptor sees it, and the logged
            // request already carries the three headers. Connect, read and write each have their
            // own 60-second limit, so a single call can block its worker for longer than one
            // minute.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    // Add custom headers
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Log.d(TAG, "🔗 Making request to: " + original.url());

                        // header() replaces any existing value with the same name instead of
                        // adding a second one, so these three values are the only ones sent for
                        // these names.
                        Request.Builder requestBuilder = original.newBuilder()
                                .header("User-Agent", "Android-POS-App/1.0")
                                .header("Device-ID", deviceId)
                                .header("Content-Type", "application/json");

                        return chain.proceed(requestBuilder.build());
                    })
                    .addInterceptor(logging)
                    .build();

            // The converter uses the shared gson, so request bodies such as SaleSync and
            // ProductsSyncRequest and responses such as SyncResponse all follow the date pattern
            // set in the constructor.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            apiService = retrofit.create(ApiService.class);
            Log.d(TAG, "✅ Retrofit initialized successfully with URL: " + baseUrl);

        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to initialize Retrofit", e);
        }
    }

    // Reloads the base URL from settings and rebuilds Retrofit
    public void refreshConnection() {
        // Runs synchronously on the calling thread. The async entry points call it on their worker
        // thread, while syncNow calls it on the caller's thread before handing off.
        Log.d(TAG, "🔄 Refreshing connection...");
        updateBaseUrlFromSettings();
        recreateRetrofit();
    }

    // Method to get current base URL
    public String getCurrentBaseUrl() {
        // Returns the URL last resolved from settings, which is the value shown in callback
        // messages.
        return baseUrl;
    }

    /**
     * Does not refresh the connection itself, so it uses the client as last built; syncNow and
     * forceResyncAll refresh before calling it. Each call creates a new executor, so two calls run
     * at the same time on separate threads with nothing ordering them. The callback is invoked on
     * that worker thread.
     */
    public void syncAllData(SyncCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Log.d(TAG, "=== STARTING FULL SYNC ===");
                Log.d(TAG, "📡 Using URL: " + baseUrl);

                // Check the server is reachable before syncing
                if (!checkConnection()) {
                    // A failed check ends the sync before any data is sent or read, and only
                    // onError is called.
                    callback.onError("❌ Cannot connect to server at: " + baseUrl);
                    return;
                }
                Log.d(TAG, "✅ Connection successful");

                // Sales go first, then local product changes are uploaded, then the server list is
                // downloaded. The download overwrites matched synced local products with server
                // values and keeps those with unsynced edits, so uploading first is what lets the
                // server's values reach edited products. All three steps always run, because each
                // returns false instead of throwing.
                boolean salesUploaded = syncSalesToServer();
                boolean productsUploaded = syncProductsToServer();
                boolean productsDownloaded = syncProductsFromServer();

                // Example: if sales succeed, the product upload fails and the download succeeds,
                // the message is "Sales uploaded, Products downloaded". If the download fails
                // instead, the text ends with ", ", which the next step removes.
                StringBuilder message = new StringBuilder();
                if (salesUploaded) message.append("Sales uploaded, ");
                if (productsUploaded) message.append("Products uploaded, ");
                if (productsDownloaded) message.append("Products downloaded");

                String result = message.toString();
                // Only the last entry has no separator, so a trailing comma appears exactly when
                // the download step returned false and an earlier step returned true.
                if (result.endsWith(", ")) {
                    result = result.substring(0, result.length() - 2);
                }
                // Reached when all three steps return false, which each does only when it fails or
                // saves nothing, so it is reported through onError.
                if (result.isEmpty()) {
                    callback.onError("❌ Sync failed: no step succeeded\nServer: " + baseUrl);
                    return;
                }

                Log.d(TAG, "=== SYNC COMPLETED: " + result + " ===");
                // Partial success still goes through onSuccess, naming only the steps that
                // returned true.
                callback.onSuccess("✅ " + result + "\nServer: " + baseUrl);

            } catch (Exception e) {
                // Reached only by exceptions that the steps do not catch themselves, for example
                // one thrown from callback.onSuccess, which then leads to onError as well.
                Log.e(TAG, "❌ Sync failed: " + e.getMessage(), e);
                callback.onError("❌ Sync failed: " + e.getMessage() + "\nServer: " + baseUrl);
            }
        });
    }

    /**
     * Sends each unsynced sale with its items in its own request and counts the outcomes, so one
     * failing sale does not stop the others. Returns true when there is nothing to send or when
     * every sale succeeded, and false when any sale failed or the initial query threw. Example: 5
     * unsynced sales with 4 accepted and 1 answered with HTTP 500 gives false, while the 4
     * accepted sales stay marked synced.
     */
    private boolean syncSalesToServer() {
        try {
            Log.d(TAG, "🛒 Syncing sales to server...");
            SaleDao saleDao = localDb.saleDao();
            SaleItemDao saleItemDao = localDb.saleItemDao();
            List<Sale> unsyncedSales = saleDao.getUnsyncedSales();

            if (unsyncedSales.isEmpty()) {
                Log.d(TAG, "ℹ️ No unsynced sales");
                return true;
            }

            Log.d(TAG, "📤 Found " + unsyncedSales.size() + " unsynced sales");
            int syncedCount = 0;
            int failedCount = 0;

            for (Sale sale : unsyncedSales) {
                try {
                    // The attempt is counted and saved before the request, so it is recorded even
                    // when the call throws or the process stops mid-request.
                    sale.incrementSyncAttempt();
                    saleDao.update(sale);

                    // The item list read here is the same list that is sent and that is marked
                    // synced on success.
                    List<SaleItem> saleItems = saleItemDao.getItemsBySaleId(sale.getId());
                    SaleSync saleSync = new SaleSync(sale, saleItems);

                    // Log sale details
                    Log.d(TAG, "📤 Sending sale - Sale#: " + sale.getSaleNumber() +
                            ", Cashier: " + sale.getCashierName() +
                            ", Customer: " + sale.getCustomerName() +
                            ", Items: " + saleItems.size() +
                            ", Total: $" + sale.getTotalAmount());

                    // Count weighed items
                    int weighedItemsCount = 0;
                    // A positive weight marks an item as weighed. The count only feeds the log and
                    // does not change what is sent.
                    for (SaleItem item : saleItems) {
                        if (item.getWeight() > 0) {
                            weighedItemsCount++;
                            Log.d(TAG, "⚖️ Weighed item: " + item.getProductName() +
                                    " - Weight: " + item.getWeight() + " kg" +
                                    " - Quantity: " + item.getQuantity() +
                                    " - Total: $" + item.getTotalPrice());
                        }
                    }
                    Log.d(TAG, "📊 Sale contains " + weighedItemsCount + " weighed items out of " + saleItems.size() + " total items");

                    Call<SyncResponse> call = apiService.syncSale(HARDCODED_API_KEY, saleSync);
                    // execute() blocks this worker until a response arrives or a timeout occurs.
                    // An IOException lands in the per-sale catch below and counts as one failure.
                    Response<SyncResponse> response = call.execute();

                    // A 2xx response with a body is still checked for the body's own success flag.
                    // A 2xx response with a null body falls to the HTTP error branch and is logged
                    // with its status code.
                    if (response.isSuccessful() && response.body() != null) {
                        SyncResponse syncResponse = response.body();
                        if (syncResponse.isSuccess()) {
                            // The sale row is saved as synced before any of its items are updated.
                            sale.setSyncStatus("synced");
                            sale.setRemoteState("synced");
                            sale.setLastSyncAttempt(new Date());
                            saleDao.update(sale);

                            // Mark items as synced
                            for (SaleItem item : saleItems) {
                                item.setSyncStatus("synced");
                                saleItemDao.update(item);
                            }

                            syncedCount++;
                            Log.d(TAG, "✅ Successfully synced sale: " + sale.getSaleNumber());
                        } else {
                            // For a rejected sale, nothing changes except the attempt count saved
                            // before the request.
                            String serverMessage = syncResponse.getMessage();
                            Log.e(TAG, "❌ Server error for sale " + sale.getSaleNumber() + ": " + serverMessage);
                            failedCount++;
                        }
                    } else {
                        String errorMsg = "HTTP " + response.code();
                        if (response.errorBody() != null) {
                            try {
                                // string() reads the error body and consumes it. A read failure
                                // only changes the log message, and the sale is still counted once
                                // as failed.
                                String errorBody = response.errorBody().string();
                                errorMsg += " - " + errorBody;
                            } catch (IOException e) {
                                errorMsg += " - Failed to read error body";
                            }
                        }
                        Log.e(TAG, "❌ HTTP error for sale " + sale.getSaleNumber() + ": " + errorMsg);
                        failedCount++;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "❌ Error syncing sale " + sale.getSaleNumber() + ": " + e.getMessage(), e);
                    failedCount++;
                }
            }

            Log.d(TAG, "📊 Sales sync summary: " + syncedCount + " synced, " + failedCount + " failed");
            // A single failed sale makes the whole step false, even when others synced, and that
            // removes "Sales uploaded" from syncAllData's message.
            return failedCount == 0;

        } catch (Exception e) {
            Log.e(TAG, "❌ Sales sync error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends every unsynced product in a single request, so the outcome is all or nothing: on
     * server success every product sent is marked synced, and on any failure none is. Returns true
     * when the list is null or empty.
     */
    private boolean syncProductsToServer() {
        try {
            Log.d(TAG, "📤 Uploading products to server...");
            ProductDao productDao = localDb.productDao();
            List<Product> unsyncedProducts = productDao.getUnsyncedProducts();

            if (unsyncedProducts == null || unsyncedProducts.isEmpty()) {
                Log.d(TAG, "ℹ️ No unsynced products to upload");
                return true;
            }

            Log.d(TAG, "📤 Found " + unsyncedProducts.size() + " unsynced products to upload");

            ProductsSyncRequest request = new ProductsSyncRequest(unsyncedProducts);

            Log.d(TAG, "🔄 Sending " + unsyncedProducts.size() + " products to server...");

            Call<SyncResponse> call = apiService.syncProducts(HARDCODED_API_KEY, request);
            Response<SyncResponse> response = call.execute();

            Log.d(TAG, "📡 Products upload response - Code: " + response.code() +
                    ", Success: " + (response.isSuccessful() ? "Yes" : "No"));

            // A 2xx response with a null body is handled in the inner else branch and logged as
            // "Unknown server error".
            if (response.isSuccessful()) {
                SyncResponse syncResponse = response.body();
                if (syncResponse != null && syncResponse.isSuccess()) {
                    int syncedCount = 0;
                    // Mark products as synced
                    for (Product product : unsyncedProducts) {
                        // isSync is the flag that saveProductsToDatabase checks, so once a product
                        // is marked here, later downloads overwrite it with server values.
                        // updatedAt records the upload time, not the time of the local edit.
                        product.setSync(true);
                        product.setUpdatedAt(System.currentTimeMillis());
                        productDao.update(product);
                        syncedCount++;
                    }
                    Log.d(TAG, "✅ Successfully uploaded " + syncedCount + " products to server");
                    Log.d(TAG, "📋 Server response: " + syncResponse.getMessage());
                    return true;
                } else {
                    String errorMsg = syncResponse != null ? syncResponse.getMessage() : "Unknown server error";
                    Log.e(TAG, "❌ Server returned error: " + errorMsg);
                    return false;
                }
            } else {
                String errorMsg = "HTTP " + response.code();
                if (response.errorBody() != null) {
                    try {
                        String errorBody = response.errorBody().string();
                        errorMsg += " - " + errorBody;
                        Log.e(TAG, "❌ Error body: " + errorBody);
                    } catch (IOException e) {
                        errorMsg += " - Failed to read error body";
                    }
                }
                Log.e(TAG, "❌ HTTP error: " + errorMsg);
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Products upload exception: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Fetches the whole server list in one request. When the list is non-empty, it is merged
     * through saveProductsToDatabase, whose result becomes this step's result. A successful
     * response with a null or empty list returns true without touching the database. An HTTP
     * error, a false success flag or a null body returns false.
     */
    private boolean syncProductsFromServer() {
        try {
            Log.d(TAG, "⬇️ Downloading products from server...");
            Call<ProductsResponse> call = apiService.getProducts(HARDCODED_API_KEY);
            Response<ProductsResponse> response = call.execute();

            Log.d(TAG, "📡 Products download response - Code: " + response.code());

            if (response.isSuccessful()) {
                ProductsResponse productsResponse = response.body();
                if (productsResponse != null && productsResponse.isSuccess()) {
                    List<Product> serverProducts = productsResponse.getData();
                    Log.d(TAG, "📦 Received " + (serverProducts != null ? serverProducts.size() : 0) + " products from server");

                    if (serverProducts != null && !serverProducts.isEmpty()) {
                        // Summarise stock information of the received products
                        int totalProducts = serverProducts.size();
                        int weighedProducts = 0;
                        int outOfStock = 0;
                        int lowStock = 0;

                        // Example with reorder level 5: stock 0 counts as out of stock, stock 3
                        // and stock 5 count as low, and stock 6 counts as neither. These counts
                        // only feed the log.
                        for (Product product : serverProducts) {
                            if (product.isWeighedProduct()) weighedProducts++;
                            if (product.getStockQuantity() <= 0) outOfStock++;
                            if (product.getStockQuantity() <= product.getReorderLevel() && product.getStockQuantity() > 0) lowStock++;
                        }

                        Log.d(TAG, "📊 Stock Summary - Total: " + totalProducts +
                                ", Weighed: " + weighedProducts +
                                ", Out of Stock: " + outOfStock +
                                ", Low Stock: " + lowStock);

                        // Process and save products
                        return saveProductsToDatabase(serverProducts);
                    } else {
                        Log.d(TAG, "ℹ️ No products received from server");
                        return true;
                    }
                } else {
                    String errorMsg = productsResponse != null ? productsResponse.getMessage() : "Unknown error";
                    Log.e(TAG, "❌ Server error: " + errorMsg);
                    return false;
                }
            } else {
                Log.e(TAG, "❌ HTTP error: " + response.code());
                // The error body is read only for the log. A read failure is ignored because the
                // step already returns false.
                if (response.errorBody() != null) {
                    try {
                        String errorBody = response.errorBody().string();
                        Log.e(TAG, "❌ Error body: " + errorBody);
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Download error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * For each server product, a matched local row with unsynced edits is left alone, a matched
     * synced row is overwritten, and no match inserts a new row. A failure on one product is
     * logged and that product is skipped. Returns true only when at least one row was updated or
     * inserted. For example, 3 server products that all match locally edited rows give 0 + 0, so
     * false.
     */
    private boolean saveProductsToDatabase(List<Product> serverProducts) {
        try {
            ProductDao productDao = localDb.productDao();
            int updatedCount = 0;
            int insertedCount = 0;

            Log.d(TAG, "📥 Processing " + serverProducts.size() + " products from server");

            for (Product serverProduct : serverProducts) {
                try {
                    // Matching runs against the database as it stands now. A row inserted earlier
                    // in this loop can therefore be matched by a later server entry with the same
                    // key, and that entry updates the row instead of inserting it again.
                    Product localProduct = findMatchingLocalProduct(serverProduct, productDao);

                    if (localProduct != null && !localProduct.isSync()) {
                        // Edited here and not uploaded yet: the local edit is kept for the next upload
                        Log.d(TAG, "⏭️ Kept unsynced local product: " + localProduct.getName());
                    } else if (localProduct != null) {
                        // Update existing product with all data from server
                        updateProductFromServer(localProduct, serverProduct);
                        productDao.update(localProduct);
                        updatedCount++;
                        Log.d(TAG, "🔄 Updated product: " + localProduct.getName() +
                                " | Stock: " + localProduct.getStockQuantity() +
                                " | Type: " + (localProduct.isWeighedProduct() ? "Weighed" : "Unit"));
                    } else {
                        // Insert new product
                        Product newProduct = createProductFromServer(serverProduct);
                        productDao.insert(newProduct);
                        insertedCount++;
                        Log.d(TAG, "✅ Inserted new product: " + serverProduct.getName() +
                                " | Stock: " + serverProduct.getStockQuantity() +
                                " | Type: " + (serverProduct.isWeighedProduct() ? "Weighed" : "Unit"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error processing product " +
                            (serverProduct != null ? serverProduct.getName() : "null") +
                            ": " + e.getMessage());
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "💾 Database update complete - " + insertedCount + " inserted, " + updatedCount + " updated");

            // Verify database contents
            List<Product> allProducts = productDao.getAllProducts();
            int totalWeighed = 0;
            int totalOutOfStock = 0;
            for (Product p : allProducts) {
                if (p.isWeighedProduct()) totalWeighed++;
                if (p.getStockQuantity() <= 0) totalOutOfStock++;
            }
            Log.d(TAG, "📊 FINAL DATABASE: Total products: " + allProducts.size() +
                    ", Weighed: " + totalWeighed + ", Out of Stock: " + totalOutOfStock);

            return updatedCount + insertedCount > 0;

        } catch (Exception e) {
            Log.e(TAG, "❌ Database error: " + e.getMessage(), e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries keys in a fixed order and returns the first hit: serverId, remoteId, androidUuid,
     * barcode, product code, then exact name. A serverId or remoteId of zero or less counts as unset.
     * Returns null when nothing matches, which makes the caller insert a new product.
     */
    private Product findMatchingLocalProduct(Product serverProduct, ProductDao productDao) {
        Product localProduct = null;

        // Priority 1: Exact match by serverId
        if (serverProduct.getServerId() > 0) {
            localProduct = productDao.getProductByServerId(serverProduct.getServerId());
            if (localProduct != null) {
                Log.d(TAG, "✅ Found by serverId: " + serverProduct.getServerId());
                return localProduct;
            }
        }

        // Priority 2: Exact match by remoteId
        if (serverProduct.getRemoteId() != null && serverProduct.getRemoteId() > 0) {
            localProduct = productDao.getProductByRemoteId(serverProduct.getRemoteId());
            if (localProduct != null) {
                Log.d(TAG, "✅ Found by remoteId: " + serverProduct.getRemoteId());
                return localProduct;
            }
        }

        // Priority 3: Match by androidUuid (if available)
        if (serverProduct.getAndroidUuid() != null && !serverProduct.getAndroidUuid().isEmpty()) {
            localProduct = productDao.getProductByAndroidUuid(serverProduct.getAndroidUuid());
            if (localProduct != null) {
                Log.d(TAG, "✅ Found by Android UUID: " + serverProduct.getAndroidUuid());
                return localProduct;
            }
        }

        // Priority 4: Match by barcode
        if (serverProduct.getBarcode() != null && !serverProduct.getBarcode().isEmpty()) {
            localProduct = productDao.getProductByBarcode(serverProduct.getBarcode());
            if (localProduct != null) {
                Log.d(TAG, "✅ Found by barcode: " + serverProduct.getBarcode());
                return localProduct;
            }
        }

        // Priority 5: Match by product code
        if (serverProduct.getProductCode() != null && !serverProduct.getProductCode().isEmpty()) {
            // The search results are checked again with a case-insensitive comparison of the full
            // code, so broader hits from the search are ignored. The first equal code, in result
            // order, is returned.
            List<Product> codeMatches = productDao.searchProducts(serverProduct.getProductCode());
            if (codeMatches != null && !codeMatches.isEmpty()) {
                for (Product p : codeMatches) {
                    if (p.getProductCode() != null &&
                            p.getProductCode().equalsIgnoreCase(serverProduct.getProductCode())) {
                        Log.d(TAG, "✅ Found by productCode: " + serverProduct.getProductCode());
                        return p;
                    }
                }
            }
        }

        // Priority 6: Match by name
        if (serverProduct.getName() != null && !serverProduct.getName().isEmpty()) {
            List<Product> nameMatches = productDao.searchProducts(serverProduct.getName());
            if (nameMatches != null && !nameMatches.isEmpty()) {
                for (Product p : nameMatches) {
                    // Names are compared ignoring case, so for example "milk" from the server
                    // matches a local "Milk".
                    if (p.getName().equalsIgnoreCase(serverProduct.getName())) {
                        Log.d(TAG, "✅ Found by exact name: " + serverProduct.getName());
                        return p;
                    }
                }
            }
        }

        Log.d(TAG, "❌ No matching product found");
        return null;
    }

    /**
     * Copies server values onto the matched local row and marks it synced, so local values are
     * replaced even for edited rows that reach this method. Fields that are not set here, such as
     * createdAt, keep their local values. Null server values for name, barcode and the other plain
     * fields overwrite local ones. measurementType, remoteId and androidUuid are replaced only
     * when the server sends a value, and for androidUuid that value must also be non-empty.
     */
    private void updateProductFromServer(Product localProduct, Product serverProduct) {
        Log.d(TAG, "🔄 Updating product: " + localProduct.getName() +
                " -> " + serverProduct.getName() +
                " | Stock: " + serverProduct.getStockQuantity());

        // Update all fields from server
        localProduct.setName(serverProduct.getName());
        localProduct.setBarcode(serverProduct.getBarcode());
        localProduct.setPrice(serverProduct.getPrice());
        localProduct.setCostPrice(serverProduct.getCostPrice());
        localProduct.setCategory(serverProduct.getCategory());
        localProduct.setUnit(serverProduct.getUnit());
        localProduct.setProductCode(serverProduct.getProductCode());
        // serverId is copied as it is, so a row first matched by barcode, code or name takes the
        // server's id and, when that id is above zero, is matched by serverId on the next
        // download.
        localProduct.setServerId(serverProduct.getServerId());
        localProduct.setSync(true);
        localProduct.setUpdatedAt(System.currentTimeMillis());

        // Weighing system fields
        if (serverProduct.getMeasurementType() != null) {
            localProduct.setMeasurementType(serverProduct.getMeasurementType());
        }
        localProduct.setDensity(serverProduct.getDensity());
        localProduct.setTareWeight(serverProduct.getTareWeight());
        localProduct.setWeighedProduct(serverProduct.isWeighedProduct());

        // Button layout fields
        localProduct.setButtonCategoryId(serverProduct.getButtonCategoryId());
        localProduct.setButtonPositionX(serverProduct.getButtonPositionX());
        localProduct.setButtonPositionY(serverProduct.getButtonPositionY());
        localProduct.setButtonColor(serverProduct.getButtonColor());

        // Stock fields
        localProduct.setStockQuantity(serverProduct.getStockQuantity());
        localProduct.setMinimumStock(serverProduct.getMinimumStock());
        localProduct.setMaximumStock(serverProduct.getMaximumStock());
        localProduct.setReorderLevel(serverProduct.getReorderLevel());
        localProduct.setPackSize(serverProduct.getPackSize());

        // Update remote ID and UUID if available from server
        if (serverProduct.getRemoteId() != null) {
            localProduct.setRemoteId(serverProduct.getRemoteId());
        }
        if (serverProduct.getAndroidUuid() != null && !serverProduct.getAndroidUuid().isEmpty()) {
            localProduct.setAndroidUuid(serverProduct.getAndroidUuid());
        }

        Log.d(TAG, "✅ Updated product stock to: " + localProduct.getStockQuantity());
    }

    /**
     * Builds a new row instead of inserting serverProduct itself, so only the fields set here
     * reach the database. createdAt and updatedAt are set to the current time and the sync flag is
     * true. Unlike the update path, measurementType and remoteId are copied even when null. A null
     * androidUuid gets a random UUID, while an empty one is kept as it is.
     */
    private Product createProductFromServer(Product serverProduct) {
        Product newProduct = new Product();

        // Copy all fields from server
        newProduct.setName(serverProduct.getName());
        newProduct.setBarcode(serverProduct.getBarcode());
        newProduct.setPrice(serverProduct.getPrice());
        newProduct.setCostPrice(serverProduct.getCostPrice());
        newProduct.setCategory(serverProduct.getCategory());
        newProduct.setUnit(serverProduct.getUnit());
        newProduct.setProductCode(serverProduct.getProductCode());
        newProduct.setServerId(serverProduct.getServerId());
        newProduct.setSync(true);
        newProduct.setCreatedAt(System.currentTimeMillis());
        newProduct.setUpdatedAt(System.currentTimeMillis());

        // Copy remote ID
        newProduct.setRemoteId(serverProduct.getRemoteId());

        // Weighing system fields
        newProduct.setMeasurementType(serverProduct.getMeasurementType());
        newProduct.setDensity(serverProduct.getDensity());
        newProduct.setTareWeight(serverProduct.getTareWeight());
        newProduct.setWeighedProduct(serverProduct.isWeighedProduct());

        // Button layout fields
        newProduct.setButtonCategoryId(serverProduct.getButtonCategoryId());
        newProduct.setButtonPositionX(serverProduct.getButtonPositionX());
        newProduct.setButtonPositionY(serverProduct.getButtonPositionY());
        newProduct.setButtonColor(serverProduct.getButtonColor());

        // Stock fields
        newProduct.setStockQuantity(serverProduct.getStockQuantity());
        newProduct.setMinimumStock(serverProduct.getMinimumStock());
        newProduct.setMaximumStock(serverProduct.getMaximumStock());
        newProduct.setReorderLevel(serverProduct.getReorderLevel());
        newProduct.setPackSize(serverProduct.getPackSize());

        // Set Android UUID (use server's or generate new)
        newProduct.setAndroidUuid(serverProduct.getAndroidUuid() != null ?
                serverProduct.getAndroidUuid() : UUID.randomUUID().toString());

        return newProduct;
    }

    /**
     * Blocks on a network call on the calling thread, so it must be called off the main thread,
     * where Android throws NetworkOnMainThreadException and this method returns false. Returns
     * true only for a 2xx response whose body reports success; every other outcome, including any
     * exception, returns false.
     */
    public boolean checkConnection() {
        try {
            Log.d(TAG, "🔗 Checking connection to: " + baseUrl);
            Call<SimpleResponse> call = apiService.checkConnection(HARDCODED_API_KEY);
            Response<SimpleResponse> response = call.execute();

            Log.d(TAG, "📡 Response code: " + response.code());
            Log.d(TAG, "📡 Response message: " + response.message());

            if (response.isSuccessful()) {
                SimpleResponse simpleResponse = response.body();
                if (simpleResponse != null) {
                    Log.d(TAG, "✅ API Response - Success: " + simpleResponse.isSuccess() + ", Message: " + simpleResponse.getMessage());
                    return simpleResponse.isSuccess();
                } else {
                    Log.e(TAG, "❌ Response body is null");
                    return false;
                }
            } else {
                Log.e(TAG, "❌ HTTP error: " + response.code());
                if (response.errorBody() != null) {
                    // An IOException while reading this body is caught by the outer catch, and the
                    // method still returns false.
                    String errorBody = response.errorBody().string();
                    Log.e(TAG, "❌ Error body: " + errorBody);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Connection exception: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * refreshConnection runs on the caller's thread, so when this is called from the main thread,
     * the client rebuild happens there. Only syncAllData's work moves to a worker.
     */
    public void syncNow(SyncCallback callback) {
        Log.d(TAG, "🔄 Manual sync requested");
        // Refresh connection first
        refreshConnection();
        syncAllData(callback);
    }

    /**
     * Runs only the product upload, with a freshly built client, and reports through the callback
     * on the worker thread; nothing is downloaded.
     */
    public void uploadProducts(SyncCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Refresh connection first
                refreshConnection();

                boolean success = syncProductsToServer();
                if (success) {
                    callback.onSuccess("✅ Products uploaded successfully to server\n" + baseUrl);
                } else {
                    callback.onError("❌ Failed to upload products to server\n" + baseUrl);
                }
            } catch (Exception e) {
                callback.onError("❌ Product upload error: " + e.getMessage());
            }
        });
    }

    /**
     * Download only: unsynced local edits are not uploaded first, so matched rows that hold such
     * edits are kept rather than overwritten.
     */
    public void downloadProducts(SyncCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Refresh connection first
                refreshConnection();

                boolean success = syncProductsFromServer();
                if (success) {
                    callback.onSuccess("✅ Products downloaded successfully with stock information\n" + baseUrl);
                } else {
                    callback.onError("❌ Failed to download products\n" + baseUrl);
                }
            } catch (Exception e) {
                callback.onError("❌ Download error: " + e.getMessage());
            }
        });
    }

    /**
     * Sales only: success means every unsynced sale was accepted or there were none, which is
     * exactly what syncSalesToServer returns.
     */
    public void uploadSales(SyncCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Refresh connection first
                refreshConnection();

                boolean success = syncSalesToServer();
                if (success) {
                    callback.onSuccess("✅ Sales uploaded successfully\n" + baseUrl);
                } else {
                    callback.onError("❌ Failed to upload sales\n" + baseUrl);
                }
            } catch (Exception e) {
                callback.onError("❌ Sales upload error: " + e.getMessage());
            }
        });
    }

    /**
     * Has no catch of its own. refreshConnection and checkConnection catch their own exceptions,
     * so only an exception thrown from the callback would escape and end the worker.
     */
    public void testConnection(SyncCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            // Refresh connection before test
            refreshConnection();

            boolean connected = checkConnection();
            if (connected) {
                callback.onSuccess("✅ Connected to server successfully\n" + baseUrl);
            } else {
                callback.onError("❌ Cannot connect to server at:\n" + baseUrl);
            }
        });
    }

    // Utility method to sync data in background without callback
    public void syncInBackground() {
        // Runs the same three steps in the same order as syncAllData, after refreshing the client
        // but without the connection check. Each step therefore attempts its own requests, and the
        // results reach only the log.
        Log.d(TAG, "🔄 Starting background sync...");
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Refresh connection first
                refreshConnection();

                boolean salesUploaded = syncSalesToServer();
                boolean productsUploaded = syncProductsToServer();
                boolean productsDownloaded = syncProductsFromServer();

                Log.d(TAG, "✅ Background sync completed - " +
                        "Sales: " + (salesUploaded ? "OK" : "Failed") + ", " +
                        "Products Upload: " + (productsUploaded ? "OK" : "Failed") + ", " +
                        "Products Download: " + (productsDownloaded ? "OK" : "Failed") +
                        "\nServer: " + baseUrl);
            } catch (Exception e) {
                Log.e(TAG, "❌ Background sync failed: " + e.getMessage(), e);
            }
        });
    }

    // Method to check local database contents
    public void debugLocalDatabase(SyncCallback callback) {
        // Reads counts directly from the DAOs and reports them in one formatted message through
        // onSuccess; nothing is written.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Log.d(TAG, "🔍 Debugging local database...");

                ProductDao productDao = localDb.productDao();
                SaleDao saleDao = localDb.saleDao();
                SaleItemDao saleItemDao = localDb.saleItemDao();

                // Get counts
                List<Product> allProducts = productDao.getAllProducts();

                int productCount = allProducts.size();
                // getAllSales is queried here and again below, so the total and the weighed-sale
                // count come from two separate reads.
                int saleCount = saleDao.getAllSales().size();
                int unsyncedSales = saleDao.getUnsyncedSales().size();
                int unsyncedProducts = productDao.getUnsyncedProducts().size();

                // Count weighed products
                int weighedProducts = 0;
                int unitProducts = 0;
                int outOfStock = 0;
                int lowStock = 0;
                // Uses the same rules as the download summary: stock at or below 0 is out of
                // stock, and stock above 0 and at most the reorder level is low.
                for (Product p : allProducts) {
                    if (p.isWeighedProduct()) weighedProducts++;
                    else unitProducts++;
                    if (p.getStockQuantity() <= 0) outOfStock++;
                    if (p.getStockQuantity() <= p.getReorderLevel() && p.getStockQuantity() > 0) lowStock++;
                }

                // Count sales with weighed items
                int salesWithWeighedItems = 0;
                List<Sale> allSales = saleDao.getAllSales();
                // The break makes each sale count once, at its first item with a positive weight.
                for (Sale sale : allSales) {
                    List<SaleItem> items = saleItemDao.getItemsBySaleId(sale.getId());
                    for (SaleItem item : items) {
                        if (item.getWeight() > 0) {
                            salesWithWeighedItems++;
                            break;
                        }
                    }
                }

                // String.format uses the default locale for %d. The arguments follow the
                // placeholders' order: one %s followed by nine %d.
                String message = String.format(
                        "Local Database Stats:\n" +
                                "Server URL: %s\n" +
                                "Total Products: %d\n" +
                                "Weighed Products: %d\n" +
                                "Unit Products: %d\n" +
                                "Out of Stock: %d\n" +
                                "Low Stock: %d\n" +
                                "Total Sales: %d\n" +
                                "Sales with Weighed Items: %d\n" +
                                "Unsynced Sales: %d\n" +
                                "Unsynced Products: %d",
                        baseUrl,
                        productCount,
                        weighedProducts,
                        unitProducts,
                        outOfStock,
                        lowStock,
                        saleCount,
                        salesWithWeighedItems,
                        unsyncedSales,
                        unsyncedProducts);

                Log.d(TAG, message);
                callback.onSuccess("✅ " + message);

            } catch (Exception e) {
                String error = "❌ Debug error: " + e.getMessage();
                Log.e(TAG, error, e);
                callback.onError(error);
            }
        });
    }

    // Method to clear the sync status of all products and sales
    public Future<?> clearAllSyncStatus() {
        // Returns before the work is done; the Future tells when it is. Resets the product sync
        // flag, sale status and attempt count only; remoteState and sale item status are left
        // unchanged.
        return Executors.newSingleThreadExecutor().submit(() -> {
            // Each row is saved with its own update call, so a failure partway through leaves the
            // earlier rows already reset. The exception is caught here, so the Future still
            // completes normally and get() does not throw for it.
            try {
                ProductDao productDao = localDb.productDao();
                SaleDao saleDao = localDb.saleDao();

                // Clear product sync status
                List<Product> allProducts = productDao.getAllProducts();
                for (Product product : allProducts) {
                    product.setSync(false);
                    productDao.update(product);
                }

                // Clear sale sync status
                List<Sale> allSales = saleDao.getAllSales();
                for (Sale sale : allSales) {
                    sale.setSyncStatus("pending");
                    sale.setSyncAttempts(0);
                    saleDao.update(sale);
                }

                Log.d(TAG, "✅ Cleared all sync status");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing sync status: " + e.getMessage(), e);
            }
        });
    }

    // Method to force complete resync
    public void forceResyncAll(SyncCallback callback) {
        // clearAllSyncStatus queues its work on a separate executor, so it is waited for before
        // syncAllData starts. The callback is then invoked from the thread syncAllData creates,
        // not this one.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Log.d(TAG, "🔄 Force resync all data...");

                // Clear sync status
                clearAllSyncStatus().get();

                // Refresh connection
                refreshConnection();

                // Perform full sync
                syncAllData(callback);

            } catch (Exception e) {
                // Catches interruption or failure while waiting on the Future. Failures inside
                // syncAllData are reported through that method's own callback calls instead.
                callback.onError("❌ Force resync failed: " + e.getMessage());
            }
        });
    }

    // Unregisters the settings change receiver
    public void destroy() {
        // The flag makes a second call do nothing and skips the unregister call when registration
        // failed. Afterwards, settings broadcasts no longer rebuild the client, but this object
        // can still sync with the client it last built.
        try {
            if (isReceiverRegistered) {
                context.unregisterReceiver(settingsChangeReceiver);
                isReceiverRegistered = false;
                Log.d(TAG, "📡 Unregistered settings change receiver");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error unregistering receiver: " + e.getMessage());
        }
    }
}
