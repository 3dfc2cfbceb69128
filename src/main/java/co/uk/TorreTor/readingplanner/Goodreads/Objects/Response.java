/*
 * Outermost wrapper holding a single GoodreadsResponse in a package-private field, null until
 * setGoodreadsResponse assigns it.
 */
package co.uk.TorreTor.readingplanner.Goodreads.Objects;

public class Response {

    GoodreadsResponse GoodreadsResponse;

    public GoodreadsResponse getGoodreadsResponse() {
        return GoodreadsResponse;
    }

    public void setGoodreadsResponse(GoodreadsResponse GoodreadsResponse) {
        this.GoodreadsResponse = GoodreadsResponse;
    }
}
