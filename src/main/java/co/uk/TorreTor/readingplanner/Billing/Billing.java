/*
 * Holds billing state as plain fields: a BillingClient, a status flag and products keyed by SKU,
 * with getters and setters and no logic of its own.
 */
package co.uk.TorreTor.readingplanner.Billing;

import com.android.billingclient.api.BillingClient;

import java.util.HashMap;

public class Billing {
    private BillingClient billingClient = null;
    private boolean billingStatus = false;
    /**
     * Products are keyed by SKU string.
     */
    private HashMap<String, Product> products = new HashMap<String, Product>();

    public Billing() {
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public boolean isBillingStatus() {
        return billingStatus;
    }

    public void setBillingStatus(boolean billingStatus) {
        this.billingStatus = billingStatus;
    }

    public HashMap<String, Product> getProducts() {
        return products;
    }

    public void setProducts(HashMap<String, Product> products) {
        this.products = products;
    }

    /**
     * HashMap.put replaces any product already stored under the same SKU.
     */
    public void addProduct(String sku, Product product) {
        this.products.put(sku, product);
    }
}
