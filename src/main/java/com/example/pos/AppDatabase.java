/*
 * Room database over the products, sales and sale_items tables, reached through one lazily built
 * instance per process. It also serves as its own type converter, storing Date fields as epoch
 * milliseconds and null as null.
 */
package com.example.pos;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

@Database(entities = {Product.class, Sale.class, SaleItem.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.class)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "pos_database";
    // Volatile, so the double-checked locking in getInstance hands other threads a fully built
    // database.
    private static volatile AppDatabase instance;

    public abstract ProductDao productDao();

    public abstract SaleDao saleDao();

    public abstract SaleItemDao saleItemDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used, so the singleton does not keep alive
                    // whatever activity or service asked for it.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }

    // Dates are stored as milliseconds since the epoch
    @TypeConverter
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }
}
