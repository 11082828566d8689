package com.example.pos;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

// A product of the shop: a row of the local database and the JSON that the server sends and receives
@Entity(tableName = "products")
public class Product implements Serializable {
    /**
     * Zero on a new object. Room assigns it on insert and ProductDao.insert returns it, which
     * callers must copy back with setId before any later update can find the row.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String name;
    private String barcode;
    /**
     * The receipt lines in the tests multiply this by quantity for a piece item (2 x 2.50 = 5.00)
     * and by weight for a weighed one (0.75 x 4.00 = 3.00).
     */
    private double price;
    private double costPrice;
    private String category;
    private String unit;
    private String productCode;
    /**
     * A primitive, so a product without one holds 0. The download test expects 0 on a local
     * product that no server entry matched.
     */
    private int serverId;
    /**
     * False on a new object, so getUnsyncedProducts returns it. It is stored as an integer, which
     * is why that query compares with 0. The download test expects a product with false here to
     * keep its local price and stock.
     */
    private boolean sync;
    private long createdAt;
    private long updatedAt;
    /**
     * Boxed, unlike serverId, so it can be null. SQL equality never matches null, so
     * getProductByRemoteId cannot find such a row.
     */
    private Integer remoteId;
    /**
     * Looked up by getProductByAndroidUuid. The tests give it "uuid-" plus the name, and expect a
     * product inserted by a download to get a non-null value.
     */
    private String androidUuid;
    private String measurementType;
    private double density;
    private double tareWeight;
    /**
     * The database stats in the tests count products with this set as weighed and the rest as unit
     * products.
     */
    private boolean weighedProduct;
    private int buttonCategoryId;
    private int buttonPositionX;
    private int buttonPositionY;
    private String buttonColor;
    /**
     * Compared with reorderLevel in the stats test. Stock 0 against a level of 2 counts as out of
     * stock, not low. Stock 3 against 5 counts as low. Stock 20 against 5 counts as neither.
     */
    private double stockQuantity;
    private double minimumStock;
    private double maximumStock;
    private double reorderLevel;
    private double packSize;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }

    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    public double getCostPrice() { return costPrice; }
    public void setCostPrice(double costPrice) { this.costPrice = costPrice; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }

    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }

    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }

    public boolean isSync() { return sync; }
    public void setSync(boolean sync) { this.sync = sync; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public Integer getRemoteId() { return remoteId; }
    public void setRemoteId(Integer remoteId) { this.remoteId = remoteId; }

    public String getAndroidUuid() { return androidUuid; }
    public void setAndroidUuid(String androidUuid) { this.androidUuid = androidUuid; }

    public String getMeasurementType() { return measurementType; }
    public void setMeasurementType(String measurementType) { this.measurementType = measurementType; }

    public double getDensity() { return density; }
    public void setDensity(double density) { this.density = density; }

    public double getTareWeight() { return tareWeight; }
    public void setTareWeight(double tareWeight) { this.tareWeight = tareWeight; }

    public boolean isWeighedProduct() { return weighedProduct; }
    public void setWeighedProduct(boolean weighedProduct) { this.weighedProduct = weighedProduct; }

    public int getButtonCategoryId() { return buttonCategoryId; }
    public void setButtonCategoryId(int buttonCategoryId) { this.buttonCategoryId = buttonCategoryId; }

    public int getButtonPositionX() { return buttonPositionX; }
    public void setButtonPositionX(int buttonPositionX) { this.buttonPositionX = buttonPositionX; }

    public int getButtonPositionY() { return buttonPositionY; }
    public void setButtonPositionY(int buttonPositionY) { this.buttonPositionY = buttonPositionY; }

    public String getButtonColor() { return buttonColor; }
    public void setButtonColor(String buttonColor) { this.buttonColor = buttonColor; }

    public double getStockQuantity() { return stockQuantity; }
    public void setStockQuantity(double stockQuantity) { this.stockQuantity = stockQuantity; }

    public double getMinimumStock() { return minimumStock; }
    public void setMinimumStock(double minimumStock) { this.minimumStock = minimumStock; }

    public double getMaximumStock() { return maximumStock; }
    public void setMaximumStock(double maximumStock) { this.maximumStock = maximumStock; }

    public double getReorderLevel() { return reorderLevel; }
    public void setReorderLevel(double reorderLevel) { this.reorderLevel = reorderLevel; }

    public double getPackSize() { return packSize; }
    public void setPackSize(double packSize) { this.packSize = packSize; }
}
