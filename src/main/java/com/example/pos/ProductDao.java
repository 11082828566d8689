/*
 * Room queries over the products table: insert and update by primary key, whole-table and unsynced
 * reads, single-row lookups by each identifier, and a substring search.
 */
package com.example.pos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ProductDao {
    @Insert
    long insert(Product product);

    @Update
    void update(Product product);

    @Query("SELECT * FROM products")
    List<Product> getAllProducts();

    /**
     * The boolean sync column is stored as an integer, so 0 selects the rows whose flag is false.
     */
    @Query("SELECT * FROM products WHERE sync = 0")
    List<Product> getUnsyncedProducts();

    /**
     * Returns null when no row matches. LIMIT 1 takes whichever row SQLite yields first when
     * several share the value.
     */
    @Query("SELECT * FROM products WHERE serverId = :serverId LIMIT 1")
    Product getProductByServerId(int serverId);

    @Query("SELECT * FROM products WHERE remoteId = :remoteId LIMIT 1")
    Product getProductByRemoteId(int remoteId);

    @Query("SELECT * FROM products WHERE androidUuid = :androidUuid LIMIT 1")
    Product getProductByAndroidUuid(String androidUuid);

    @Query("SELECT * FROM products WHERE barcode = :barcode LIMIT 1")
    Product getProductByBarcode(String barcode);

    // The products whose name, barcode or product code contains the query
    @Query("SELECT * FROM products WHERE name LIKE '%' || :query || '%' "
            + "OR barcode LIKE '%' || :query || '%' OR productCode LIKE '%' || :query || '%'")
    List<Product> searchProducts(String query);
}
