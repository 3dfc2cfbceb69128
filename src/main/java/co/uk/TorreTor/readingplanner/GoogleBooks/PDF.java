/*
 * Holds only a PDF availability flag, which reads false until setAvailable is called.
 */
package co.uk.TorreTor.readingplanner.GoogleBooks;

public class PDF {
    boolean isAvailable;

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }
}
