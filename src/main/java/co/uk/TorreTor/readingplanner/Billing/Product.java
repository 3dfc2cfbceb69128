package co.uk.TorreTor.readingplanner.Billing;

import com.android.billingclient.api.SkuDetails;

/**
 * One product offered by billing. Each text comes from its SkuDetails, which gives "" where the
 * product has none, and the original price falls back to the current price.
 */
public class Product {
    private SkuDetails skuDetails;

    public Product(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getTitle() {
        return skuDetails.getTitle();
    }

    public String getPrice() {
        return skuDetails.getPrice();
    }

    public String getOriginalPrice() {
        return skuDetails.getOriginalPrice();
    }

    public String getSubscriptionPeriod() {
        return skuDetails.getSubscriptionPeriod();
    }

    public String getIntroductoryPrice() {
        return skuDetails.getIntroductoryPrice();
    }

    public String getIntroductoryPricePeriod() {
        return skuDetails.getIntroductoryPricePeriod();
    }

    public String getFreeTrialPeriod() {
        return skuDetails.getFreeTrialPeriod();
    }
}
