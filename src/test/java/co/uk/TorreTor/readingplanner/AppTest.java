package co.uk.TorreTor.readingplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import servers.GoodreadsServer;
import servers.GoogleBooksServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a clean database stand-in and no one signed in, the web replacements running
 * and the app pointed at them, and the app started as its launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSpinner.class)
public abstract class AppTest {
    protected static GoogleBooksServer googleBooks;
    protected static GoodreadsServer goodreads;

    @Before
    public void cleanStart() throws Exception {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        if (googleBooks == null) {
            googleBooks = new GoogleBooksServer();
            goodreads = new GoodreadsServer();
            System.setProperty("googlebooks.volumes", googleBooks.start() + "/books/v1/volumes");
            System.setProperty("goodreads.host", goodreads.start());
        }
    }

    /** Opens the launcher activity, taps the Google button and answers the sign-in stand-in. */
    protected static ReadingPlanner signIn(boolean complete) {
        ReadingPlanner planner = Robolectric.buildActivity(ReadingPlanner.class).setup().get();
        ((ViewGroup) planner.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(planner).getNextStartedActivityForResult();
        Activity standIn = Robolectric.buildActivity(StandInSignInActivity.class, new Intent(request.intent)).setup().get();
        if (complete) {
            standIn.findViewById(android.R.id.button1).performClick();
        } else {
            standIn.onBackPressed();
        }
        shadowOf(planner).receiveResult(request.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        idle(Duration.ZERO);
        return planner;
    }

    /** The whole first start: signed in, splash run out, ReadingList open with the example book. */
    protected static ReadingList startApp() {
        ReadingPlanner planner = signIn(true);
        idle(Duration.ofMillis(2500));
        return open(planner, ReadingList.class);
    }

    /** Builds the activity that the given one started last, from its intent. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    /** What the database stand-in holds at the path, rebuilt as the type (null when nothing is). */
    protected static <T> T stored(Class<T> type, String... path) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        for (String key : path) {
            reference = reference.child(key);
        }
        List<T> value = new ArrayList<>();
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.add(snapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle(Duration.ZERO);
        return value.get(0);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Full access, set here by test code alone: billing itself always answers unpaid. */
    protected static void makePaid(Activity activity) {
        accessPreferences.save(activity, "full_access", true);
    }

    /** Runs the main thread's posted work, and gives the web replacements time to answer. */
    protected static void idle(Duration duration) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(duration.dividedBy(10));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
