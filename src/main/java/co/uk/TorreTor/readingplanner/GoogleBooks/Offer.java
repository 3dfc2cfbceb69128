/*
 * Holder for one offer: an offer type string, list and retail prices as separate Price objects,
 * and a giftable flag.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class Offer {
    String finskyOfferType;
    Price listPrice;
    Price retailPrice;
    /**
     * giftable defaults to false when never set, so an unset flag reads the same as a non-giftable
     * offer.
     */
    boolean giftable;

    public String getFinskyOfferType() {
        return finskyOfferType;
    }

    public Price getListPrice() {
        return listPrice;
    }

    public Price getRetailPrice() {
        return retailPrice;
    }

    public boolean getGiftable() {
        return giftable;
    }

    public void setFinskyOfferType(String finskyOfferType) {
        this.finskyOfferType = finskyOfferType;
    }

    public void setListPrice(Price listPrice) {
        this.listPrice = listPrice;
    }

    public void setRetailPrice(Price retailPrice) {
        this.retailPrice = retailPrice;
    }

    public void setGiftable(boolean giftable) {
        this.giftable = giftable;
    }
}
