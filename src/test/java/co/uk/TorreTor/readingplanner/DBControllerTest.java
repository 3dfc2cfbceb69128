/*
 * Checks the SQLite-backed DBController in two ways: carrying databases that earlier app versions
 * left on disk up to version 6, and adding, reading and toggling day-off rows. oldDatabase writes
 * a database file by hand at a chosen schema version with fixed rows. A fresh DBController then
 * opens that file. The test reads the result both through the controller's own getters and through
 * raw SQL flattened by rows, so the schema and the data are checked together. The date helper
 * builds the string maps that the controller's date methods take and return.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.uk.TorreTor.readingplanner.Database.DBController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DBControllerTest extends AppTest {

    /**
     * The Robolectric application supplies the database file location for both the handwritten old
     * databases and every DBController, so they all touch the same androidsqlite.db.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keys match the columns of the dates table, and both values are strings, so a day off is
     * canRead "false" as text rather than a boolean.
     */
    private static HashMap<String, String> date(String date, String canRead) {
        HashMap<String, String> values = new HashMap<>();
        values.put("date", date);
        values.put("canRead", canRead);
        return values;
    }

    /**
     * Flattens a query to one string per row with the columns joined by single spaces, so whole
     * tables can be compared with a list of strings; a null column becomes "null" through
     * StringBuilder.append, and an empty one leaves a trailing space, as in the expected Emma row.
     */
    private static List<String> rows(SQLiteDatabase database, String query) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a column throws.
        try (Cursor cursor = database.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The database as the app of that version left it: two books, their reading and a day off. */
    private void oldDatabase(int version) {
        // The upgrade test calls this for four versions in a row; without the delete,
        // openOrCreateDatabase would reopen the previous, already upgraded file and the CREATE
        // TABLE statements would clash with its tables.
        app.deleteDatabase("androidsqlite.db");
        SQLiteDatabase database = app.openOrCreateDatabase("androidsqlite.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE dates ( id INTEGER PRIMARY KEY, date TEXT, canRead TEXT)");
        database.execSQL("INSERT INTO dates (date, canRead) VALUES (?, ?)", new Object[]{"20/08/2016", "false"});
        // Versions before 4 store the deadline method as "Finish by", while every version is
        // expected to read "Finish before" afterwards, so versions 2 and 3 also check the rename.
        String method = version < 4 ? "Finish by" : "Finish before";
        // Version 2 keeps one books table with a running page total in readPages; versions 3 to 5
        // split this into booksV2 and per-day rows in progress, linked by the identifier column.
        if (version == 2) {
            database.execSQL("CREATE TABLE books ( id INTEGER PRIMARY KEY, title TEXT, author TEXT, imageURL TEXT, totalPages TEXT, planningMethod TEXT, planningExtra TEXT, readPages TEXT, dateStamp TEXT)");
            String insert = "INSERT INTO books (title, author, imageURL, totalPages, planningMethod, planningExtra, readPages, dateStamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(insert, new Object[]{"Dracula", "Bram Stoker", "", "560", method, "01/01/2017", "39", "11/08/2016"});
            database.execSQL(insert, new Object[]{"Emma", "Jane Austen", "", "474", "None", "", "0", "01/02/2016"});
        } else {
            // Only version 5 already has firebaseIdentifier on both tables, so for versions 3 and
            // 4 the upgrade has to add it.
            String extra = version == 5 ? ", firebaseIdentifier TEXT" : "";
            database.execSQL("CREATE TABLE booksV2 ( id INTEGER PRIMARY KEY, identifier TEXT, title TEXT, author TEXT, imageURL TEXT, totalPages TEXT, planningMethod TEXT, planningExtra TEXT" + extra + ")");
            database.execSQL("CREATE TABLE progress ( id INTEGER PRIMARY KEY, identifier TEXT, todaysProgress TEXT, comments TEXT, dateStamp TEXT" + extra + ")");
            String insert = "INSERT INTO booksV2 (identifier, title, author, imageURL, totalPages, planningMethod, planningExtra) VALUES (?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(insert, new Object[]{"d", "Dracula", "Bram Stoker", "", "560", method, "01/01/2017"});
            database.execSQL(insert, new Object[]{"e", "Emma", "Jane Austen", "", "474", "None", ""});
            insert = "INSERT INTO progress (identifier, todaysProgress, comments, dateStamp) VALUES (?, ?, ?, ?)";
            // Dracula's two days, 12 and 27, add up to 39, the same total the version-2 readPages
            // holds, so both shapes describe the same reading.
            database.execSQL(insert, new Object[]{"d", "12", "", "10/08/2016"});
            database.execSQL(insert, new Object[]{"d", "27", "", "11/08/2016"});
            database.execSQL(insert, new Object[]{"e", "0", "", "01/02/2016"});
        }
        // setVersion writes SQLite's user_version; the test expects 6 after the controller opens
        // the file, so this number decides which upgrade steps must run.
        database.setVersion(version);
        database.close();
    }

    @Test
    public void olderDatabasesAreCarriedToVersionSix() {
        // Each pass rebuilds the file from scratch, so the versions share no state, and the "v" +
        // version message names the version that failed.
        for (int version = 2; version <= 5; version++) {
            oldDatabase(version);
            // Constructing the controller and calling getAllDates is what opens the file and
            // brings it to version 6 before any table is inspected.
            DBController controller = new DBController(app);
            List<HashMap<String, String>> dates = controller.getAllDates();
            assertEquals("v" + version, 1, dates.size());
            assertEquals("20/08/2016 false", dates.get(0).get("date") + " " + dates.get(0).get("canRead"));

            SQLiteDatabase database = controller.getReadableDatabase();
            assertEquals(6, database.getVersion());
            assertEquals("v" + version, Arrays.asList("Dracula Bram Stoker 560 Finish before 01/01/2017", "Emma Jane Austen 474 None "),
                    rows(database, "SELECT title, author, totalPages, planningMethod, planningExtra FROM booksV2 ORDER BY title"));
            // COUNT(DISTINCT) skips nulls, so a result of 2 means both books received a
            // firebaseIdentifier and the two values differ.
            assertEquals(Arrays.asList("2"), rows(database, "SELECT COUNT(DISTINCT firebaseIdentifier) FROM booksV2"));
            // For version 2, each book's readPages total becomes a single progress row dated with
            // the old dateStamp, 39 for Dracula; versions 3 to 5 keep every day's row as it was.
            List<String> progress = version == 2
                    ? Arrays.asList("Dracula 39 11/08/2016", "Emma 0 01/02/2016")
                    : Arrays.asList("Dracula 12 10/08/2016", "Dracula 27 11/08/2016", "Emma 0 01/02/2016");
            // The join requires both identifiers to match, so it also proves each progress row got
            // its book's firebaseIdentifier; a row without one would drop out and shorten the
            // list.
            assertEquals("v" + version, progress, rows(database, "SELECT b.title, p.todaysProgress, p.dateStamp FROM progress p"
                    + " JOIN booksV2 b ON p.firebaseIdentifier = b.firebaseIdentifier AND p.identifier = b.identifier ORDER BY b.title, p.dateStamp"));
            // Closing releases the file before the next pass deletes it.
            controller.close();
        }
    }

    @Test
    public void daysOffAreAddedReadAndToggled() {
        DBController controller = new DBController(app);
        // With nothing stored, getOneDate returns an empty map rather than null, and getAllDates
        // returns an empty list.
        assertTrue(controller.getOneDate("20/08/2030").isEmpty());
        assertTrue(controller.getAllDates().isEmpty());

        controller.addNewDate(date("20/08/2030", "false"));
        controller.addNewDate(date("21/08/2030", "false"));
        HashMap<String, String> day = controller.getOneDate("20/08/2030");
        assertEquals("false", day.get("canRead"));
        // The map read back carries the row id, and updateDateSingleValue writes only the named
        // column for that row; its return value is the number of rows changed.
        day.put("canRead", "true");
        assertEquals(1, controller.updateDateSingleValue(day, "canRead"));
        assertEquals("true", controller.getOneDate("20/08/2030").get("canRead"));
        // The neighbouring day is still false, so the update touched exactly one row.
        assertEquals("false", controller.getOneDate("21/08/2030").get("canRead"));
        assertEquals(2, controller.getAllDates().size());

        // No row has id 99, so the update changes 0 rows, and the unchanged count of 2 shows it
        // does not insert one either.
        HashMap<String, String> missing = date("22/08/2030", "true");
        missing.put("id", "99");
        assertEquals(0, controller.updateDateSingleValue(missing, "canRead"));
        assertEquals(2, controller.getAllDates().size());
    }
}
