package co.uk.TorreTor.readingplanner.Goodreads;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

/**
 * Goodreads' OAuth 1.0a endpoints for scribejava. The host is read on every call from the
 * "goodreads.host" system property, Goodreads itself when unset, and Find and Add use it too.
 */
public class GoodReadsApi extends DefaultApi10a {

    private static final GoodReadsApi INSTANCE = new GoodReadsApi();

    public static GoodReadsApi instance() {
        return INSTANCE;
    }

    public static String host() {
        return System.getProperty("goodreads.host", "https://www.goodreads.com");
    }

    @Override
    public String getRequestTokenEndpoint() {
        return host() + "/oauth/request_token";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return host() + "/oauth/access_token";
    }

    /**
     * Ends with "oauth_token=", to which Authorise appends the request token.
     */
    @Override
    public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
        return host() + "/oauth/authorize?oauth_token=";
    }
}
