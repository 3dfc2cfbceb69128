/*
 * Robolectric tests of the settings screen, each reached from the list screen through
 * openSettings. Switch and spinner choices are written to the default SharedPreferences only when
 * saved, whether by the save button, the system back or the community link. The tests then check
 * that other screens read those values: the date format, the rating screen, and the list's
 * current-reading section and row layout. Settings that need full access are tried before and
 * after makePaid. choose drives the layout spinner as a touch would, and assertLayout compares a
 * shown row with a freshly inflated layout.
 */
package co.uk.TorreTor.readingplanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Date.format;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingRating;
import co.uk.TorreTor.readingplanner.UI.ReadingSettings;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingSettingsTest extends AppTest {

    @Test
    public void switchesAreSavedUnderTheirKeysAndReadByTheScreens() {
        ReadingList list = startApp();
        ReadingSettings settings = openSettings(list);
        assertEquals("1.6.9", ((TextView) settings.findViewById(R.id.applicationVersion)).getText().toString());
        // getCurrentUser() is non-null here only because startApp has signed a user in; the screen
        // shows that user's uid.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                ((TextView) settings.findViewById(R.id.userIdentification)).getText().toString());
        // One click on each switch turns it on, as the true values read back after saving show.
        settings.findViewById(R.id.dateFormat).performClick();
        settings.findViewById(R.id.cawpileRating).performClick();
        settings.findViewById(R.id.save).performClick();

        // Saving closes the settings screen.
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // These key names are what the settings screen and its readers share; with the false
        // default, a key that was never written fails the check.
        assertTrue(prefs.getBoolean("SELECTED_DATE_FORMAT", false));
        assertTrue(prefs.getBoolean("CAWPILE_RATING", false));
        // With SELECTED_DATE_FORMAT on, the first two fields trade places and gain a leading zero.
        assertEquals("03/05/2021", format.forUser("5/3/2021", settings));
        ReadingList back = open(settings, ReadingList.class);
        ((ViewGroup) back.findViewById(R.id.readingListview)).getChildAt(0).performClick();
        ReadingBook book = open(back, ReadingBook.class);
        ((RatingBar) book.findViewById(R.id.bookRatingBar)).setRating(4);
        // With CAWPILE_RATING on, setting a rating on the book screen starts ReadingRating.
        assertEquals(ReadingRating.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumSettingsNeedFullAccessAndShapeTheList() {
        ReadingList list = startApp();
        ReadingSettings settings = openSettings(list);
        Switch multiList = settings.findViewById(R.id.multiList);
        // Without full access the click is undone and a toast is shown instead.
        multiList.performClick();
        assertFalse(multiList.isChecked());
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        // Position 2 is refused the same way: the spinner falls back to 0 and the preview keeps
        // the first row layout.
        choose(settings, 2);
        assertEquals(0, ((Spinner) settings.findViewById(R.id.bookViewSelector)).getSelectedItemPosition());
        assertLayout(R.layout.booklist_item1, ((ViewGroup) settings.findViewById(R.id.bookViewLayout)).getChildAt(0));

        // After makePaid the same click and the same choice both stick.
        makePaid(settings);
        multiList.performClick();
        choose(settings, 2);
        assertTrue(multiList.isChecked());
        // Spinner position 2 maps to the booklist_item3 row layout.
        assertLayout(R.layout.booklist_item3, ((ViewGroup) settings.findViewById(R.id.bookViewLayout)).getChildAt(0));
        settings.findViewById(R.id.save).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(prefs.getBoolean("MULTI_LIST", false));
        // BOOK_VIEW holds the option's display string, not its index.
        assertEquals(settings.getString(R.string.settingBookView3), prefs.getString("BOOK_VIEW", ""));
        ReadingList back = open(settings, ReadingList.class);
        // With MULTI_LIST saved, the list shows its current-reading section; its count of 1 is the
        // one book the account starts with.
        assertEquals(View.VISIBLE, back.findViewById(R.id.currentReading).getVisibility());
        assertEquals("1", ((TextView) back.findViewById(R.id.currentReadingCount)).getText().toString());
        assertLayout(R.layout.booklist_item3, ((ViewGroup) back.findViewById(R.id.readingListview)).getChildAt(0));
    }

    @Test
    public void linksAndBothBacksLeaveAsTheCodeSays() {
        ReadingList list = startApp();
        ReadingSettings settings = openSettings(list);
        // The translation link opens a mail composer with a preset subject; only the start of the
        // data string is pinned.
        settings.findViewById(R.id.translateHelp).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:translations@support.example?subject=Translation%20volunteer"));
        settings.findViewById(R.id.privacyPolicy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://privacy.example/privacy-policy", privacy.getAction() + " " + privacy.getDataString());

        // The on-screen back button leaves for the list without saving, so the toggled date format
        // is still off.
        settings.findViewById(R.id.dateFormat).performClick();
        settings.findViewById(R.id.back).performClick();
        assertEquals(ReadingList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertFalse(prefs.getBoolean("SELECTED_DATE_FORMAT", false));
        // The system back saves the pending change, then also leaves for the list.
        settings.onBackPressed();
        assertTrue(prefs.getBoolean("SELECTED_DATE_FORMAT", false));
        assertEquals(ReadingList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A new settings screen starts from the saved state, so this click turns the date format
        // back off.
        settings = openSettings(list);
        settings.findViewById(R.id.dateFormat).performClick();
        settings.findViewById(R.id.facebook_community).performClick();
        // The true default proves the value was written as false, not merely left absent, so
        // following the community link saves too.
        assertFalse(prefs.getBoolean("SELECTED_DATE_FORMAT", true));
        Intent community = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/groups/000000000000000", community.getAction() + " " + community.getDataString());
        // After starting the community link, the screen also starts the list.
        assertEquals(ReadingList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the list's settings button and returns the settings screen it started.
     */
    private static ReadingSettings openSettings(ReadingList list) {
        list.findViewById(R.id.settings).performClick();
        return open(list, ReadingSettings.class);
    }

    private static void choose(ReadingSettings settings, int position) {
        Spinner chooser = settings.findViewById(R.id.bookViewSelector);
        // A down touch comes first so the selection arrives as a user's would; the idle lets the
        // posted item-selected callback run before the caller asserts.
        chooser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        chooser.setSelection(position);
        idle(Duration.ZERO);
    }

    private static void assertLayout(int layout, View shown) {
        // Inflating with no parent gives the expected layout's own values. Orientation and top
        // padding are joined into one string, such as "1/8" for vertical with 8px, so a mismatch
        // shows both values.
        LinearLayout expected = (LinearLayout) LayoutInflater.from(shown.getContext()).inflate(layout, null);
        assertEquals(expected.getOrientation() + "/" + expected.getPaddingTop(),
                ((LinearLayout) shown).getOrientation() + "/" + shown.getPaddingTop());
    }
}
