/*
 * Collects seven category ratings for one book, CAWPILE-style judging by the layout and string
 * names, over two pages of rating bars. It then averages them into a stored score and a 1-5 star
 * rating. The user and book arrive as serializable extras and are passed on as extras to
 * ReadingBook, both on back and after saving. A shared map records the latest value for each
 * category, and its size gates moving to the second page (three entries) and saving (all seven).
 * Saving writes both values onto the book and sends it through Firebase.updateBook before
 * navigating.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import java.util.HashMap;

import uz.jamshid.library.ExactRatingBar;

public class ReadingRating extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cawpile_rating_log);

        Intent intent = getIntent();

        final User currentUser = (User) intent.getExtras().getSerializable("USER");
        final BookInstance bookInstance = (BookInstance) intent.getExtras().getSerializable("BOOK");

        // Each bar writes under its own fixed category name, so rating a bar again overwrites its
        // entry and the size counts distinct categories rated, at most seven.
        final HashMap<String,Float> ratings = new HashMap<>();

        ExactRatingBar characterRate = findViewById(R.id.characterRate);
        ExactRatingBar atmosphereRate = findViewById(R.id.atmosphereRate);
        ExactRatingBar writingRate = findViewById(R.id.writingRate);
        ExactRatingBar plotRate = findViewById(R.id.plotRate);
        ExactRatingBar intrigueRate = findViewById(R.id.intrigueRate);
        ExactRatingBar relationshipsRate = findViewById(R.id.relationshipsRate);
        ExactRatingBar enjoymentRate = findViewById(R.id.enjoymentRate);

        ImageButton nextRate = findViewById(R.id.nextRate);
        ImageButton previousRate = findViewById(R.id.previousRate);
        Button saveRate = findViewById(R.id.saveRate);

        ImageButton back = findViewById(R.id.back);

        // Each listener records only its own key, so a bar that never reports a value has no entry
        // and neither counts toward the gates nor enters the average.
        characterRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("characterRate", rating);
                Log.d("characterRate", rating + "");
            }
        });

        atmosphereRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("atmosphereRate", rating);
                Log.d("atmosphereRate", rating + "");
            }
        });

        writingRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("writingRate", rating);
                Log.d("writingRate", rating + "");
            }
        });

        plotRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("plotRate", rating);
                Log.d("plotRate", rating + "");
            }
        });

        intrigueRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("intrigueRate", rating);
                Log.d("intrigueRate", rating + "");
            }
        });

        relationshipsRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("relationshipsRate", rating);
                Log.d("relationshipsRate", rating + "");
            }
        });

        enjoymentRate.setOnRatingBarChanged(new ExactRatingBar.OnRatingBarChanged() {
            @Override public void newRate(float rating) {
                ratings.put("enjoymentRate", rating);
                Log.d("enjoymentRate", rating + "");
            }
        });

        // Leaves without saving: the book is passed on as it arrived, so any ratings chosen here
        // are dropped.
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReadingRating.this, ReadingBook.class);
                intent.putExtra("USER", currentUser);
                intent.putExtra("BOOK", bookInstance);
                startActivity(intent);
            }
        });

        nextRate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Three distinct categories must be rated before the second page opens, and
                // changing one bar twice still counts as one.
                if(ratings.size() >= 3) {
                    LinearLayout ratings1 = findViewById(R.id.ratings1);
                    LinearLayout ratings2 = findViewById(R.id.ratings2);

                    // The pages are swapped by visibility alone, so bar values and the map survive
                    // moving back and forth.
                    ratings1.setVisibility(View.GONE);
                    ratings2.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ReadingRating.this, getString(R.string.cawpileRateNotEnough) + " " + ratings.size() + "/3", Toast.LENGTH_LONG).show();
                }
            }
        });


        previousRate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                    LinearLayout ratings1 = findViewById(R.id.ratings1);
                    LinearLayout ratings2 = findViewById(R.id.ratings2);

                    ratings1.setVisibility(View.VISIBLE);
                    ratings2.setVisibility(View.GONE);
            }
        });

        saveRate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // There are only seven possible keys, so a size of seven means every category has
                // a value.
                if(ratings.size() >= 7){
                    double total = 0;
                    for(float s : ratings.values()){
                        total += s;
                    }
                    // Mean of the seven scores. For example, 7+8+6+9+7+8+5 = 50 and 50/7 ≈ 7.14,
                    // which passes the 6.9 threshold but not 8.9 and so maps to 4 stars.
                    total = total / 7;

                    // Map the average CAWPILE score onto a 1-5 star rating
                    double rating_value = total <= 2.2 ? 1 : total <= 4.5 ? 2 : total <= 6.9 ? 3 : total <= 8.9 ? 4 : 5;

                    // Both the star value and the unrounded average are stored on the book, which
                    // is then written out and handed to ReadingBook with the new values.
                    bookInstance.setBookRating(rating_value);
                    bookInstance.setBookCawpileRating(total);
                    Log.d("RATING","" + bookInstance.getBookRating());
                    new Firebase().updateBook(currentUser, bookInstance);
                    Intent intent = new Intent(ReadingRating.this, ReadingBook.class);
                    intent.putExtra("USER", currentUser);
                    intent.putExtra("BOOK", bookInstance);
                    startActivity(intent);
                } else {
                    // Shows how many categories are rated against the seven required.
                    Toast.makeText(ReadingRating.this, getString(R.string.cawpileRateNotEnough) + " " + ratings.size() + "/7", Toast.LENGTH_LONG).show();
                }
            }
        });


    }
}
