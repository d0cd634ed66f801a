/*
 * Keeps the SQLite file callerid.db, whose single contacts table has number, pos and image columns
 * and is created on first open. A caller constructs the helper, calls openDatabase to bind the db
 * field, and then reads every row or inserts or updates by number. createDatabase only forces
 * creation without keeping a handle. updateContact matches on number, so every row holding that
 * number changes together.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: one row per phone number with the image saved for it.
 */
public class AppSetup extends SQLiteOpenHelper {

    /**
     * Null until openDatabase runs, and the query, insert and update methods all use it.
     */
    SQLiteDatabase db;

    public AppSetup(Context context) {
        // The version is 1, and onUpgrade runs only when this number is raised.
        super(context, "callerid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column 1 is the number, column 3 the image path.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, pos TEXT, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createDatabase() {
        getWritableDatabase();
    }

    public void openDatabase() {
        db = getWritableDatabase();
    }

    public Cursor getAllContacts() {
        // The columns come back in table order: 0 _id, 1 number, 2 pos, 3 image.
        return db.rawQuery("SELECT * FROM contacts", null);
    }

    public void insertContact(String number, String pos, String image) {
        db.insert("contacts", null, values(number, pos, image));
    }

    public void updateContact(String number, String pos, String image) {
        // When no row holds the number, nothing changes and no row is added.
        db.update("contacts", values(number, pos, image), "number = ?", new String[]{number});
    }

    private ContentValues values(String number, String pos, String image) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("pos", pos);
        values.put("image", image);
        return values;
    }
}
