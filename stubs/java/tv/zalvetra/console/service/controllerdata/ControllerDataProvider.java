// Stand-in for the console framework's controller data provider (authority
// tv.zalvetra.controllerdata), which is not available here. Its host registers it under that
// authority; it keeps the table through the library's ControllerContentProviderDatabaseHelper.
package tv.zalvetra.console.service.controllerdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import tv.zalvetra.console.internal.hardware.controllerdata.ControllerContentProviderDatabaseHelper;

public class ControllerDataProvider extends ContentProvider {
    private ControllerContentProviderDatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new ControllerContentProviderDatabaseHelper(getContext());
        database.init();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = database.insert(values);
        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(values, selection, selectionArgs);
    }
}
