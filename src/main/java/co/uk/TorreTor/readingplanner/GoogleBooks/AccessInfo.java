/*
 * Holder for a volume's access details: country, viewability, text-to-speech permission, web
 * reader link and access view status as Strings, three boolean flags, and nested EPUB and PDF
 * objects. Fields are package-private, so code in the same package can reach them without the
 * accessors. The getters and setters pass values straight through with no checks.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class AccessInfo {
    String country;
    String viewability;
    /**
     * The three booleans default to false when never set, so an unset flag cannot be told apart
     * from an explicit false.
     */
    boolean embeddable;
    boolean publicDomain;
    String textToSpeechPermission;
    EPUB epub;
    PDF pdf;
    String webReaderLink;
    String accessViewStatus;
    boolean quoteSharingAllowed;

    public String getCountry() {
        return country;
    }

    public String getViewability() {
        return viewability;
    }

    public boolean getEmbeddable() {
        return embeddable;
    }

    public boolean getPublicDomain() {
        return publicDomain;
    }

    public String getTextToSpeechPermission() {
        return textToSpeechPermission;
    }

    /**
     * The EPUB and PDF accessors use uppercase names but read and write the lowercase fields epub
     * and pdf.
     */
    public EPUB getEPUB() {
        return epub;
    }

    public PDF getPDF() {
        return pdf;
    }

    public String getWebReaderLink() {
        return webReaderLink;
    }

    public String getAccessViewStatus() {
        return accessViewStatus;
    }

    public boolean getQuoteSharingAllowed() {
        return quoteSharingAllowed;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setViewability(String viewability) {
        this.viewability = viewability;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public void setPublicDomain(boolean publicDomain) {
        this.publicDomain = publicDomain;
    }

    public void setTextToSpeechPermission(String textToSpeechPermission) {
        this.textToSpeechPermission = textToSpeechPermission;
    }

    public void setEPUB(EPUB ePUB) {
        epub = ePUB;
    }

    public void setPDF(PDF pDF) {
        pdf = pDF;
    }

    public void setWebReaderLink(String webReaderLink) {
        this.webReaderLink = webReaderLink;
    }

    public void setAccessViewStatus(String accessViewStatus) {
        this.accessViewStatus = accessViewStatus;
    }

    public void setQuoteSharingAllowed(boolean quoteSharingAllowed) {
        this.quoteSharingAllowed = quoteSharingAllowed;
    }
}
