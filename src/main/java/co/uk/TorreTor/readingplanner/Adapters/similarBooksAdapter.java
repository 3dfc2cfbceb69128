package co.uk.TorreTor.readingplanner.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.R;

import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Used by a RecyclerView to display books with their cover image and title
 */
public class similarBooksAdapter extends RecyclerView.Adapter<similarBooksAdapter.ViewHolder> {

    private List<BookInstance> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    /**
     * Constructor for the class
     *
     * @param context the context for the adapter
     * @param data the array list that is used to populate the adapter
     */
    public similarBooksAdapter(Context context, List<BookInstance> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Add an item to the view
     * @param bookInstance book instance to add to the adapter
     */
    public void add(BookInstance bookInstance) {
        mData.add(bookInstance);
        notifyDataSetChanged();
    }

    // binds the image and title to each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookInstance bookInstance = mData.get(position);
        String image = bookInstance.getImageURL();
        Ion.with(holder.imageView).load(image);
        String title = bookInstance.getBookTitle();
        holder.bookTitle.setText(title);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView bookTitle;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.bookImage);
            bookTitle = itemView.findViewById(R.id.bookTitle);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    BookInstance getItem(int id) {
        return mData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
