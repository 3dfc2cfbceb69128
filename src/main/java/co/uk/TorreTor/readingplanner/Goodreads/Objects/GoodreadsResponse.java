/*
 * Mutable holder pairing a Request object with a search object; both start null and are only read
 * or replaced through the accessors.
 */
package co.uk.TorreTor.readingplanner.Goodreads.Objects;

public class GoodreadsResponse {

    private Request Request;
    private search search;

    public Request getRequest() {
        return Request;
    }

    public void setRequest(Request Request) {
        this.Request = Request;
    }

    public search getsearch() {
        return search;
    }

    public void setsearch(search search) {
        this.search = search;
    }
}
