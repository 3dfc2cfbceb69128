/*
 * Shows book search results in a ListView, one row per BookInstance in the shared data list, with
 * title, author and an Ion-loaded thumbnail. Results arrive through addResult and clearResults,
 * and each calls notifyDataSetChanged so the ListView re-reads getCount and getView. Tapping a row
 * adds that book for currentUser through Firebase, logs an analytics event, saves the BOOK_ADDED
 * preference and opens ReadingList.
 */
package co.uk.TorreTor.readingplanner.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Used by the ListView in the book search activity to display book results
 */
public class bookSearchAdapter extends BaseAdapter {
    Context context;
    /**
     * The caller's list is held by reference, so addResult and clearResults change that same list
     * in place.
     */
    ArrayList<BookInstance> data;
    private LayoutInflater inflater = null;
    ListView list;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Passed to Firebase.addBook on click and put into the ReadingList intent as the USER extra,
     * so User must be Serializable or Parcelable for putExtra to accept it.
     */
    User currentUser;

    /**
     * Constructor for the class
     */
    public bookSearchAdapter(ReadingSearch context, ArrayList<BookInstance> data, ListView list, User currentUser) {
        this.context = context;
        this.data = data;
        this.list = list;
        this.currentUser = currentUser;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it shifts when addResult moves a replaced book to the end.
        return i;
    }

    public class Holder {
        TextView title;
        TextView author;
        ImageView bookThumbnail;
        ImageView goodreadsAdd;
    }

    /**
     * Used to add a book to the view
     *
     * @param bookInstance Book to add to the view
     */
    public void addResult(BookInstance bookInstance) {
        // Null input is ignored. Example: data [A id1, B id2] plus B2 with id2 gives [A, B2],
        // because the new entry always goes last even when it replaces one. Every stored entry
        // needs a non-null identifier or equals throws.
        if (bookInstance != null) {
            String instanceIdentifier = bookInstance.getInstanceIdentifier();
            boolean remove = false;
            BookInstance hold = null;
            for (BookInstance instanceCheck : data) {
                if (instanceCheck.getInstanceIdentifier().equals(instanceIdentifier)) {
                    remove = true;
                    hold = instanceCheck;
                }
            }
            if (remove) {
                // Only the last match is removed, since hold is overwritten on each match.
                data.remove(hold);
            }
            data.add(bookInstance);
            notifyDataSetChanged();
        }
    }

    /**
     * Used to clear both the results view and the data held in the array
     */
    public void clearResults() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        BookInstance bookInstance = data.get(i);
        String bookTitle = bookInstance.getBookTitle();
        String author = bookInstance.getBookAuthor();
        String imageURL = bookInstance.getImageURL();
        Holder holder = new Holder();
        // Each call inflates a new row, so the click listener set below always belongs to this
        // position's book.
        View rowView = inflater.inflate(R.layout.book_search_item, null);
        holder.title = rowView.findViewById(R.id.title);
        holder.author = rowView.findViewById(R.id.author);
        holder.bookThumbnail = rowView.findViewById(R.id.image);
        holder.goodreadsAdd = rowView.findViewById(R.id.goodreadsAdd);
        holder.goodreadsAdd.setVisibility(View.GONE);
        holder.title.setText(bookTitle);
        holder.author.setText(author);
        // Ion fills the thumbnail asynchronously, so the row can be returned before the image
        // arrives.
        Ion.with(holder.bookThumbnail).load(imageURL);

        // Listener to add book to firebase when clicked
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is: store the book, log add_book, save BOOK_ADDED as true, then start
                // ReadingList, so the flag is already saved when that activity opens.
                Firebase firebase = new Firebase();
                firebase.addBook(currentUser, bookInstance);

                // Analytics
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("add_book", null);

                accessPreferences.save(context, "BOOK_ADDED", true);
                Intent intent = new Intent(context, ReadingList.class);
                intent.putExtra("USER", currentUser);
                context.startActivity(intent);
            }
        });

        return rowView;
    }
}
