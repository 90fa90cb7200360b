package ru.rallevel.tiptop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;

/**
 * The local catalogue: categories, relations and companies, created from the SQL script in the
 * assets and replaced by the script of an update.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String CATALOGUE_ASSET = "catalogue.sql";

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, context.getString(R.string.db_file), null, VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            InputStream in = context.getAssets().open(CATALOGUE_ASSET);
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                script.write(buffer, 0, read);
            }
            in.close();
            execScript(db, script.toString("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("No catalogue in the assets", e);
        }
        ((TipTopApplication) context).setDbVersion(context.getString(R.string.db_version_start));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the catalogue with the script, all of it or nothing.
     */
    public void replaceCatalogue(String script) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            execScript(db, script);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // statements end with ";" at the end of a line
    private static void execScript(SQLiteDatabase db, String script) {
        for (String statement : script.split(";\\s*\n")) {
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }
}
