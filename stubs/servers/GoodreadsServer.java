package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Goodreads (www.goodreads.com), run locally on the shared catalogue, for the OAuth
 * 1.0a flow as scribejava signs it (token in the Authorization header; signatures are not
 * checked):
 * POST /oauth/request_token gives a request token; GET /oauth/authorize?oauth_token=T shows a
 * page whose "Allow access" link (/oauth/authorize/approve?oauth_token=T) approves T and lands on
 * /oauth/authorize?oauth_token=T&authorize=1; POST /oauth/access_token gives an access token
 * for an approved request token only, once, and 401 otherwise; GET /search/index.xml?q=ISBN
 * answers the search XML with the Goodreads id of the catalogue book of that ISBN; POST
 * /shelf/add_to_shelf.xml with name and book_id puts the book on that shelf of the access token's
 * account, 401 for an unknown token and 404 for an unknown book. The app's "goodreads.host"
 * system property is pointed at address().
 */
public class GoodreadsServer extends LocalServer {

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final Set<String> requestTokens = new HashSet<>();
    private final Set<String> approved = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, List<String>> shelves = new HashMap<>();

    /**
     * The Goodreads book ids on the named shelf of the account of an access token, in the order
     * they were added.
     */
    public synchronized List<String> shelf(String accessToken, String name) {
        return new ArrayList<>(shelves.getOrDefault(accessToken + "/" + name, new ArrayList<>()));
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String token = token(exchange);
        switch (path) {
            case "/oauth/request_token": {
                String requestToken = newToken();
                requestTokens.add(requestToken);
                send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken + "&oauth_token_secret=" + newToken());
                break;
            }
            case "/oauth/authorize": {
                String requestToken = query.getOrDefault("oauth_token", "");
                if (!requestTokens.contains(requestToken)) {
                    send(exchange, 404, "text/html", "<html><body><p>Unknown request token.</p></body></html>");
                } else if ("1".equals(query.get("authorize")) && approved.contains(requestToken)) {
                    send(exchange, 200, "text/html", "<html><body><p>Access granted.</p></body></html>");
                } else {
                    send(exchange, 200, "text/html", "<html><body><p>Allow the reading planner to use your Goodreads account?</p>"
                            + "<p><a id=\"approve\" href=\"/oauth/authorize/approve?oauth_token=" + requestToken + "\">Allow access</a></p></body></html>");
                }
                break;
            }
            case "/oauth/authorize/approve": {
                String requestToken = query.getOrDefault("oauth_token", "");
                if (requestTokens.contains(requestToken)) {
                    approved.add(requestToken);
                    exchange.getResponseHeaders().set("Location", "/oauth/authorize?oauth_token=" + requestToken + "&authorize=1");
                    send(exchange, 302, "text/html", "");
                } else {
                    send(exchange, 404, "text/html", "<html><body><p>Unknown request token.</p></body></html>");
                }
                break;
            }
            case "/oauth/access_token": {
                if (approved.remove(token)) {
                    requestTokens.remove(token);
                    String accessToken = newToken();
                    accessTokens.add(accessToken);
                    send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken());
                } else {
                    send(exchange, 401, "text/plain", "Invalid OAuth Request");
                }
                break;
            }
            case "/search/index.xml": {
                send(exchange, 200, "application/xml; charset=UTF-8", search(query.getOrDefault("q", "")));
                break;
            }
            case "/shelf/add_to_shelf.xml": {
                Map<String, String> form = parameters(body);
                String bookId = form.getOrDefault("book_id", "");
                if (!accessTokens.contains(token)) {
                    send(exchange, 401, "text/plain", "Invalid OAuth Request");
                } else if (catalogue.stream().noneMatch(book -> book.goodreadsId.equals(bookId))) {
                    send(exchange, 404, "application/xml", "<error>book not found</error>");
                } else {
                    String name = form.getOrDefault("name", "");
                    shelves.computeIfAbsent(token + "/" + name, key -> new ArrayList<>()).add(bookId);
                    send(exchange, 201, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<shelf>\n  <name>" + name + "</name>\n  <book-id type=\"integer\">" + bookId + "</book-id>\n</shelf>\n");
                }
                break;
            }
            default:
                send(exchange, 404, "text/plain", "Not found");
        }
    }

    /**
     * The search reply in Goodreads' layout: total-results, then each work with its best_book's id
     * and title.
     */
    private String search(String isbn) {
        StringBuilder works = new StringBuilder();
        int total = 0;
        for (Catalogue.Book book : catalogue) {
            if (book.ISBN_10.equals(isbn)) {
                total++;
                works.append("      <work>\n")
                        .append("        <id type=\"integer\">").append(total).append("</id>\n")
                        .append("        <average_rating>").append(book.averageRating).append("</average_rating>\n")
                        .append("        <best_book type=\"Book\">\n")
                        .append("          <id type=\"integer\">").append(book.goodreadsId).append("</id>\n")
                        .append("          <title>").append(book.title).append("</title>\n")
                        .append("          <author>\n")
                        .append("            <name>").append(String.join(", ", book.authors)).append("</name>\n")
                        .append("          </author>\n")
                        .append("        </best_book>\n")
                        .append("      </work>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<GoodreadsResponse>\n"
                + "  <Request>\n    <authentication>true</authentication>\n    <method><![CDATA[search_index]]></method>\n  </Request>\n"
                + "  <search>\n"
                + "    <query><![CDATA[" + isbn + "]]></query>\n"
                + "    <results-start>" + (total > 0 ? 1 : 0) + "</results-start>\n"
                + "    <results-end>" + total + "</results-end>\n"
                + "    <total-results>" + total + "</total-results>\n"
                + "    <source>Goodreads</source>\n"
                + "    <results>\n" + works + "    </results>\n"
                + "  </search>\n"
                + "</GoodreadsResponse>\n";
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = TOKEN.matcher(authorization == null ? "" : authorization);
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : "";
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
