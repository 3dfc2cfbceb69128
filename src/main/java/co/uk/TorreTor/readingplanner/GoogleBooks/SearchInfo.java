/*
 * Holds one text snippet string, null until setTextSnippet assigns it.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class SearchInfo {
    String textSnippet;

    public String getTextSnippet() {
        return textSnippet;
    }

    public void setTextSnippet(String textSnippet) {
        this.textSnippet = textSnippet;
    }
}
