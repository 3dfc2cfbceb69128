/*
 * Backs the ReadingList screen's ListView with library items, most of them wrapping a
 * BookInstance. Adding or removing a book changes the shared list in place, re-sorts it with
 * orderBooks and updates the user's experience by the book's pages read. Sorting puts unfinished
 * books before finished ones, and within each group the most recently logged book comes first.
 * getView builds each row from a layout chosen by a saved setting and premium access, then fills
 * in progress text and a cover. It also wires taps to ReadingBook, the log dialog and an
 * edit/delete dialog.
 */
package co.uk.TorreTor.readingplanner.Adapters;

import static co.uk.TorreTor.readingplanner.Objects.LibraryListItem.bookType;
import static co.uk.TorreTor.readingplanner.Objects.LibraryListItem.groupBookType;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Methods.AddReading;
import co.uk.TorreTor.readingplanner.Methods.Calculate;
import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.LibraryListItem;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class bookListAdapter extends BaseAdapter {
    /**
     * The ReadingList activity passed to the constructor; it is used for inflating views, reading
     * strings and preferences, and starting activities.
     */
    Context context;
    /**
     * This is the caller's own list, not a copy, so every add, remove and sort here also changes
     * it for the caller.
     */
    ArrayList<LibraryListItem> data;
    ListView list;
    User currentUser;
    /**
     * Parses the day/month/year text that getView builds for today.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private LayoutInflater inflater = null;

    public bookListAdapter(ReadingList readingList, ArrayList<LibraryListItem> books,
                           ListView bookList, User currentUser) {
        context = readingList;
        data = books;
        list = bookList;
        this.currentUser = currentUser;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Searches both plain and group book items, with no early exit, so if several items share the
     * identifier, the last match is the one removed.
     */
    public void removeBook(String instanceIdentifier) {
        boolean found = false;
        LibraryListItem bookToRemove = null;
        BookInstance book = null;
        for(LibraryListItem item : data) {
            if (item.getItemType().equals(bookType)) {
                book = item.getBookItem(bookType);
                if (book.getInstanceIdentifier().equals(instanceIdentifier)) {
                    bookToRemove = item;
                    found = true;
                }
            }else if (item.getItemType().equals(groupBookType)) {
                book = item.getBookItem(groupBookType);
                if(book.getInstanceIdentifier().equals(instanceIdentifier)) {
                    bookToRemove = item;
                    found = true;
                }
            }
        }
        // On a match, the list is re-sorted and redrawn, and that book's pages read are taken off
        // the user's experience. Nothing changes when no item matches.
        if (found) {
            data.remove(bookToRemove);
            orderBooks();
            notifyDataSetChanged();
            book = bookToRemove.getBookItem(bookType);
            currentUser.removeExperience(book.getPagesRead(), true, context);
        }
    }

    /**
     * Null items are ignored, and only book-type items reach addBook.
     */
    public void addItem(LibraryListItem item) {
        if (item != null) {
            if (item.getItemType() == LibraryListItem.bookType) {
                addBook(item);
            }else if (item.getItemType() == LibraryListItem.groupBookType) {
            }
        }
    }

    /**
     * Removes the item without re-sorting, redrawing or changing experience, so the list view
     * shows the change only after notifyDataSetChanged is called.
     */
    public void removeItem(LibraryListItem item) {
        data.remove(item);
    }

    /**
     * Insert-or-replace by instance identifier. An existing book item with the same identifier is
     * removed and its pages read are taken off the experience. Then the new item is added and its
     * pages are credited. Example: replacing a copy at 40 pages read with one at 55 removes 40 and
     * adds 55, a net change of 15.
     */
    private void addBook(LibraryListItem item) {
        boolean found = false;
        LibraryListItem bookToRemove = null;

        if (item != null) {
            BookInstance book = item.getBookItem(bookType);

            String searchInstanceID = book.getInstanceIdentifier();

            for(LibraryListItem it : data) {
                BookInstance b = it.getBookItem(bookType);
                if (it.getItemType() == LibraryListItem.bookType) {
                    if(b.getInstanceIdentifier().equals(searchInstanceID)) {
                        bookToRemove = it;
                        found = true;
                    }
                }
            }
            if (found) {
                data.remove(bookToRemove);
                BookInstance b = bookToRemove.getBookItem(bookType);
                currentUser.removeExperience(b.getPagesRead(), false, context);
            }

            // The new item goes in before sorting, so its place depends only on orderBooks, not on
            // the order of insertion.
            data.add(item);
            orderBooks();
            notifyDataSetChanged();
            currentUser.addExperience(book.getPagesRead(), false, context);
        }
    }

    /**
     * Sorts data in place. A finished book compares as greater than an unfinished one, so it goes
     * after it. Between two books with the same status, the one whose latest progress date is
     * earlier compares as greater. Example: A was last logged a day before B, so a.before(b) gives
     * 1 and A follows B.
     */
    private void orderBooks() {
        Collections.sort(data, new Comparator<LibraryListItem>() {
            @Override
            public int compare(LibraryListItem instance1, LibraryListItem instance2) {

                try {
                    BookInstance instanceA = instance1.getBookItem(bookType);
                    BookInstance instanceB = instance2.getBookItem(bookType);
                    // A book whose latest progress item or date stamp cannot be read keeps this
                    // epoch default, so it sorts after any book in its group that has a later
                    // logged date.
                    String dateA = "01/01/1970";
                    String dateB = "01/01/1970";

                    try {
                        dateA = instanceA.getLatestProgressItem().getDateStamp();
                    }catch (Exception e) {}

                    try {
                        dateB = instanceB.getLatestProgressItem().getDateStamp();
                    }catch (Exception e) {}

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                    // Dates must be dd/MM/yyyy. Any parse, number or null error is caught below
                    // and the two are taken as equal, whichever way they are compared.
                    Date a = dateFormat.parse(dateA);
                    Date b = dateFormat.parse(dateB);

                    double totalA = Double.parseDouble(instanceA.getTotalPages());
                    int pagesReadA = instanceA.getPagesRead().intValue();
                    double totalB = Double.parseDouble(instanceB.getTotalPages());
                    int pagesReadB = instanceB.getPagesRead().intValue();

                    boolean finishedA = false;
                    boolean finishedB = false;

                    // Finished means pages read reached or passed the total, so 300 of 300 counts
                    // as finished.
                    if (pagesReadA >= totalA) {
                        finishedA = true;
                    }
                    if (pagesReadB >= totalB) {
                        finishedB = true;
                    }

                    // True when exactly one of the two is finished; that case is settled before
                    // dates are compared.
                    if (finishedA && !finishedB || !finishedA && finishedB) {
                        if (finishedA) return 1;
                        else return -1;
                    } else if (a.before(b)) {
                        return 1;
                    } else if (a.equals(b)) {
                        return 0;
                    } else {
                        return -1;
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }

                return 0;
            }
        });
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call rather than reusing convertView, then fills it from the
     * item at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        final BookInstance bookInstance;

        BookHolder holder;
        final LibraryListItem item = data.get(position);

        Calculate calc = new Calculate();


        //Determine Layout to be used
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPref.getString("BOOK_VIEW", "empty");
        Boolean premium = Premium.passivePremiumContentCheck(context);

        // Layouts 2 to 5 need both a matching BOOK_VIEW value and premium access. Anything else,
        // including the "empty" default, uses layout 1.
        if (value.equals(context.getString(R.string.settingBookView2)) && premium) {
            rowView = inflater.inflate(R.layout.booklist_item2, null);
        }else if (value.equals(context.getString(R.string.settingBookView3)) && premium) {
            rowView = inflater.inflate(R.layout.booklist_item3, null);
        }else if (value.equals(context.getString(R.string.settingBookView4)) && premium) {
            rowView = inflater.inflate(R.layout.booklist_item4, null);
        }else if (value.equals(context.getString(R.string.settingBookView5)) && premium) {
            rowView = inflater.inflate(R.layout.booklist_item5, null);
        }else {
            rowView = inflater.inflate(R.layout.booklist_item1, null);
        }
        //Get details to be used in layout


        try {
            bookInstance = item.getBookItem(bookType);

            final String imageURL = bookInstance.getImageURL();

            final String bookTitle = bookInstance.getBookTitle();
            final String bookAuthor = bookInstance.getBookAuthor();
            final String bookSeries = bookInstance.getBookSeries();
            // Total pages and starting page are stored as strings. These parses make a non-numeric
            // value throw before any view is filled; the starting page is not otherwise used
            // here.
            double totalPagesDouble = Double.parseDouble(bookInstance.getTotalPages());
            Double.parseDouble(bookInstance.getStartingPage());


            ProgressItem progress = bookInstance.getTodaysProgressItem();

            if (progress != null) {
                // Only checks that today's progress value is numeric; the result is not kept.
                Double.parseDouble(progress.getTodaysProgress());
            }

            // A new holder is made for each row, and its views are reached by the listeners below.
            holder = new BookHolder();
            holder.id = rowView.findViewById(R.id.id);
            holder.title = rowView.findViewById(R.id.title);
            holder.author = rowView.findViewById(R.id.author);
            holder.series = rowView.findViewById(R.id.series);
            holder.totalPages = rowView.findViewById(R.id.totalPages);
            holder.planProgress = rowView.findViewById(R.id.planProgress);
            holder.completePercent = rowView.findViewById(R.id.completePercent);
            holder.finishBefore = rowView.findViewById(R.id.finishBefore);
            holder.currentPage = rowView.findViewById(R.id.currentPage);
            holder.bookThumbnail = rowView.findViewById(R.id.image);
            holder.readingComplete = rowView.findViewById(R.id.readingComplete);


            double pagesRead = bookInstance.getPagesRead();
            // Rows for unfinished books get full plan details and a clickable progress icon.
            // Finished books take the shorter branch below.
            if (pagesRead < totalPagesDouble) {
                // Builds today's date as day/month/year text. Calendar months start at zero, hence
                // the increment: day 5 of month index 2 gives "5/3/" followed by the year.
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DATE);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);
                month++;

                final String dateText = day + "/" + month + "/" + year;
                Date date = dateFormat.parse(dateText);

                holder.title.setText(bookTitle);
                holder.author.setText(bookAuthor);
                holder.series.setText(bookSeries);
                // The total is cut to an int for display, so 300.0 shows as "300 pages".
                holder.totalPages.setText((int)totalPagesDouble + " pages");
                holder.planProgress.setText(calc.progressText(context, bookInstance, date));
                // Integer truncation: 150 read of 400 gives 37.5, shown as "37%".
                holder.completePercent.setText(((int) (pagesRead / totalPagesDouble * 100)) + "%");
                // The finish text is set only when a finish date exists. Otherwise the layout's
                // own text stays.
                if (calc.bookFinishDate(bookInstance, context) != null) {
                    holder.finishBefore.setText("Expected finish by: " + calc.bookFinishDate(bookInstance, context));
                }
                holder.currentPage.setText((int) pagesRead + "");
                holder.readingComplete.setImageResource(calc.progressImage(context, bookInstance, date));
                // Custom covers live in Firebase Storage under the user's Firebase identifier, as
                // a folder holding one file per book named after its instance identifier with a
                // .jpg extension.
                StorageReference storageRef = FirebaseStorage.getInstance()
                        .getReference()
                        .child(currentUser.getFirebaseIdentifier() + "/" + bookInstance.getInstanceIdentifier() + ".jpg");
                // A stored custom cover is tried only with premium access and when the book is
                // marked as having a custom image. Otherwise the regular image URL loads straight
                // away.
                if (Premium.passivePremiumContentCheck(context) && bookInstance.isCustomImage()) {
                    //try to load the custom cover from the Firebase Storage first
                    storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Ion.with(holder.bookThumbnail).load(uri.toString());


                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            //otherwise fall back to the book's regular image URL
                            Ion.with(holder.bookThumbnail).load(imageURL);
                        }
                    });

                } else {
                    Ion.with(holder.bookThumbnail).load(imageURL);
                }

                // Tapping the progress icon opens the log dialog for today and re-sorts the list.
                // The list redraws when the saved book comes back to ReadingList's adapter.
                holder.readingComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddReading.showReadingLogDialog(context, bookInstance, currentUser, dateText);
                        orderBooks();
                    }
                });
            } else {
                // The finished branch sets only the title, author, progress text, percent, cover
                // and icon. Series, page count, finish date and current page keep the layout's
                // defaults.
                holder.title.setText(bookTitle);
                holder.author.setText(bookAuthor);
                // pagesRead is a double, so the appended number carries a decimal, e.g.
                // "300.0".
                holder.planProgress.setText(context.getString(R.string.planningProgressFinished) + pagesRead);
                holder.completePercent.setText("100%");
                Ion.with(holder.bookThumbnail).load(imageURL);
                holder.readingComplete.setImageResource(R.drawable.book_complete);
            }
            // A tap on the row opens ReadingBook with the user and this book as extras.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseAnalytics.getInstance(context).logEvent("edit_book", null);
                    Intent in = new Intent(context, ReadingBook.class);
                    in.putExtra("USER", currentUser);
                    in.putExtra("BOOK", bookInstance);
                    context.startActivity(in);
                }
            });

            // A long press opens a dialog to edit or delete this book. Returning true consumes the
            // press, so the normal row click does not also fire.
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.activity_book_options);
                    dialog.setTitle(bookTitle + " ...");

                    Button updateButton = dialog.findViewById(R.id.editBook);
                    Button deleteButton = dialog.findViewById(R.id.deleteBook);

                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FirebaseAnalytics.getInstance(context).logEvent("edit_book", null);
                            Intent in = new Intent(context, ReadingBook.class);
                            in.putExtra("USER", currentUser);
                            in.putExtra("BOOK", bookInstance);
                            context.startActivity(in);
                        }
                    });

                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FirebaseAnalytics.getInstance(context).logEvent("delete_book", null);
                            // The deletion goes through the Firebase helper, and a new ReadingList
                            // is then started for the user. The adapter's own list is not changed
                            // here.
                            new Firebase().deleteBook(currentUser, bookInstance);

                            Intent in = new Intent(context, ReadingList.class);
                            in.putExtra("USER", currentUser);
                            context.startActivity(in);

                            dialog.dismiss();
                        }
                    });


                    dialog.show();
                    return true;
                }
            });


        }catch (ParseException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Holds the views looked up for one row. The view chosen by id is null when the inflated
     * layout lacks that id.
     */
    public class BookHolder
    {

        TextView id;
        TextView title;
        TextView author;
        TextView series;
        TextView totalPages;
        TextView planProgress;
        TextView completePercent;
        TextView currentPage;
        TextView finishBefore;
        TextView todaysGoal;

        ImageView bookThumbnail;
        ImageView readingComplete;
    }
}
