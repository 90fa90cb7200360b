/*
 * Fills each row of the category list with the category's name in the typeface given at
 * construction, reusing recycled rows.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.models.Category;

/**
 * Category names for the categories screen.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {
    private final Typeface typeface;

    public CategoryAdapter(Context context, List<Category> categories, Typeface typeface) {
        super(context, R.layout.list_item_categories, categories);
        this.typeface = typeface;
    }

    /**
     * Inflates a row only when the list has none to recycle. A recycled row gets its typeface and
     * text set again, so it never keeps the previous category's name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_categories, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.categories_name);
        name.setTypeface(typeface);
        name.setText(getItem(position).getName());
        return convertView;
    }
}
