/*
 * Shows each menu string in a single text view of a recycled row, in the typeface given at
 * construction.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.rallevel.tiptop.R;

/**
 * The drawer menu's items.
 */
public class MenuAdapter extends ArrayAdapter<String> {
    private final Typeface typeface;

    public MenuAdapter(Context context, ArrayList<String> items, Typeface typeface) {
        super(context, R.layout.list_item_menu, items);
        this.typeface = typeface;
    }

    /**
     * Typeface and text are set on every bind, so a recycled row always shows the current item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_menu, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.menu_item);
        text.setTypeface(typeface);
        text.setText(getItem(position));
        return convertView;
    }
}
