/*
 * An immutable cart line that can ride in an Intent as a Parcelable. It holds a product, a
 * quantity and a weight, and the product crosses the parcel through Java serialization.
 */
package com.example.pos;

import android.os.Parcel;
import android.os.Parcelable;

// A line of the cart, handed to PrintingService in its intent
public class CartItem implements Parcelable {
    private final Product product;
    /**
     * In the tests a piece item has weight 0, while a weighed item carries the same figure in
     * quantity and weight, for example 0.75 for apples.
     */
    private final double quantity;
    private final double weight;

    public CartItem(Product product, double quantity, double weight) {
        this.product = product;
        this.quantity = quantity;
        this.weight = weight;
    }

    /**
     * Reads in exactly the order writeToParcel writes: product, quantity, weight. Changing one
     * order without the other misreads every field after it.
     */
    protected CartItem(Parcel in) {
        product = (Product) in.readSerializable();
        quantity = in.readDouble();
        weight = in.readDouble();
    }

    /**
     * Android calls this to rebuild each item when a parcelled list of cart lines is read back.
     */
    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    public Product getProduct() { return product; }

    public double getQuantity() { return quantity; }

    public double getWeight() { return weight; }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(product);
        dest.writeDouble(quantity);
        dest.writeDouble(weight);
    }
}
