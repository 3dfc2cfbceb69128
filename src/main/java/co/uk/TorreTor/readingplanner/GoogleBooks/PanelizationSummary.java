/*
 * Holds two independent boolean flags, one for EPUB bubbles and one for image bubbles, each
 * reading false until its own setter is called.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class PanelizationSummary {
    boolean containsEpubBubbles;
    boolean containsImageBubbles;

    public void setContainsEpubBubbles(boolean containsEpubBubbles) {
        this.containsEpubBubbles = containsEpubBubbles;
    }

    public void setContainsImageBubbles(boolean containsImageBubbles) {
        this.containsImageBubbles = containsImageBubbles;
    }

    public boolean isContainsEpubBubbles() {
        return containsEpubBubbles;
    }

    public boolean isContainsImageBubbles() {
        return containsImageBubbles;
    }
}
