package co.uk.TorreTor.readingplanner.GoogleBooks;

import android.content.Context;
import android.util.Log;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Queries the Google Books volumes endpoint and hands parsed volumes to a VolleyCallback. Each
 * call builds its own RequestQueue from the given Context and stops it once the reply is handled.
 */
public class GoogleBooks {

    /* Code for processing information queried via the Google Books API
     *
     * Google Books API is queried via a userURL variable
     * Once information is returned, it is serialsed to a Java object via GSON
     * The usable information is extracted from that object
     *
     */
    public void conductAPICall(Context potentialContext, VolleyCallback callback, String URL) {

        //Create an instance of the queue
        RequestQueue queue = Volley.newRequestQueue(potentialContext);
        //The URL that the user has selected
        String userURL = System.getProperty("googlebooks.volumes", "https://www.googleapis.com/books/v1/volumes") + "?q=" + URL;
        // The URL argument follows q= unchanged, so callers must pass an already encoded query.
        Log.d("API Call", userURL);
        //Create a instructions list for Google that includes the API Key
        final Map<String, String> mHeaders = new HashMap();
        mHeaders.put("key", "YOUR_GOOGLE_BOOKS_API_KEY");


        //Make the request
        StringRequest stringRequest = new StringRequest(Request.Method.GET, userURL,
                //Listen for a response
            new Response.Listener<String>() {
            //Declared on the listener, so the request itself sends no extra headers
            public Map<String, String> getHeaders() {
                return mHeaders;
            }

            @Override
            public void onResponse(String response) {
                queue.stop();
                //Create instance of the GSON object
                Gson gson = new Gson();
                //Extract the Search Response into the object
                SearchResponse theResponse;
                try {
                    theResponse = gson.fromJson(response, SearchResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Stays empty when the reply has no items, and the callback still receives it.
                ArrayList<BookInstance> bookList = new ArrayList<>();

                //If there is a valid response output it to the log and update information
                if(response != null && theResponse != null && theResponse.getItems() != null) {
                    for (Item volume: theResponse.getItems()) {
                        // Each volume has its own try, so one lacking image links or identifiers
                        // is skipped and the rest still load.
                        try {
                            //Extract VolumeInfo
                            VolumeInfo volumeInfo = volume.getVolumeInfo();
                            String title = volumeInfo.getTitle();
                            // Arrays.toString gives "[A, B]" and the two replaces leave "A, B".
                            // Null authors give "null".
                            String authors = Arrays.toString(volumeInfo.getAuthors());
                            authors = authors.replace("[", "");
                            authors = authors.replace("]", "");
                            String pageCount = volumeInfo.getPageCount() + "";
                            String imageURL = volumeInfo.getImageLinks().getThumbnail();
                            String description = volumeInfo.getDescription();
                            double averageRating = volumeInfo.getAverageRating();
                            String ISBN = "";

                            // Only ISBN_10 is kept. With several, the last one wins, and with none
                            // the ISBN stays empty.
                            for(IndustryIdentifier identifier : volumeInfo.getIndustryIdentifiers()) {
                                if(identifier.getType().equals("ISBN_10")) {
                                    ISBN = identifier.getIdentifier();
                                }
                            }

                            BookInstance book = new BookInstance("", ISBN, title, authors, pageCount);
                            book.setPlanningMethod(potentialContext.getString(R.string.planningMethodOptionNone));
                            book.setAverageRating(averageRating);
                            book.setDescription(description);
                            book.setImageURL(imageURL);
                            bookList.add(book);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached for any parsed reply. Network errors and malformed JSON only log, so
                // neither reaches the callback.
                callback.onSuccess(bookList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.i("GoogleBooksSearch", "That didn't work!" + error.getCause());
            }
        });

        // The request runs asynchronously, and Volley delivers the response on the main thread by
        // default.
        queue.add(stringRequest);
    }

    /**
     * The list passed to onSuccess is never null but may be empty.
     */
    public interface VolleyCallback{
        void onSuccess(ArrayList<BookInstance> book);
    }
}
