/*
 * Checks the two date conversions in format, both steered by the SELECTED_DATE_FORMAT preference.
 * forUser turns a stored day-first date into the chosen display order and pads day and month to
 * two digits. forDatabase turns typed input back into day-first storage. Setting the preference to
 * true switches both conversions to month-first.
 */
package co.uk.TorreTor.readingplanner;

import android.content.Context;

import co.uk.TorreTor.readingplanner.Date.format;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class FormatTest extends AppTest {

    @Test
    public void forUserShowsStoredDatesInTheChosenOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("05/03/2021", format.forUser("5/3/2021", context));
        assertEquals("31/12/2021", format.forUser("31/12/2021", context));
        accessPreferences.save(context, "SELECTED_DATE_FORMAT", true);
        assertEquals("03/05/2021", format.forUser("5/3/2021", context));
        assertEquals("12/31/2021", format.forUser("31/12/2021", context));
    }

    @Test
    public void forDatabaseStoresDayFirstAndRefusesShortInput() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("05/03/2021", format.forDatabase("05/03/2021", context));
        // forDatabase returns an empty string for any input that is not the full two-digit day and
        // month with a four-digit year, as the one-digit case here and the two-digit-year case
        // below show.
        assertEquals("", format.forDatabase("5/3/2021", context));
        accessPreferences.save(context, "SELECTED_DATE_FORMAT", true);
        assertEquals("05/03/2021", format.forDatabase("03/05/2021", context));
        assertEquals("31/12/2021", format.forDatabase("12/31/2021", context));
        assertEquals("", format.forDatabase("12/31/21", context));
    }
}
