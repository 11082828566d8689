/*
 * A sale header row in the sales table, holding its total and the bookkeeping kept per upload
 * attempt. Its lines live in sale_items, tied to it by saleId. The sync tests expect the status,
 * remote state, attempt time and attempt count all to be updated on upload.
 */
package com.example.pos;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "sales")
public class Sale {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String saleNumber;
    private String cashierName;
    private String customerName;
    private double totalAmount;
    // "pending" until the server has the sale, then "synced"
    private String syncStatus = "pending";
    /**
     * The upload test expects "synced" here after the server has accepted the sale.
     */
    private String remoteState;
    /**
     * Stored as epoch milliseconds through AppDatabase's converters, and null until the first
     * attempt.
     */
    private Date lastSyncAttempt;
    /**
     * The tests expect 1 both after a successful upload and after one the server did not take, so
     * failed attempts count too. They expect 0 again after clearAllSyncStatus.
     */
    private int syncAttempts;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getSaleNumber() { return saleNumber; }
    public void setSaleNumber(String saleNumber) { this.saleNumber = saleNumber; }

    public String getCashierName() { return cashierName; }
    public void setCashierName(String cashierName) { this.cashierName = cashierName; }

    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public String getSyncStatus() { return syncStatus; }
    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

    public String getRemoteState() { return remoteState; }
    public void setRemoteState(String remoteState) { this.remoteState = remoteState; }

    public Date getLastSyncAttempt() { return lastSyncAttempt; }
    public void setLastSyncAttempt(Date lastSyncAttempt) { this.lastSyncAttempt = lastSyncAttempt; }

    public int getSyncAttempts() { return syncAttempts; }
    public void setSyncAttempts(int syncAttempts) { this.syncAttempts = syncAttempts; }

    /**
     * Only counts up; putting it back to zero goes through setSyncAttempts.
     */
    public void incrementSyncAttempt() { syncAttempts++; }
}
