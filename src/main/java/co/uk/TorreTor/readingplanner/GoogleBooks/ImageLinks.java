package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * Cover image addresses of a volume. thumbnail is null until set.
 */
public class ImageLinks {
    String thumbnail;

    public String getThumbnail() {
        return thumbnail;
    }
}
