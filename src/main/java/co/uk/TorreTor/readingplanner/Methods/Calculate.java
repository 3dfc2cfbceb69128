/*
 * Turns a book's reading plan into the target shown for a given day, as text and as a matching
 * image, and estimates a finish date. A "finish before" plan spreads the pages left at the start
 * of the day across the remaining readable days. A "pages per day" plan caps a fixed daily target
 * at the pages left. Both plan types subtract what has already been read today. Days marked
 * unreadable in the local database (DBController) extend the finish date and shorten day counts. A
 * day that is itself marked unreadable overrides the day's target.
 */
package co.uk.TorreTor.readingplanner.Methods;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Date.format;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Calculate {

    /**
     * Shared by progressText, progressImage and dateDifference to parse plan target dates and to
     * build the keys for database date lookups.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        /* Return next days progress target */

    public String progressText(Context context, BookInstance bookInstance, Date date) {

        // Stays empty if a "finish before" date cannot be parsed, or if a pages-per-day book is
        // already finished.
        String progressText = "";

        try {
            String planningMethod = bookInstance.getPlanningMethod();
            String planningExtra = bookInstance.getPlanningExtra();

            double total = Double.parseDouble(bookInstance.getTotalPages());
            double starting = Double.parseDouble(bookInstance.getStartingPage());
            double current = bookInstance.getPagesRead();
            // Subtracting today's logged pages from the current count gives the position at the
            // start of the day, so the target does not shift as the user logs pages.
            double todaysProgress = Double.parseDouble(bookInstance.getTodaysProgressItem().getTodaysProgress());

            if (planningMethod.equals(context.getString(R.string.planningMethodOptionFinishBefore))) {
                try {
                    Date target = sdf.parse(planningExtra);
                    // The day count already excludes unreadable days between the two dates.
                    int days = dateDifference(context, date, target);

                    // This is the count at the start of today. For example, total 200, starting
                    // page 20, current 100 and 10 pages today give 90. Over 3 days that is 30 a
                    // day, minus 10 already read, so 20 is shown.
                    double remaining = (total - starting) - (current - todaysProgress);
                    int nextProgress = (int) (remaining / days) - (int) todaysProgress;

                    // The zero-day case is handled before nextProgress is used. That case's
                    // division by zero gives infinity in double arithmetic instead of throwing.
                    if (days < 0) {
                        progressText = context.getString(R.string.planningMissedTargetPrefix) + " " + Math.abs(days) + " " +
                                context.getString(R.string.planningMissedTargetSuffix);
                    } else if (days == 0) {
                        // With no days left, the text shows everything not yet read as of now.
                        progressText = (int) (remaining - todaysProgress) + " " + context.getString(R.string.planningRemainingSuffix);
                    } else {
                        if (nextProgress > 0) {
                            progressText = nextProgress + " " + context.getString(R.string.planningRemainingSuffix);
                        } else if (nextProgress < 0) {
                            // Multiplying by -1 shows the surplus as a positive number, for
                            // example -5 becomes "5".
                            progressText = context.getString(R.string.planningExceededPrefix) + " " + nextProgress * -1 + " " +
                                    context.getString(R.string.planningExceededSuffix);
                        } else {
                            progressText = context.getString(R.string.planningTargetMet);
                        }
                    }
                } catch (ParseException e) {
                }
            } else if (planningMethod.equals(context.getString(R.string.planningMethodOptionPagesPerDay))) {
                // A non-numeric daily target throws here and ends in the outer catch.
                int target = Integer.parseInt(planningExtra);

                if (current >= total) {
                } else {
                    double remaining = total - (current - todaysProgress);
                    // The target is capped at the pages left. For example, total 300, current 290,
                    // nothing today and a target of 20 give 10.
                    int nextProgress = remaining < target ? (int) remaining : target;
                    nextProgress = nextProgress - (int) todaysProgress;

                    if (nextProgress > 0) {
                        progressText = nextProgress + " " + context.getString(R.string.planningRemainingSuffix);
                    } else if (nextProgress < 0) {
                        progressText = context.getString(R.string.planningExceededPrefix) + " " + nextProgress * -1 + " " +
                                context.getString(R.string.planningExceededSuffix);
                    } else {
                        progressText = context.getString(R.string.planningTargetMet);
                    }
                }
            } else {
                progressText = context.getString(R.string.planningMethodOptionNone);
            }

            // This check runs after every plan type, so a day stored with canRead false always
            // shows the skip text, even when there is no plan.
            DBController controller = new DBController(context);
            HashMap<String, String> data = controller.getOneDate(sdf.format(date));

            if (data.size() > 0) {
                Log.d("calendarDebug", "Match found");
                if (data.get("canRead").equals("false")) {
                    progressText = context.getString(R.string.planningSkip);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a missing progress item or unparsable page counts, shows
            // a toast and returns "None".
            Toast.makeText(context, "Error in reading plan.", Toast.LENGTH_SHORT).show();
            progressText = "None";
        }

        return progressText;
    }

        /* Return the image for the next days progress target */

    public Integer progressImage(Context context, BookInstance bookInstance, Date date) {

        // Achieved is also the result when a "finish before" date fails to parse.
        Integer progressImage = R.drawable.target_acheived;

        try {
            String planningMethod = bookInstance.getPlanningMethod();
            String planningExtra = bookInstance.getPlanningExtra();

            double total = Double.parseDouble(bookInstance.getTotalPages());
            double starting = Double.parseDouble(bookInstance.getStartingPage());
            double current = bookInstance.getPagesRead();
            double todaysProgress = Double.parseDouble(bookInstance.getTodaysProgressItem().getTodaysProgress());

            if (planningMethod.equals(context.getString(R.string.planningMethodOptionFinishBefore))) {
                try {
                    Date target = sdf.parse(planningExtra);
                    int days = dateDifference(context, date, target);

                    // The same remainder as progressText, e.g. total 300, starting 0, current 150,
                    // today 20 gives 170.
                    double remaining = (total - starting) - (current - todaysProgress);
                    int nextProgress = (int) (remaining / days) - (int) todaysProgress;

                    // Unlike progressText, there is no separate zero-day case here. With pages
                    // still left, the division by zero gives infinity, which casts to
                    // Integer.MAX_VALUE, so the in-progress image is shown.
                    if (days < 0) {
                        progressImage = R.drawable.target_missed;
                    } else {
                        if (nextProgress > 0) {
                            //Progress target has not been met & target still achievable
                            progressImage = R.drawable.target_in_progress;
                        } else if (nextProgress < 0) {
                            //Progress target exceeded
                            progressImage = R.drawable.target_acheived;
                        } else {
                            //Progress target met
                            progressImage = R.drawable.target_acheived;
                        }
                    }
                } catch (ParseException e) {
                }
            } else if (planningMethod.equals(context.getString(R.string.planningMethodOptionPagesPerDay))) {
                int target = Integer.parseInt(planningExtra);

                // Follows the same branch order and arithmetic as the pages-per-day text, so the
                // image and the text agree.
                if (current >= total) {
                    //Book finished
                    progressImage = R.drawable.target_acheived;
                } else {
                    double remaining = total - (current - todaysProgress);
                    int nextProgress = remaining < target ? (int) remaining : target;
                    nextProgress = nextProgress - (int) todaysProgress;

                    if (nextProgress > 0) {
                        //Progress target has not been met
                        progressImage = R.drawable.target_in_progress;
                    } else if (nextProgress < 0) {
                        //Progress target exceeded
                        progressImage = R.drawable.target_acheived;
                    } else {
                        //Progress target met
                        progressImage = R.drawable.target_acheived;
                    }
                }
            } else {
                progressImage = R.drawable.target_acheived;
            }

            DBController controller = new DBController(context);
            HashMap<String, String> data = controller.getOneDate(sdf.format(date));

            if (data.size() > 0) {
                Log.d("calendarDebug", "Match found");
                if (data.get("canRead").equals("false")) {
                    // A skip day always shows the achieved image, whatever the plan says.
                    progressImage = R.drawable.target_acheived;
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error in reading plan.", Toast.LENGTH_SHORT).show();
            // On failure the missed image is returned, alongside the "None" text from
            // progressText.
            progressImage = R.drawable.target_missed;
        }

        return progressImage;
    }

    /**
     * Reads the plan extra as pages per day whatever the plan method. It returns null if that
     * value is not a number above zero, or on any failure.
     */
    public static String bookFinishDate(BookInstance bookInstance, final Context context) {
        String date = null;
        try {
            double total = Double.parseDouble(bookInstance.getTotalPages());
            double starting = Double.parseDouble(bookInstance.getStartingPage());
            double current = bookInstance.getPagesRead();
            double pagesPerDay = Double.parseDouble(bookInstance.getPlanningExtra());
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyy");


            if (pagesPerDay > 0) {
                try {
                    double remaining = (total - starting) - (current);
                    // Rounds up so a partial day counts as a full day, for example 95 pages at 20
                    // a day gives 5.
                    int days = (int) Math.ceil(remaining / pagesPerDay);

                    Calendar c = Calendar.getInstance();
                    // Built without padding and parsed back below, so the comparison starts from
                    // today's midnight and today itself is never counted.
                    String todaysDate = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);

                    c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, days);

                    DBController controller = new DBController(context);
                    ArrayList<HashMap<String, String>> unavailableDates = controller.getAllDates();

                    // Sorting in ascending date order matters because the window grows as the loop
                    // runs. A skip date just past the first estimate is reached only after earlier
                    // skips have pushed the finish date forward. Dates that cannot be parsed
                    // compare as equal.
                    Collections.sort(unavailableDates, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            try {
                                return dateFormatter.parse(lhs.get("date")).compareTo(dateFormatter.parse(rhs.get("date")));
                            } catch (ParseException e) {
                                return 0;
                            }
                        }
                    });

                    for (HashMap<String, String> data : unavailableDates) {
                        Date dateToCheck = dateFormatter.parse(data.get("date"));

                        // The end bound carries the current time of day while the stored dates are
                        // midnight, so a skip on the finish day itself counts. For example, today
                        // the 1st plus 5 days gives the 6th, and a skip on the 6th moves the
                        // finish to the 7th.
                        if (dateToCheck.after(dateFormatter.parse(todaysDate)) && dateToCheck.before(c.getTime())) {
                            if (data.get("canRead").equals("false")) {
                                //User is not able to read on this day and so add another day onto the finish date
                                Log.d("Date organiser", data.get("date"));
                                c.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }
                    }

                    date = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
                    // The date is converted into the user's display format before it is returned.
                    date = format.forUser(date, context);
                } catch (ParseException e) {
                }
            }
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Whole days from date1 to date2, minus the unreadable days strictly between them. A negative
     * result means date2 has passed.
     */
    public int dateDifference(Context context, Date date1, Date date2) {
        //milliseconds
        long different = date2.getTime() - date1.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Integer division truncates toward zero, so 2.5 days gives 2 and -1.5 days gives -1.
        long elapsedDays = different / daysInMilli;
        try {

            DBController controller = new DBController(context);
            ArrayList<HashMap<String, String>> data = controller.getAllDates();

            for (HashMap<String, String> dateRow : data) {
                Date skippedDate = sdf.parse(dateRow.get("date"));
                // Both bounds are exclusive, so a skip on either end date does not reduce the
                // count.
                if (skippedDate.after(date1) && skippedDate.before(date2)) {
                    if (dateRow.get("canRead").equals("false")) {
                        elapsedDays = elapsedDays - 1;
                    }
                }
            }

        } catch (ParseException e) {
        }

        // A parse failure ends the loop early, keeping only the subtractions made up to that
        // point.
        return (int) elapsedDays;
    }
}
