/*
 * Public-field product record whose natural order is ascending price.
 */
package es.dravonix.app.juasapp.huawei.data;

/**
 * Product POJO.
 */
public class Product implements Comparable{
    public String title;
    public String description;
    public Integer price;
    public String itemId;
    public String stringPrice;
    public int type;
    public Integer value;

    @Override
    public String toString() {
        return "[ itemId=" + itemId + ", title=" + title + ", price=" + price + "]";
    }

    @Override
    public int compareTo(Object item) {
        int price_compare = ((Product)item).price;
        // Subtracts the prices: 300 against 500 gives -200, so the cheaper one sorts first. A null
        // price on either side throws NullPointerException during unboxing.
        return this.price - price_compare;
    }
}
