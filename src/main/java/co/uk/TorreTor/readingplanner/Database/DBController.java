/*
 * Manages the local SQLite file "androidsqlite.db" at schema version 6. onCreate builds the books,
 * progress and dates tables in their latest form. onUpgrade brings older files forward one step
 * after another: it adds book identifiers and copies legacy books into booksV2 and progress,
 * renames a planning method, and then gives every book and progress row a shared
 * firebaseIdentifier. The date methods read and write the dates table, and each opens and closes
 * the database within one call.
 */
package co.uk.TorreTor.readingplanner.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DBController extends SQLiteOpenHelper {

    private static final String LOGCAT = "Database Helper";
    FirebaseAuth mAuth;

    public DBController(Context applicationcontext) {
        // Version 6 is the target; opening a file stored at a lower version makes SQLiteOpenHelper
        // call onUpgrade with the stored version.
        super(applicationcontext, "androidsqlite.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Within this class mAuth is assigned only here, so it stays unset when an existing
        // database is opened or upgraded.
        mAuth = FirebaseAuth.getInstance();

        String query;

        // Same columns and order as the schema reached through onUpgrade, so fresh and upgraded
        // installs end up with matching tables.
        query = "CREATE TABLE IF NOT EXISTS booksV2 ( id INTEGER PRIMARY KEY, identifier TEXT, title TEXT, author TEXT, imageURL TEXT, totalPages TEXT, planningMethod TEXT, planningExtra TEXT, firebaseIdentifier TEXT)";
        database.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS progress ( id INTEGER PRIMARY KEY, identifier TEXT, todaysProgress TEXT, comments TEXT, dateStamp TEXT, firebaseIdentifier TEXT)";
        database.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS dates ( id INTEGER PRIMARY KEY, date TEXT, canRead TEXT)";
        database.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        String query;

        // The version blocks are separate ifs, not else-ifs, so a file at version 2 runs every
        // block in order and ends with the full version 6 schema.
        if (oldVersion < 3) {

            // Each legacy row then gets a random UUID in this new column, and the copies below
            // carry it into booksV2 and progress to link the two.
            database.execSQL("ALTER TABLE books ADD COLUMN identifier");

            /** for updating identifier to existing book **/
            query = "SELECT * FROM books";
            Cursor resultCursor = database.rawQuery(query, null);

            if (resultCursor.moveToFirst()) {
                do {

                    UUID bookIdentifier = UUID.randomUUID();
                    ContentValues values = new ContentValues();
                    values.put("identifier", bookIdentifier.toString());
                    database.update("books", values, "id = ?", new String[]{resultCursor.getString(0)});

                } while (resultCursor.moveToNext());
            }
            resultCursor.close();


            // Created here without firebaseIdentifier; that column is added in the version 5 step
            // below.
            query = "CREATE TABLE IF NOT EXISTS booksV2 ( id INTEGER PRIMARY KEY, identifier TEXT, title TEXT, author TEXT, imageURL TEXT, totalPages TEXT, planningMethod TEXT, planningExtra TEXT)";
            database.execSQL(query);
            query = "CREATE TABLE IF NOT EXISTS progress ( id INTEGER PRIMARY KEY, identifier TEXT, todaysProgress TEXT, comments TEXT, dateStamp TEXT)";
            database.execSQL(query);
            // Copies every legacy book; the id column is left out, so INTEGER PRIMARY KEY assigns
            // new ids.
            String bookQuery = "INSERT INTO booksV2 (identifier,title,author,imageURL,totalPages,planningMethod,planningExtra) SELECT identifier, title, author, imageURL, totalPages, planningMethod, planningExtra FROM books";
            database.execSQL(bookQuery);
            // Each legacy book becomes one progress row whose progress is its readPages value,
            // linked back by the shared identifier.
            String progressQuery = "INSERT INTO progress (identifier,todaysProgress,dateStamp) SELECT identifier, readPages, dateStamp FROM books";
            database.execSQL(progressQuery);
        }

        // Writes every booksV2 row back unchanged except for the planning method, which is renamed
        // from "Finish by" to "Finish before".
        if (oldVersion < 4) {

            query = "SELECT * FROM booksV2";
            Cursor resultCursor = database.rawQuery(query, null);

            if (resultCursor.moveToFirst()) {
                do {

                    ContentValues values = new ContentValues();

                    values.put("id", resultCursor.getString(0));
                    values.put("identifier", resultCursor.getString(1));
                    values.put("title", resultCursor.getString(2));
                    values.put("author", resultCursor.getString(3));
                    values.put("imageURL", resultCursor.getString(4));
                    values.put("totalPages", resultCursor.getString(5));
                    String planningMethod = resultCursor.getString(6);
                    if (planningMethod.equals("Finish by")) {
                        planningMethod = "Finish before";
                    }
                    values.put("planningMethod", planningMethod);
                    values.put("planningExtra", resultCursor.getString(7));

                    database.update("booksV2", values, "id = ?", new String[]{resultCursor.getString(0)});

                } while (resultCursor.moveToNext());
            }
            resultCursor.close();
        }

        if (oldVersion < 6) {

            HashMap<String, String> identifierCheck = new HashMap<>();

            // The columns already exist when upgrading from version 5, so they are added only from
            // lower versions.
            if (oldVersion < 5) {
                query = "ALTER TABLE booksV2 ADD COLUMN firebaseIdentifier TEXT";
                database.execSQL(query);

                query = "ALTER TABLE progress ADD COLUMN firebaseIdentifier TEXT";
                database.execSQL(query);
            }
            /** for assigning a firebase identifier to existing books **/
            query = "SELECT * FROM booksV2";
            Cursor resultCursor = database.rawQuery(query, null);

            if (resultCursor.moveToFirst()) {
                do {

                    String identifier = resultCursor.getString(1);

                    ContentValues values = new ContentValues();
                    values.put("id", resultCursor.getString(0));
                    values.put("identifier", resultCursor.getString(1));
                    values.put("title", resultCursor.getString(2));
                    values.put("author", resultCursor.getString(3));
                    values.put("imageURL", resultCursor.getString(4));
                    values.put("totalPages", resultCursor.getString(5));
                    values.put("planningMethod", resultCursor.getString(6));
                    values.put("planningExtra", resultCursor.getString(7));

                    if (identifierCheck.containsKey(identifier)) {
                        values.put("firebaseIdentifier", identifierCheck.get(identifier));
                    } else {
                        String firebaseIdentifier = UUID.randomUUID().toString();
                        values.put("firebaseIdentifier", firebaseIdentifier);
                        identifierCheck.put(identifier, firebaseIdentifier);
                    }
                    database.update("booksV2", values, "id = ?", new String[]{resultCursor.getString(0)});

                } while (resultCursor.moveToNext());
            }
            resultCursor.close();

            // Must run after the book pass, which fills identifierCheck. Each progress row takes
            // the firebaseIdentifier of its book by identifier, and a row that matches no book
            // gets null.
            query = "SELECT * FROM progress";
            Cursor progressCursor = database.rawQuery(query, null);
            if (progressCursor.moveToFirst()) {
                do {

                    ContentValues values = new ContentValues();
                    values.put("id", progressCursor.getString(0));
                    values.put("identifier", progressCursor.getString(1));
                    values.put("todaysProgress", progressCursor.getString(2));
                    values.put("comments", progressCursor.getString(3));
                    values.put("dateStamp", progressCursor.getString(4));
                    values.put("firebaseIdentifier", identifierCheck.get(progressCursor.getString(1)));

                    database.update("progress", values, "id = ?", new String[]{progressCursor.getString(0)});

                } while (progressCursor.moveToNext());
            }
            progressCursor.close();

        }


        Log.d(LOGCAT, "database upgraded from version: " + oldVersion + " to version: " + newVersion);
    }

    /**
     * Inserts one dates row from the "date" and "canRead" map entries; absent entries are stored
     * as null, and an existing row for the same date is not checked.
     */
    public void addNewDate(HashMap<String, String> queryValues) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", queryValues.get("date"));
        values.put("canRead", queryValues.get("canRead"));
        database.insert("dates", null, values);
        database.close();
        Log.d(LOGCAT, "New date inserted");
    }

    /**
     * Returns an empty map when no row matches; when several rows share the date, each row
     * overwrites the last, so the values of the final row read are returned.
     */
    public HashMap<String, String> getOneDate(String date) {
        HashMap<String, String> dateRow = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM dates where date=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                dateRow.put("id", cursor.getString(0));
                dateRow.put("date", cursor.getString(1));
                dateRow.put("canRead", cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return dateRow;
    }

    /**
     * Each row becomes a map with id, date and canRead keys, in cursor order; an empty table gives
     * an empty list.
     */
    public ArrayList<HashMap<String, String>> getAllDates() {
        ArrayList<HashMap<String, String>> dateArrayList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM dates";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", cursor.getString(0));
                map.put("date", cursor.getString(1));
                map.put("canRead", cursor.getString(2));
                dateArrayList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d(LOGCAT, "getAllDates");
        database.close();
        return dateArrayList;
    }

    /**
     * Updates only the named column, taking its new value from the map under the same key and the
     * target row from the "id" entry. Returns the count of rows changed, which is 0 when no id
     * matches.
     */
    public int updateDateSingleValue(HashMap<String, String> queryValues, String Column) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(Column, queryValues.get(Column));
        Log.d(LOGCAT, "Update '" + Column + "' to '" + queryValues.get(Column) + "' for " + queryValues.get("id"));
        int result = database.update("dates", values, "id = ?", new String[]{queryValues.get("id")});
        database.close();
        return result;
    }

}
