/*
 * Reads category rows from the local SQLite table "categories" and turns each row into a Category
 * object. Every lookup goes through query, and the static helpers only supply its where clause,
 * arguments and sort order. Each query call opens its own DatabaseHelper and closes the cursor and
 * the database before it returns, so the returned objects hold no database resources.
 */
package ru.rallevel.tiptop.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.rallevel.tiptop.db.DatabaseHelper;

public class Category {
    /**
     * Columns _id, parent_id, show_on_main, companies_count and name map onto these fields in
     * query; showOnMain is set only through the constructor and has no getter.
     */
    private int id;
    private int parentId;
    private int showOnMain;
    private String name;
    private int companiesCount;

    public Category() {
    }

    public Category(int id, int parentId, int showOnMain, int companiesCount, String name) {
        this.id = id;
        this.parentId = parentId;
        this.showOnMain = showOnMain;
        this.name = name;
        this.companiesCount = companiesCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCompaniesCount() {
        return companiesCount;
    }

    public void setCompaniesCount(int companiesCount) {
        this.companiesCount = companiesCount;
    }

    /**
     * Returns the direct children of parentId sorted alphabetically; findByNameInWeb treats a
     * category with parent 0 as a root category.
     */
    public static List<Category> getByParentId(Context context, int parentId) {
        return query(context, "parent_id=?", new String[]{String.valueOf(parentId)}, "name ASC");
    }

    public static List<Category> getTopCategories(Context context) {
        // Only rows with show_on_main above 0 qualify, and they are sorted ascending by that
        // value, so a row with 1 comes before a row with 2; rows with 0 are left out.
        return query(context, "show_on_main>?", new String[]{"0"}, "show_on_main");
    }

    public static Category getById(Context context, int id) {
        List<Category> list = query(context, "_id=?", new String[]{String.valueOf(id)}, null);
        // Returns null when no row matches, otherwise the first row returned.
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Column indexes are looked up once before the loop. On an empty result, moveToFirst leaves
     * isAfterLast true, so the method returns an empty list.
     */
    public static List<Category> query(Context context, String where, String[] whereArgs, String orderBy) {
        List<Category> result = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("categories", null, where, whereArgs, null, null, orderBy);
        int iId = cursor.getColumnIndex("_id");
        int iParentId = cursor.getColumnIndex("parent_id");
        int iShowOnMain = cursor.getColumnIndex("show_on_main");
        int iCount = cursor.getColumnIndex("companies_count");
        int iName = cursor.getColumnIndex("name");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(new Category(cursor.getInt(iId), cursor.getInt(iParentId), cursor.getInt(iShowOnMain),
                    cursor.getInt(iCount), cursor.getString(iName)));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return result;
    }
}
