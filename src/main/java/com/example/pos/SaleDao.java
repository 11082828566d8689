/*
 * Room access to sales: insert, update, read all, and read the ones not yet marked synced.
 */
package com.example.pos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SaleDao {
    @Insert
    long insert(Sale sale);

    @Update
    void update(Sale sale);

    @Query("SELECT * FROM sales")
    List<Sale> getAllSales();

    /**
     * IS NOT also matches a null status, which a plain != comparison would skip.
     */
    @Query("SELECT * FROM sales WHERE syncStatus IS NOT 'synced'")
    List<Sale> getUnsyncedSales();
}
