/*
 * Room access to sale items: insert, update, and the items of one sale fetched through the indexed
 * saleId column.
 */
package com.example.pos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SaleItemDao {
    @Insert
    long insert(SaleItem item);

    @Update
    void update(SaleItem item);

    @Query("SELECT * FROM sale_items WHERE saleId = :saleId")
    List<SaleItem> getItemsBySaleId(long saleId);
}
