/*
 * Draws each day cell of a Caldroid month grid and marks reading days. getView reuses or inflates
 * the cell layout and shows the day number, in gray when the day falls outside the shown month. It
 * then looks up status strings in the shared extraData map for the day before, the day itself and
 * the day after. It chooses one of four images so that a run of consecutive "read" days joins up,
 * from a start image through continue images to an end image. A "false" status paints the cell
 * black, and the map has to be filled by the caller before the grid is drawn.
 */
package co.uk.TorreTor.readingplanner.Calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.R;

import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.Map;

public class CaldroidCustomAdapter extends CaldroidGridAdapter {


    /**
     * Month of the page this adapter renders, compared with each cell's month to gray out leading
     * and trailing days from the neighbouring months.
     */
    private int month;
    private int year;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Passes month and year to the Caldroid base adapter and also keeps its own copy of the month
     * for the color check in getView.
     */
    public CaldroidCustomAdapter(Context context, int month, int year,
                                 Map<String, Object> caldroidData,
                                 Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);

        this.month = month;
        this.year = year;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> extraData = getExtraData();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // datetimeList comes from the base adapter and holds every day shown on the grid page, in
        // cell order, so position indexes straight into it.
        DateTime dateTime = datetimeList.get(position);

        // Recycled cells arrive with a non-null convertView and are reused, so every later step
        // must reset each image and the background rather than assume defaults.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calender_cell, null);
        }

        ImageView read_start = convertView.findViewById(R.id.read_start);
        ImageView read_continue = convertView.findViewById(R.id.read_continue);
        ImageView read_end = convertView.findViewById(R.id.read_end);
        ImageView read_standalone = convertView.findViewById(R.id.read_standalone);

        // Day number of this cell
        TextView dateNumber = convertView.findViewById(R.id.dateNumber);
        // Concatenating with an empty string turns the date4j day number into text.
        dateNumber.setText("" + dateTime.getDay());

        // Set color of the dates in previous / next month
        if (this.month == dateTime.getMonth()) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.White));
            dateNumber.setTextColor(context.getResources().getColor(R.color.Black));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.White));
            dateNumber.setTextColor(context.getResources().getColor(R.color.Gray));
        }

        // date4j rolls over month and year edges, so the first day of a month gets the last day of
        // the previous month as its neighbour.
        DateTime previousDate = dateTime.minusDays(1);
        DateTime nextDate = dateTime.plusDays(1);

        // Keys have no zero padding: the fifth day of the third month becomes "5/3/" followed by
        // the year, so extraData must use the same format.
        String p_date = previousDate.getDay() + "/" + previousDate.getMonth() + "/" + previousDate.getYear();
        String c_date = dateTime.getDay() + "/" + dateTime.getMonth() + "/" + dateTime.getYear();
        String n_date = nextDate.getDay() + "/" + nextDate.getMonth() + "/" + nextDate.getYear();

        // A missing key gives null, which TextUtils.equals treats as not equal to "read".
        String p_status = (String) extraData.get(p_date);
        String c_status = (String) extraData.get(c_date);
        String n_status = (String) extraData.get(n_date);

        // Example: with days 4, 5 and 6 marked read, day 5 sees both neighbours read and gets
        // continue, day 4 gets start, day 6 gets end, and a read day with no read neighbour gets
        // standalone. Each branch sets all four images because the cell may be recycled.
        if (TextUtils.equals(c_status, "read")) {

            if (TextUtils.equals(p_status, "read") && TextUtils.equals(n_status, "read")) { // Continue drawable
                read_standalone.setVisibility(View.GONE);
                read_start.setVisibility(View.GONE);
                read_continue.setVisibility(View.VISIBLE);
                read_end.setVisibility(View.GONE);

            } else if (TextUtils.equals(p_status, "read")) {
                read_standalone.setVisibility(View.GONE);
                read_start.setVisibility(View.GONE);
                read_continue.setVisibility(View.GONE);
                read_end.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals(n_status, "read")) {
                read_standalone.setVisibility(View.GONE);
                read_start.setVisibility(View.VISIBLE);
                read_continue.setVisibility(View.GONE);
                read_end.setVisibility(View.GONE);
            } else {
                read_standalone.setVisibility(View.VISIBLE);
                read_start.setVisibility(View.GONE);
                read_continue.setVisibility(View.GONE);
                read_end.setVisibility(View.GONE);
            }

        } else if (TextUtils.equals(c_status, "false")) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.Black));
            read_standalone.setVisibility(View.GONE);
            read_start.setVisibility(View.GONE);
            read_continue.setVisibility(View.GONE);
            read_end.setVisibility(View.GONE);

        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.White));
            read_standalone.setVisibility(View.GONE);
            read_start.setVisibility(View.GONE);
            read_continue.setVisibility(View.GONE);
            read_end.setVisibility(View.GONE);
        }


        return convertView;
    }


}
