/*
 * Holds the names for the relations table, whose rows pair a category id with a company id; `_ID`
 * comes from BaseColumns.
 */
package ru.rallevel.tiptop.db;

import android.provider.BaseColumns;

public class TableRelations implements BaseColumns{

    public static final String TABLE_NAME = "relations";

    public static final String CATEGORY_ID = "category_id";
    public static final String COMPANY_ID = "company_id";

    private TableRelations() {
    }
}
