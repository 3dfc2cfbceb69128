/*
 * Background task that puts one Goodreads book, given by its Goodreads id, on the user's "read"
 * shelf and reports the outcome as a toast. It signs the POST with the OAuth access token passed
 * to the constructor. doInBackground makes the network call off the UI thread. It passes the
 * response body to onPostExecute on the UI thread, or null when Goodreads refuses the request or
 * any exception is thrown.
 */
package co.uk.TorreTor.readingplanner.Goodreads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Goodreads.Objects.OAuthParameters;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;

public class Add extends AsyncTask<OAuthParameters, String, String> {

    /**
     * Goodreads book id taken from a search reply by Find, sent as the book_id body field.
     */
    String bookId;
    OAuth1AccessToken authToken;
    /**
     * Used only to show the toasts once the task finishes.
     */
    Context context;

    public Add(OAuth1AccessToken returnAccess, String id, Context goodreadsContext) {
        bookId = id;
        authToken = returnAccess;
        context = goodreadsContext;
    }

    protected String doInBackground(OAuthParameters... params) {
        try {
            Log.i("GoodReadsAdd", "Start service call");


            OAuth10aService service = new ServiceBuilder()
                    .apiKey("YOUR_GOODREADS_API_KEY")
                    .apiSecret("YOUR_GOODREADS_API_SECRET")
                    .build(GoodReadsApi.instance());

            //Build API call
            final OAuthRequest request = new OAuthRequest(Verb.POST, GoodReadsApi.host() + "/shelf/add_to_shelf.xml", service);
            request.addBodyParameter("name", "read");
            request.addBodyParameter("book_id", bookId);

            //Sign the request with the access token and send it.
            service.signRequest(authToken, request);
            // The request is signed before it is sent, and any signing or network exception is
            // caught below and becomes a null result, which shows the failure toast.
            final Response response = request.send();

            //Return the response from GoodReads, or null when it refused the add
            return response.isSuccessful() ? response.getBody() : null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(String response) {
        // Null when the add failed or was refused.
        if (response == null) {
            Toast.makeText(context, "Failed to add to Goodreads.", Toast.LENGTH_SHORT).show();
            return;
        }
        //Display toast to confirm addition to Goodreads.
        Toast.makeText(context, "Added to Goodreads.", Toast.LENGTH_SHORT).show();
    }
}
