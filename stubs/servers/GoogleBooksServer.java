package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Google Books volumes search (www.googleapis.com/books/v1/volumes), run locally
 * on the shared catalogue. GET /books/v1/volumes?q=terms answers the volumes JSON for the books
 * whose title or authors hold every term ('+' or spaces between terms, any case), and a reply
 * with no items when none does. GET /covers/ISBN.png serves a plain generated cover. The app's
 * "googlebooks.volumes" system property is pointed at address() + "/books/v1/volumes".
 */
public class GoogleBooksServer extends LocalServer {

    @Override
    protected void handle(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/books/v1/volumes")) {
            String query = parameters(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "");
            send(exchange, 200, "application/json; charset=UTF-8", volumes(query));
        } else if (path.startsWith("/covers/") && path.endsWith(".png") && find(path) != null) {
            send(exchange, 200, "image/png", cover(find(path)));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private String volumes(String query) {
        List<String> terms = new ArrayList<>();
        for (String term : query.toLowerCase(Locale.ROOT).split("[\\s+]+")) {
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        JsonArray items = new JsonArray();
        for (Catalogue.Book book : catalogue) {
            String words = (book.title + " " + String.join(" ", book.authors)).toLowerCase(Locale.ROOT);
            // An empty or missing q gives a 200 reply with totalItems 0, whereas Google Books
            // answers 400.
            boolean matches = !terms.isEmpty();
            for (String term : terms) {
                matches &= words.contains(term);
            }
            if (matches) {
                items.add(volume(book));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "books#volumes");
        reply.addProperty("totalItems", items.size());
        if (items.size() > 0) {
            reply.add("items", items);
        }
        return reply.toString();
    }

    private JsonObject volume(Catalogue.Book book) {
        JsonObject volumeInfo = new JsonObject();
        volumeInfo.addProperty("title", book.title);
        JsonArray authors = new JsonArray();
        for (String author : book.authors) {
            authors.add(author);
        }
        volumeInfo.add("authors", authors);
        volumeInfo.addProperty("pageCount", book.pageCount);
        volumeInfo.addProperty("description", book.description);
        volumeInfo.addProperty("averageRating", book.averageRating);
        String thumbnail = book.thumbnail.startsWith("/") ? address() + book.thumbnail : book.thumbnail;
        JsonObject imageLinks = new JsonObject();
        imageLinks.addProperty("smallThumbnail", thumbnail);
        imageLinks.addProperty("thumbnail", thumbnail);
        volumeInfo.add("imageLinks", imageLinks);
        JsonObject isbn = new JsonObject();
        isbn.addProperty("type", "ISBN_10");
        isbn.addProperty("identifier", book.ISBN_10);
        JsonArray identifiers = new JsonArray();
        identifiers.add(isbn);
        volumeInfo.add("industryIdentifiers", identifiers);

        JsonObject item = new JsonObject();
        item.addProperty("kind", "books#volume");
        item.addProperty("id", book.ISBN_10);
        item.add("volumeInfo", volumeInfo);
        return item;
    }

    private Catalogue.Book find(String coverPath) {
        for (Catalogue.Book book : catalogue) {
            if (coverPath.equals(book.thumbnail)) {
                return book;
            }
        }
        return null;
    }

    /**
     * A 128 by 192 PNG in a colour taken from the title, with a lighter band where a title would be.
     */
    private static byte[] cover(Catalogue.Book book) throws IOException {
        Color colour = Color.getHSBColor((book.title.hashCode() & 0xff) / 255f, 0.6f, 0.5f);
        BufferedImage image = new BufferedImage(128, 192, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 128, 192);
        graphics.setColor(colour.brighter().brighter());
        graphics.fillRect(12, 40, 104, 36);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
