/*
 * Holder for EPUB availability: an isAvailable flag, false unless set, and an acsTokenLink string,
 * null unless set.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class EPUB {
    boolean isAvailable;
    String acsTokenLink;

    public boolean getIsAvailable() {
        return isAvailable;
    }

    public String getAcsTokenLink() {
        return acsTokenLink;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setAcsTokenLink(String acsTokenLink) {
        this.acsTokenLink = acsTokenLink;
    }
}
