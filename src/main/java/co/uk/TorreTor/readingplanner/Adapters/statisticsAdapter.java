/*
 * Shows reading statistics in a ListView, one row per map in the shared data list, reading the
 * TITLE, DESCRIPTION and VALUE keys into three TextViews. addStatistic appends a map and calls
 * notifyDataSetChanged, which makes the ListView call getView again for each position.
 */
package co.uk.TorreTor.readingplanner.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingStatistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used by the ListView in the statistics activity to display reading statistics
 */
public class statisticsAdapter extends BaseAdapter {
    Context context;
    /**
     * Each map is one statistic keyed by TITLE, DESCRIPTION and VALUE, and the caller's list is
     * changed in place by addStatistic.
     */
    ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    ListView list;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    User currentUser;

    /**
     * Constructor for the class
     */
    public statisticsAdapter(ReadingStatistics context, ArrayList<HashMap<String, String>> data, ListView list, User currentUser) {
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
        // The id is just the position in data.
        return i;
    }

    public class Holder {
        TextView title;
        TextView description;
        TextView value;
    }

    /**
     * Used to add a statistic to the view
     * @param currentStat map holding the TITLE, DESCRIPTION and VALUE of the statistic
     */
    public void addStatistic(HashMap<String, String> currentStat) {
        // Rows are appended with no duplicate check, so adding the same map twice gives two rows
        // in insertion order.
        data.add(currentStat);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        HashMap<String, String> currentStat = data.get(i);
        // A missing key makes get return null for that field, and the other two fields are still
        // shown.
        final String title = currentStat.get("TITLE");
        final String description = currentStat.get("DESCRIPTION");
        final String value = currentStat.get("VALUE");
        Holder holder = new Holder();
        // Each call inflates a new statistics_item row instead of reusing convertView.
        View rowView = inflater.inflate(R.layout.statistics_item, null);
        holder.title = rowView.findViewById(R.id.title);
        holder.description = rowView.findViewById(R.id.description);
        holder.value = rowView.findViewById(R.id.value);
        holder.title.setText(title);
        holder.description.setText(description);
        holder.value.setText(value);

        return rowView;
    }
}
