/*
 * Robolectric tests of the start screen. A first sign-in creates the user record with one example
 * book and opens the list after a splash wait. A cancelled or failed sign-in reports why. A
 * returning user goes straight to the list with the stored record unchanged. The splash timing is
 * pinned from both sides: nothing has started at 2400 ms, and the list has started by 2500 ms.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void signInCreatesUserWithExampleBookAndOpensListAfterSplash() {
        ReadingPlanner planner = signIn(true);
        // Drops what the sign-in itself started, so only the splash's next start is checked.
        shadowOf(planner).clearNextStartedActivities();
        idle(Duration.ofMillis(2400));
        assertNull(shadowOf(planner).peekNextStartedActivity());

        AlarmManager alarms = (AlarmManager) planner.getSystemService(Context.ALARM_SERVICE);
        // Sign-in also sets the daily alarm.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        idle(Duration.ofMillis(100));
        Intent intent = shadowOf(planner).getNextStartedActivity();
        assertEquals(ReadingList.class.getName(), intent.getComponent().getClassName());
        // The list receives the user under the USER extra.
        User user = (User) intent.getSerializableExtra("USER");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.getFirebaseIdentifier());
        // A new account holds just the example book.
        assertEquals(1, stored(User.class, "Users", user.getFirebaseIdentifier()).getBookInstances().size());

        BookInstance book = stored(BookInstance.class, "BookInstances", user.getBookInstances().get(0));
        assertEquals("Dracula", book.getBookTitle());
        assertEquals("560", book.getTotalPages());
        assertEquals(5, book.getProgress().size());
        // Of the example book's 560 pages, 39 are read across its five progress entries; a delta
        // of 0 asks for exactly that value.
        assertEquals(39, book.getPagesRead(), 0);
    }

    @Test
    public void cancelledOrFailedSignInSaysSo() {
        // signIn(false) ends without a Firebase user.
        ReadingPlanner planner = signIn(false);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(planner.getString(R.string.googleSignInCanceled), ShadowToast.getTextOfLatestToast());
        View information = planner.findViewById(R.id.signInInformation);
        // After a cancel the information link is shown, and tapping it opens the sign-in
        // explanation.
        assertEquals(View.VISIBLE, information.getVisibility());
        information.performClick();
        assertEquals("Required sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        planner = Robolectric.buildActivity(ReadingPlanner.class).setup().get();
        ((ViewGroup) planner.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(planner).getNextStartedActivityForResult();
        shadowOf(planner).receiveResult(request.intent, 5, null);
        // The failure toast ends with the result code; unlike after a cancel, the information link
        // stays hidden.
        assertEquals(planner.getString(R.string.sign_in_response_null) + " - 5", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, planner.findViewById(R.id.signInInformation).getVisibility());
    }

    @Test
    public void returningUserOpensListWithStoredRecord() {
        startApp();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User first = stored(User.class, "Users", uid);

        // A second start screen finds the user still signed in, hides the sign-in button and moves
        // on by itself.
        Activity planner = Robolectric.buildActivity(ReadingPlanner.class).setup().get();
        idle(Duration.ofMillis(2500));
        assertEquals(View.GONE, planner.findViewById(R.id.sign_in_button).getVisibility());
        ReadingList list = open(planner, ReadingList.class);

        User user = (User) list.getIntent().getSerializableExtra("USER");
        // The returning user's books are passed on and stored unchanged, so no second example book
        // is added.
        assertEquals(first.getBookInstances(), user.getBookInstances());
        assertEquals(first.getBookInstances(), stored(User.class, "Users", uid).getBookInstances());
        ListView rows = list.findViewById(R.id.readingListview);
        assertEquals(1, rows.getAdapter().getCount());
        // The single row, built straight from the adapter, shows the example book.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Dracula", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }
}
