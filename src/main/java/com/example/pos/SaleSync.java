package com.example.pos;

import java.util.List;

// The body of a sale upload: the sale and its items
public class SaleSync {
    private final Sale sale;
    private final List<SaleItem> items;

    public SaleSync(Sale sale, List<SaleItem> items) {
        this.sale = sale;
        this.items = items;
    }
}
