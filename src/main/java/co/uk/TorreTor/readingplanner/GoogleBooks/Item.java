package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * One volume of a search reply. volumeInfo is null until set.
 */
public class Item {
    VolumeInfo volumeInfo;

    public VolumeInfo getVolumeInfo() {
        return volumeInfo;
    }
}
