/*
 * The download reply: success and message, plus the product list in data.
 */
package com.example.pos;

import java.util.List;

public class ProductsResponse extends SimpleResponse {
    private List<Product> data;

    public List<Product> getData() { return data; }
}
