/*
 * Declares the Retrofit calls to the shop server: a connection check, uploads of one sale or a
 * batch of products, and a product download. Each call sends the caller's API key in one header.
 */
package com.example.pos;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

// The shop server's API; paths are relative to the base URL, which ends in "/"
public interface ApiService {
    /**
     * Every method puts its key under this header name, so renaming it changes all four requests
     * at once.
     */
    String API_KEY_HEADER = "X-API-Key";

    @GET("check_connection")
    Call<SimpleResponse> checkConnection(@Header(API_KEY_HEADER) String apiKey);

    @POST("sync_sale")
    Call<SyncResponse> syncSale(@Header(API_KEY_HEADER) String apiKey, @Body SaleSync saleSync);

    @POST("sync_products")
    Call<SyncResponse> syncProducts(@Header(API_KEY_HEADER) String apiKey, @Body ProductsSyncRequest request);

    @GET("get_products")
    Call<ProductsResponse> getProducts(@Header(API_KEY_HEADER) String apiKey);
}
