/*
 * One line of a sale in sale_items, tied to its sale by saleId and indexed on it for
 * getItemsBySaleId. It stores the product's name, not a reference to a product row.
 */
package com.example.pos;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "sale_items", indices = @Index("saleId"))
public class SaleItem {
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * Must be set to the id that SaleDao.insert returned before this item is inserted. No foreign
     * key is declared, so Room does not check it.
     */
    private long saleId;
    private String productName;
    private double quantity;
    // In kg; 0 for an item that is not weighed
    private double weight;
    /**
     * The line total as charged: 5.00 for two breads and 3.00 for 0.75 kg of apples in the tests.
     */
    private double totalPrice;
    /**
     * The upload test expects each item of an uploaded sale to be marked "synced" along with the
     * sale.
     */
    private String syncStatus = "pending";

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getSaleId() { return saleId; }
    public void setSaleId(long saleId) { this.saleId = saleId; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public double getQuantity() { return quantity; }
    public void setQuantity(double quantity) { this.quantity = quantity; }

    public double getWeight() { return weight; }
    public void setWeight(double weight) { this.weight = weight; }

    public double getTotalPrice() { return totalPrice; }
    public void setTotalPrice(double totalPrice) { this.totalPrice = totalPrice; }

    public String getSyncStatus() { return syncStatus; }
    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }
}
