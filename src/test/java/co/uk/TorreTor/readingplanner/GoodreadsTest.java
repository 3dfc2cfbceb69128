/*
 * Drives the Goodreads connection and shelving through the app's own screens, against a goodreads
 * object whose requests and shelf methods report what it received and what each token has shelved.
 * connect walks the settings screen and the permission dialog, then fetches the authorise page the
 * WebView was pointed at. It follows that page's approve link and hands the landing address back
 * to the WebView client, which is where the app exchanges and saves the token.
 * addAndFinishFrankenstein then triggers the shelving call, and offline points the goodreads.host
 * system property at an unreachable port so failures can be tested. The app works off the test
 * thread, so await pumps pending work until a condition holds.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;
import co.uk.TorreTor.readingplanner.UI.ReadingSettings;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodreadsTest extends AppTest {

    /**
     * Captures the href of the anchor whose id is approve; it is resolved against the page URL, so
     * a relative link works too.
     */
    private static final Pattern APPROVE = Pattern.compile("<a id=\"approve\" href=\"([^\"]*)\"");

    /**
     * Polls at most 100 times and runs pending work with idle between checks; it returns quietly
     * on timeout, so the assertion after each call is what reports a failure.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(Duration.ZERO);
        }
    }

    /**
     * "empty" is the fallback for an absent key, and the tests compare against it to tell whether
     * a token was saved or cleared.
     */
    private static String preference(ReadingList list, String key) {
        return PreferenceManager.getDefaultSharedPreferences(list).getString(key, "empty");
    }

    /** Connects with sync on, approving on the replacement's authorise page as the user would. */
    private static ReadingSettings connect(ReadingList list) throws Exception {
        list.findViewById(R.id.settings).performClick();
        ReadingSettings settings = open(list, ReadingSettings.class);
        settings.findViewById(R.id.goodreadsConnect).performClick();
        Dialog permissions = ShadowDialog.getLatestDialog();
        View connect = permissions.findViewById(R.id.connectAccount);
        // The connect button stays hidden until sync is ticked in the permissions dialog.
        assertEquals(View.GONE, connect.getVisibility());
        permissions.findViewById(R.id.goodreadsSync).performClick();
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();

        // The WebView dialog only appears once the app is ready to show the authorise page, so the
        // test waits for it.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.WebView) != null);
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.WebView);
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        // get returns the page body as the key and the final URL as the value; the body supplies
        // the approve link.
        Matcher approve = APPROVE.matcher(get(page).getKey());
        assertTrue(approve.find());
        // Following approve ends on an address that must carry authorize=1, the marker the app's
        // WebView client reacts to.
        String landed = get(new URL(page, approve.group(1))).getValue();
        assertTrue(landed.contains("authorize=1"));
        // Robolectric's WebView does not navigate, so the test calls onPageFinished itself with
        // the landing address, as a real page load would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landed);
        await(() -> !preference(list, "ACCESS_TOKEN").equals("empty"));
        // Settings is reopened so it shows the connected state.
        return open(settings, ReadingSettings.class);
    }

    /** Runs the steps with Goodreads unreachable, as when the network drops. */
    private static void offline(Runnable steps) {
        // The current host is restored in finally, so later steps and tests reach the server again
        // even if the steps throw; port 1 on loopback refuses connections.
        String host = System.getProperty("goodreads.host");
        System.setProperty("goodreads.host", "http://127.0.0.1:1");
        try {
            steps.run();
        } finally {
            System.setProperty("goodreads.host", host);
        }
    }

    /**
     * HttpURLConnection follows redirects within the same protocol by default, so getURL reports
     * where the chain ended.
     */
    private static Map.Entry<String, String> get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return Map.entry(new String(in.readAllBytes(), StandardCharsets.UTF_8), connection.getURL().toString());
        }
    }

    /** Adds Frankenstein through the search, then logs its last page from the list's plan icon. */
    private static void addAndFinishFrankenstein(ReadingList list) {
        list.findViewById(R.id.addNew).performClick();
        ReadingSearch search = open(list, ReadingSearch.class);
        ((EditText) search.findViewById(R.id.searchField)).setText("Frankenstein");
        ListView results = search.findViewById(R.id.listView);
        // Gives the typed search 400 ms to run before the test polls for results.
        idle(Duration.ofMillis(400));
        await(() -> results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        ReadingList updated = open(search, ReadingList.class);
        ListView books = updated.findViewById(R.id.readingListview);
        // The list holds the existing book plus Frankenstein, so two rows mean the add has
        // finished.
        await(() -> books.getAdapter().getCount() == 2);
        // Rows are built through the adapter, and the row titled Frankenstein is chosen by its
        // text, so the order of the two books does not matter.
        for (int i = 0; i < 2; i++) {
            View row = books.getAdapter().getView(i, null, books);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Frankenstein")) {
                row.findViewById(R.id.readingComplete).performClick();
            }
        }
        // Entering 166 in the page dialog and dismissing it logs the last page, which marks the
        // book finished and is what the shelving tests wait on.
        Dialog log = ShadowDialog.getLatestDialog();
        ((EditText) log.findViewById(R.id.confirmPages)).setText("166");
        log.dismiss();
    }

    @Test
    public void connectingStoresTheTokenAndDisconnectingClearsIt() throws Exception {
        ReadingList list = startApp();
        makePaid(list);
        ReadingSettings settings = connect(list);
        // GOODREADS_AUTH holds the whole access token as Gson JSON, while ACCESS_TOKEN holds just
        // its token string, and the two must agree.
        OAuth1AccessToken saved = new Gson().fromJson(preference(list, "GOODREADS_AUTH"), OAuth1AccessToken.class);
        assertEquals(preference(list, "ACCESS_TOKEN"), saved.getToken());
        View connected = settings.findViewById(R.id.goodreadsConnected);
        View connect = settings.findViewById(R.id.goodreadsConnect);
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertEquals(View.GONE, connect.getVisibility());

        // Reopening the dialog from the connected view and unticking sync before pressing the
        // account button disconnects: the token is cleared, sync is stored as false, and the two
        // settings views swap back.
        connected.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.goodreadsSync).performClick();
        dialog.findViewById(R.id.connectAccount).performClick();
        assertEquals("empty", preference(list, "ACCESS_TOKEN"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("GOODREADS_SYNC", true));
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals(View.GONE, connected.getVisibility());
    }

    @Test
    public void finishingABookWithSyncOnShelvesItAsRead() throws Exception {
        ReadingList list = startApp();
        makePaid(list);
        connect(list);
        String token = preference(list, "ACCESS_TOKEN");
        addAndFinishFrankenstein(list);
        // Waits for both the shelf change and the toast, since the toast reports the result of the
        // request.
        await(() -> !goodreads.shelf(token, "read").isEmpty() && ShadowToast.getTextOfLatestToast() != null);
        // 18490 is the book id the search result carried, and it is the only book on the read
        // shelf.
        assertEquals(List.of("18490"), goodreads.shelf(token, "read"));
        assertEquals("Added to Goodreads.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTokenIsRefusedAndNothingIsShelved() {
        ReadingList list = startApp();
        makePaid(list);
        // Stores a token the server does not know and skips connect, so the add request is sent
        // but refused.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("GOODREADS_SYNC", true)
                .putString("GOODREADS_AUTH", new Gson().toJson(new OAuth1AccessToken("unknown", "secret"))).commit();
        // Counting the existing requests first lets the check below accept only an add request
        // made during this test.
        int before = goodreads.requests().size();
        String add = "POST /shelf/add_to_shelf.xml name=read&book_id=18490";
        addAndFinishFrankenstein(list);
        // A match at or after before means the add request arrived after this test began.
        await(() -> goodreads.requests().lastIndexOf(add) >= before && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(goodreads.requests().lastIndexOf(add) >= before);
        assertTrue(goodreads.shelf("unknown", "read").isEmpty());
        assertEquals("Failed to add to Goodreads.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenExchangeThatCannotBeSentLeavesTheAccountUnconnected() {
        ReadingList list = startApp();
        makePaid(list);
        list.findViewById(R.id.settings).performClick();
        open(list, ReadingSettings.class).findViewById(R.id.goodreadsConnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.goodreadsSync).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connectAccount).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.WebView) != null);
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.WebView);
        offline(() -> {
            // Appending authorize=1 to the loaded address makes the client treat it as approval
            // and try the token exchange, which fails while offline.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl() + "&authorize=1");
            // Two idles let the failed exchange and whatever follows it run while the host is
            // still unreachable.
            idle(Duration.ZERO);
            idle(Duration.ZERO);
        });
        // The failed exchange saves no token.
        assertEquals("empty", preference(list, "ACCESS_TOKEN"));
    }

    @Test
    public void searchThatCannotBeSentReportsFailure() {
        ReadingList list = startApp();
        makePaid(list);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("GOODREADS_SYNC", true)
                .putString("GOODREADS_AUTH", new Gson().toJson(new OAuth1AccessToken("unknown", "secret"))).commit();
        // Every step runs with the Goodreads host unreachable, so the request made when the book
        // is finished fails and the failure toast appears.
        offline(() -> {
            addAndFinishFrankenstein(list);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals("Failed to add to Goodreads.", ShadowToast.getTextOfLatestToast());
    }
}
