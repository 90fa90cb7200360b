/*
 * Map balloon whose view is inflated once in the constructor. setTypeface and setText only change
 * its name text view, so they can be called in any order after construction.
 */
package ru.rallevel.tiptop.models;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.rallevel.tiptop.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The balloon of a company's marker on the map, showing the company name.
 */
public class CompanyBalloonItem extends BalloonItem {
    private final TextView mName;

    public CompanyBalloonItem(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);
        // Inflated without a parent, then attached to the balloon through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.map_balloon, null);
        mName = (TextView) view.findViewById(R.id.balloon_company_name);
        setView(view);
    }

    public void setTypeface(Typeface typeface) {
        mName.setTypeface(typeface);
    }

    public void setText(String text) {
        mName.setText(text);
    }
}
