package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the player and controller assignments, used when the framework is not installed.
 * Device and player columns default to -1, meaning "none".
 */
public class ControllerContentProviderDatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "controllers";

    private SQLiteDatabase database;

    public ControllerContentProviderDatabaseHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which drops every stored assignment.
        super(context, "controllerdata.db", null, 1);
    }

    /** Opens the database, creating the table on first use. */
    public void init() {
        // init must run before query, update, delete or insert. Until then database is null and
        // those calls fail.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "player_num INTEGER DEFAULT -1, "
                + "input_device_id INTEGER DEFAULT -1, "
                + "input_device_descriptor TEXT, "
                + "bt_address TEXT, "
                + "bt_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the number of rows changed. A null where changes every row.
     */
    public int update(ContentValues values, String where, String[] whereArgs) {
        return database.update(TABLE, values, where, whereArgs);
    }

    /**
     * Returns the number of rows deleted. A null where deletes every row.
     */
    public int delete(String where, String[] whereArgs) {
        return database.delete(TABLE, where, whereArgs);
    }

    /** Returns the new row's id, or -1 on failure. */
    public long insert(ContentValues values) {
        // With no nullColumnHack, inserting an empty ContentValues fails and returns -1.
        return database.insert(TABLE, null, values);
    }
}
