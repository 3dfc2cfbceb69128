/*
 * Holder for one work entry: its id, counts and original publication date parts, each kept as a
 * Content object, plus an average rating string and a best_book Book. The accessors read and write
 * the fields directly, with no conversion or validation.
 */
package co.uk.TorreTor.readingplanner.Goodreads.Objects;

public class Work {
    /**
     * Most values are wrapped in Content rather than held as primitives, so a caller must go
     * through each Content object to reach the value; nothing here unwraps or parses them.
     */
    private Content id;
    private Content ratings_count;
    private Content books_count;
    private Content text_reviews_count;
    /**
     * Year, month and day are three separate fields, each of which can be null on its own, and no
     * combined date is built from them here.
     */
    private Content original_publication_year;
    private Content original_publication_month;
    private Content original_publication_day;
    /**
     * Unlike the other values, the average rating is a plain String, so any numeric use needs
     * parsing by the caller.
     */
    private String average_rating;
    /**
     * best_book holds a Book and stays null until setBest_book assigns it.
     */
    private Book best_book;

    public Content getId() {
        return id;
    }

    public void setId(Content id) {
        this.id = id;
    }

    public Content getRatings_count() {
        return ratings_count;
    }

    public void setRatings_count(Content ratings_count) {
        this.ratings_count = ratings_count;
    }

    public Content getBooks_count() {
        return books_count;
    }

    public void setBooks_count(Content books_count) {
        this.books_count = books_count;
    }

    public Content getText_reviews_count() {
        return text_reviews_count;
    }

    public void setText_reviews_count(Content text_reviews_count) {
        this.text_reviews_count = text_reviews_count;
    }

    public Content getOriginal_publication_year() {
        return original_publication_year;
    }

    public void setOriginal_publication_year(Content original_publication_year) {
        this.original_publication_year = original_publication_year;
    }

    public Content getOriginal_publication_month() {
        return original_publication_month;
    }

    public void setOriginal_publication_month(Content original_publication_month) {
        this.original_publication_month = original_publication_month;
    }

    public Content getOriginal_publication_day() {
        return original_publication_day;
    }

    public void setOriginal_publication_day(Content original_publication_day) {
        this.original_publication_day = original_publication_day;
    }

    public String getAverage_rating() {
        return average_rating;
    }

    public void setAverage_rating(String average_rating) {
        this.average_rating = average_rating;
    }

    public Book getBest_book() {
        return best_book;
    }

    public void setBest_book(Book best_book) {
        this.best_book = best_book;
    }
}
