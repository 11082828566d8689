package com.example.pos;

import java.util.List;

// The body of a products upload
public class ProductsSyncRequest {
    private final List<Product> products;

    public ProductsSyncRequest(List<Product> products) {
        this.products = products;
    }
}
