/*
 * Holder for the search block of a response: the query text, the start and end of the result
 * range, the total count, the source and the query time, all as Strings, plus a Results object.
 * Values are stored exactly as given, and none of the numeric-looking ones are parsed or checked
 * against each other here.
 */
package co.uk.TorreTor.readingplanner.Goodreads.Objects;

public class search {

    private String query;
    private String resultsstart;
    private String resultsend;
    private String totalresults;
    private String source;
    private String querytimeseconds;
    private Results results;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getResultsstart() {
        return resultsstart;
    }

    public void setResultsstart(String resultsstart) {
        this.resultsstart = resultsstart;
    }

    public String getResultsend() {
        return resultsend;
    }

    public void setResultsend(String resultsend) {
        this.resultsend = resultsend;
    }

    /**
     * The total-results accessors are spelt all in lowercase (gettotalresults/settotalresults),
     * unlike the others, so callers must use this exact spelling.
     */
    public String gettotalresults() {
        return totalresults;
    }

    public void settotalresults(String totalresults) {
        this.totalresults = totalresults;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getQuerytimeseconds() {
        return querytimeseconds;
    }

    public void setQuerytimeseconds(String querytimeseconds) {
        this.querytimeseconds = querytimeseconds;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }
}
