package co.uk.TorreTor.readingplanner.Goodreads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.uk.TorreTor.readingplanner.Goodreads.Objects.OAuthParameters;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingSettings;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.google.gson.Gson;

/**
 * Starts the OAuth 1.0a flow: fetch a request token in the background, show the authorisation page
 * in a full-screen WebView, then on approval exchange it for an access token in collectAccessToken
 * and save it.
 */
public class Authorise extends AsyncTask<Context, Void, OAuthParameters> {
    //Obtains an OAuth request token and displays URL to app user.
    private Exception exception;

    private User currentUser;

    public Authorise(User user){
        currentUser = user;
    }

    protected OAuthParameters doInBackground(Context... params) {
        try {
            Log.i("GoodReadsTest", "Start service call");

            //Build OAuth service instance using application credentials
            OAuth10aService service = new ServiceBuilder()
                    .apiKey("YOUR_GOODREADS_API_KEY")
                    .apiSecret("YOUR_GOODREADS_API_SECRET")
                    .build(GoodReadsApi.instance());

            //Obtain request token
            final OAuth1RequestToken requestToken = service.getRequestToken();
            Log.i("GoodReadsTest", "Returned request token: " + requestToken.getToken());

            //Construct authorisation URL
            final String authoriseURL = service.getAuthorizationUrl(requestToken) + requestToken.getToken();
            Log.i("GoodReadsTest", "Returned URL: " + authoriseURL);

            OAuthParameters oAuthParams = new OAuthParameters();
            // params[0] is the Context given to execute; it is kept for the dialog and for saving
            // preferences later.
            oAuthParams.setContext(params[0]);
            oAuthParams.setService(service);
            oAuthParams.setRequestToken(requestToken);
            oAuthParams.setAuthoriseURL(authoriseURL);
            return oAuthParams;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * If doInBackground returned null, the call below throws and the catch ends this method, so no
     * dialog is shown.
     */
    protected void onPostExecute(final OAuthParameters params) {
        //Display authorisation URL to user in custom dialog.
        try {
            String url = params.getAuthoriseURL();
            Context context = params.getContext();

            //Ensure authorisation URL is not an error
            if (!url.equals("Error")) {

                //Build dialog using the 'webview_popup' layout
                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.webview_popup);
                WebView webView = dialog.findViewById(R.id.WebView);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);

                //Navigate to URL in WebView and monitor for completed authorisation.
                webView.loadUrl(url);
                // loadUrl returns before the page loads, so this client, which replaces the plain
                // one set above, still receives the first onPageFinished.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        //On authentication, close the dialog and request an access token
                        if (url.contains("authorize=1")) {
                            Log.i("GoodReadsTest", "URL Loaded: " + url + " and contains authorisation.");
                            dialog.dismiss();
                            // Passes on the same params so the exchange uses the service and
                            // request token the user just approved.
                            new collectAccessToken().execute(params);
                        } else {
                            Log.i("GoodReadsTest", "URL Loaded: " + url);
                        }
                    }
                });

                //Display WebView to user.
                dialog.show();
            }
        } catch(Exception e){

        }
    }


    /**
     * Not static, so onPostExecute can read currentUser from the enclosing task.
     */
    private class collectAccessToken extends AsyncTask<OAuthParameters, String, OAuthParameters> {

        private Exception exception;

        /**
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */
        protected OAuthParameters doInBackground(OAuthParameters... params) {
            try {
                //Initialise objects from AsyncParams
                OAuthParameters oAuthParams = params[0];
                OAuth10aService service = oAuthParams.getService();
                OAuth1RequestToken requestToken = oAuthParams.getRequestToken();

                Log.i("GoodReadsTest", "Attempting to collect Access Token");

                // The request token's secret is passed in the verifier position; no verifier is
                // read from the callback URL.
                OAuth1AccessToken accessToken = service.getAccessToken(requestToken, requestToken.getTokenSecret());

                Log.i("GoodReadsTest", "Returned access token.");

                //Set Access Token in returnable object.
                oAuthParams.setAccessToken(accessToken);

                // The same object is returned, now also holding the access token.
                return params[0];

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(OAuthParameters params) {
            // Null when the exchange failed; nothing is stored and the account stays unconnected.
            if (params == null) {
                return;
            }
            Gson gson = new Gson();
            String json = gson.toJson(params.getAccessToken());
            OAuth1AccessToken accessToken = params.getAccessToken();

            Log.i("GoodReadsTest", "Start activity");

            //Store the access token in preferences
            accessPreferences.save(params.getContext(), "ACCESS_TOKEN", accessToken.getToken());
            accessPreferences.save(params.getContext(), "GOODREADS_AUTH", json);

            //Start the settings activity
            Log.i("GoodReadsTest", "Start activity");
            Intent intent = new Intent(params.getContext(), ReadingSettings.class);
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The User travels as an extra so ReadingSettings receives the current user.
            intent.putExtra("USER", currentUser);

            params.getContext().getApplicationContext().startActivity(intent);
        }
    }
}
