package co.uk.TorreTor.readingplanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;

import com.firebase.ui.auth.StandInSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import servers.GoodreadsServer;
import servers.GoogleBooksServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in Robolectric, its host here: run by `mvn test -Dtest=Start`. Starts the local
 * Google Books and Goodreads replacements and points the app at them, opens the launcher activity,
 * signs in through the sign-in stand-in, lets the splash run out, then prints what ReadingList
 * shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.setProperty("googlebooks.volumes", new GoogleBooksServer().start() + "/books/v1/volumes");
        System.setProperty("goodreads.host", new GoodreadsServer().start());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity planner = Robolectric.buildActivity(ReadingPlanner.class, launcher).setup().get();
        idle(Duration.ZERO);

        // The Google button reacts to a click on its inner view.
        ((ViewGroup) planner.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(planner).getNextStartedActivityForResult();
        Activity standIn = Robolectric.buildActivity(StandInSignInActivity.class, new Intent(signIn.intent)).setup().get();
        standIn.findViewById(android.R.id.button1).performClick();
        shadowOf(planner).receiveResult(signIn.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());

        idle(Duration.ofMillis(2500));
        Intent next = shadowOf(planner).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(ReadingList.class, next).setup().get();
        idle(Duration.ofSeconds(1));

        View root = list.getWindow().getDecorView();
        print(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture written to target/start.png");
    }

    private static void idle(Duration duration) throws InterruptedException {
        // The database stand-in answers on the main thread, later; the web replacements on their own.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(duration.dividedBy(10));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
