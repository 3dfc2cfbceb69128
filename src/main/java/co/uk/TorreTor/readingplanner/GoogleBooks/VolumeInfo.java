package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * Descriptive details of one volume. Missing objects and arrays stay null, a missing pageCount
 * reads 0 and a missing averageRating reads 0.0.
 */
public class VolumeInfo {
    String title;
    String[] authors;
    int pageCount;
    ImageLinks imageLinks;
    String description;
    double averageRating;
    IndustryIdentifier[] industryIdentifiers;

    public String getTitle() {
        return title;
    }

    public String[] getAuthors() {
        return authors;
    }

    public int getPageCount() {
        return pageCount;
    }

    public ImageLinks getImageLinks() {
        return imageLinks;
    }

    public String getDescription() {
        return description;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public IndustryIdentifier[] getIndustryIdentifiers() {
        return industryIdentifiers;
    }
}
