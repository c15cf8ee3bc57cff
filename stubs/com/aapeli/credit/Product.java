// Stand-in for the absent com.aapeli framework: a product of the credit shop.
package com.aapeli.credit;

public class Product {

    private final int price;

    public Product(int price) {
        this.price = price;
    }

    public int getProductPrice() {
        return price;
    }
}
