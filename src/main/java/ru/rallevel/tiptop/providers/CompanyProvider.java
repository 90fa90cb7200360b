/*
 * Content provider over the local catalogue, with its own DatabaseHelper. Only update does work:
 * it applies the selection directly to the companies table, whatever the URI, and then notifies
 * observers of that URI. query, getType, insert and delete return null or 0.
 */
package ru.rallevel.tiptop.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.rallevel.tiptop.db.DatabaseHelper;

/**
 * Writes to the companies table of the local catalogue; Company.saveRatings updates ratings
 * through it.
 */
public class CompanyProvider extends ContentProvider {
    public static final String AUTHORITY = "ru.rallevel.tiptop.providers.CompanyProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/companies");

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database is opened on the first update, through
        // getWritableDatabase.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update("companies", values, selection, selectionArgs);
        // Sent even when no row matched, so observers reload after every update call.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
