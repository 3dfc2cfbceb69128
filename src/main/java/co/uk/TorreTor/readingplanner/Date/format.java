/*
 * Converts slash-separated day, month and year strings between the fixed day/month/year form used
 * for storage and the form set by the SELECTED_DATE_FORMAT preference. When that preference is
 * true the form is month first; when it is false or unset it is day first. Both methods split the
 * input at its first and last slash, load the three numbers into a Calendar, and print the result
 * with SimpleDateFormat, so stored and displayed dates stay in step.
 */
package co.uk.TorreTor.readingplanner.Date;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class format {

    public static String forUser(String rawDate, Context context) {
        boolean usFormat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SELECTED_DATE_FORMAT", false);

        Calendar selectedCalendar = Calendar.getInstance();
        // Parts are split at the first and last slash, so single-digit parts parse too, and input
        // with no slash throws from substring. The month is made zero-based for Calendar, so
        // "05/03/2024" becomes day 5 and month index 2.
        int startDay = Integer.parseInt(rawDate.substring(0, rawDate.indexOf("/")));
        int startMonth = Integer.parseInt(rawDate.substring(rawDate.indexOf("/") + 1, rawDate.lastIndexOf("/"))) - 1;
        int startYear = Integer.parseInt(rawDate.substring(rawDate.lastIndexOf("/") + 1, rawDate.length()));

        // Only year, month and day are set, so the time of day keeps its current value, which the
        // date-only pattern never prints.
        selectedCalendar.set(startYear, startMonth, startDay);

        SimpleDateFormat sdf;
        if (usFormat) {
            sdf = new SimpleDateFormat("MM/dd/yyyy");
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        }

        return sdf.format(selectedCalendar.getTime());
    }

    public static String forDatabase(String rawDate, Context context) {
        // Shorter input such as "5/3/2024" returns an empty string and is never parsed.
        if (rawDate.length() >= 10) {
            boolean usFormat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SELECTED_DATE_FORMAT", false);

            Calendar selectedCalendar = Calendar.getInstance();
            Log.d("dateDebugging", "Formatting for DB: " + rawDate);

            // With the US preference on, "03/05/2024" reads as month 3 and day 5, and is stored as
            // "05/03/2024".
            if (usFormat) {
                int startMonth = Integer.parseInt(rawDate.substring(0, rawDate.indexOf("/"))) - 1;
                int startDay = Integer.parseInt(rawDate.substring(rawDate.indexOf("/") + 1, rawDate.lastIndexOf("/")));
                int startYear = Integer.parseInt(rawDate.substring(rawDate.lastIndexOf("/") + 1, rawDate.length()));
                selectedCalendar.set(startYear, startMonth, startDay);
            } else {
                int startDay = Integer.parseInt(rawDate.substring(0, rawDate.indexOf("/")));
                int startMonth = Integer.parseInt(rawDate.substring(rawDate.indexOf("/") + 1, rawDate.lastIndexOf("/"))) - 1;
                int startYear = Integer.parseInt(rawDate.substring(rawDate.lastIndexOf("/") + 1, rawDate.length()));
                selectedCalendar.set(startYear, startMonth, startDay);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(selectedCalendar.getTime());
        } else {
            return "";
        }


    }
}
