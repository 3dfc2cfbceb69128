/*
 * Mutable bag of state for one OAuth 1.0a exchange built on ScribeJava types: the service, the
 * request token, an authorisation URL and the access token, together with an Android Context, an
 * ISBN and a shelf name. Every field starts null and is set and read through plain setters and
 * getters, with no checks and no enforced order, so callers decide which values are filled at each
 * step.
 */
package co.uk.TorreTor.readingplanner.Goodreads.Objects;

import android.content.Context;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;

public class OAuthParameters {

    private String ISBN;
    private OAuth10aService service;
    /**
     * The request token and access token are stored independently; setting one neither clears nor
     * alters the other.
     */
    private OAuth1RequestToken requestToken;
    private String authoriseURL;
    private OAuth1AccessToken accessToken;
    private Context context;
    private String shelf;

    public void setContext(Context context) {
        this.context = context;
    }
    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }
    public void setService(OAuth10aService service) {
        this.service = service;
    }
    public void setRequestToken(OAuth1RequestToken requestToken) {
        this.requestToken = requestToken;
    }
    public void setAuthoriseURL(String authoriseURL) {
        this.authoriseURL = authoriseURL;
    }
    public void setAccessToken(OAuth1AccessToken accessToken) {
        this.accessToken = accessToken;
    }
    public void setShelf(String shelf) {this.shelf = shelf;}
    public Context getContext() {
        return context;
    }
    public String getISBN() {
        return ISBN;
    }
    public OAuth10aService getService() {
        return service;
    }
    public OAuth1RequestToken getRequestToken() {
        return requestToken;
    }
    public String getAuthoriseURL() {
        return authoriseURL;
    }
    public OAuth1AccessToken getAccessToken() {
        return accessToken;
    }
    public String getShelf() {return shelf;}
}
