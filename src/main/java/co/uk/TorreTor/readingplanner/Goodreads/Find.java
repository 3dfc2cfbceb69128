/*
 * Looks a book up on Goodreads by ISBN and, when the search finds one, hands its Goodreads id to
 * Add so it is shelved as read. doInBackground sends a signed GET search and returns the raw XML
 * body, or an empty string if the call throws. onPostExecute pulls the result count, then the
 * first best_book's id and title, out of the reply by plain substring searches. It then either
 * starts Add with the same access token and context or shows a failure toast.
 */
package co.uk.TorreTor.readingplanner.Goodreads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.util.Objects;

public class Find extends AsyncTask<Objects[], Void, String> {

    OAuth1AccessToken authToken;
    String ISBN = "";
    Context context;

    public Find(OAuth1AccessToken returnAccess, String readISBN, Context goodreadsContext) {
        ISBN = readISBN;
        authToken = returnAccess;
        context = goodreadsContext;
    }

    @Override
    protected String doInBackground(Objects[]... params) {
        Log.i("GoodReadsAdd", "Start service call");

        OAuth10aService service = new ServiceBuilder()
                .apiKey("YOUR_GOODREADS_API_KEY")
                .apiSecret("YOUR_GOODREADS_API_SECRET")
                .build(GoodReadsApi.instance());


        String url = GoodReadsApi.host() + "/search/index.xml?q=" + ISBN + "&search[ISBN]";
        OAuthRequest request = new OAuthRequest(Verb.GET, url, service);
        // Starts empty so that a failed call still reaches onPostExecute as a string, which it
        // then treats as zero results.
        String responseBody = "";
        try {
            service.signRequest(authToken, request);
            Response response = request.send();
            responseBody = response.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;

    }

    protected void onPostExecute(String response) {

        // Tabs are stripped so that indentation in the reply cannot end up inside the extracted
        // values.
        response = response.replace("\t", "");

        String[] responseArray = response.split(">");

        String bookIDHolder = "";
        String bookTitle = "";
        // 15 is the length of "<total-results>", so "<total-results>3</total-results>" yields "3".
        // A reply without it, as when the search failed, counts as zero results.
        String totalResultsText = response.contains("</total-results>") ? response.substring(response.indexOf("<total-results>") + 15, response.indexOf("</total-results>")) : "0";
        int totalResults = Integer.parseInt(totalResultsText);
        Log.d("GOODREADSRESPONSE", "Results: '" + totalResults + "'");

        if (totalResults > 0) {

            // 9 is the length of "<results>", so the slice holds everything inside the results
            // element.
            String resultText = response.substring(response.indexOf("<results>") + 9, response.indexOf("</results>"));

            if (resultText.contains("<best_book type=\"Book\">")) {
                // Narrows the text to the first best_book element, so a search with several
                // matches always uses the first one.
                resultText = resultText.substring(resultText.indexOf("<best_book type=\"Book\">"), resultText.indexOf("</best_book>"));

                //Extract book ID and title from response
                bookIDHolder = resultText.substring(resultText.indexOf("<id type=\"integer\">") + 19, resultText.indexOf("</id>"));
                // The id offset of 19 above is the length of <id type="integer">, and the first
                // such tag inside best_book supplies the book id; here 7 is the length of
                // "<title>".
                bookTitle = resultText.substring(resultText.indexOf("<title>") + 7, resultText.indexOf("</title>"));

                Log.d("GOODREADSRESPONSE", "BookID: '" + bookIDHolder + "'");
                Log.d("GOODREADSRESPONSE", "Title: '" + bookTitle + "'");
                Log.d("GOODREADSRESPONSE", "ISBN: '" + ISBN + "'");

                //Send GoodReads add
                new Add(authToken, bookIDHolder, context).execute();
            } else {

                //Display toast to report failure to add to Goodreads.
                Toast.makeText(context, "Failed to add to Goodreads.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A zero count, or a reply with no count at all, reports failure without calling Add.
            Toast.makeText(context, "Failed to add to Goodreads.", Toast.LENGTH_SHORT).show();
        }

    }

}
