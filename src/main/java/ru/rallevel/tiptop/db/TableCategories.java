/*
 * Holds the table and column names for the categories table, with the `_ID` and `_COUNT` names
 * inherited from BaseColumns; the private constructor means it is never instantiated.
 */
package ru.rallevel.tiptop.db;

import android.provider.BaseColumns;

public class TableCategories implements BaseColumns {

    public static final String TABLE_NAME = "categories";

    public static final String NAME = "name";
    public static final String COMPANIES_COUNT = "companies_count";
    public static final String PARENT_ID = "parent_id";
    public static final String SHOW_ON_MAIN = "show_on_main";

    private TableCategories() {
    }
}
