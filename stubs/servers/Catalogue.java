package servers;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The small book catalogue that the Google Books and Goodreads replacements share, read from the
 * class-path resource servers/catalogue.json. A book found in search carries the ISBN by which
 * the Goodreads replacement finds it again.
 */
public class Catalogue {

    /**
     * One catalogue book. thumbnail is either an address or a path on the Google Books
     * replacement, which serves a plain generated cover there.
     */
    public static class Book {
        String title;
        String[] authors;
        int pageCount;
        String description;
        double averageRating;
        String thumbnail;
        String ISBN_10;
        String goodreadsId;
    }

    static List<Book> load() {
        try (Reader reader = new InputStreamReader(Catalogue.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            return Arrays.asList(new Gson().fromJson(reader, Book[].class));
        } catch (Exception e) {
            throw new IllegalStateException("servers/catalogue.json is not on the class path", e);
        }
    }
}
