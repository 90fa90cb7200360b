/*
 * Builds each row of the company list from one Company and hides the parts of the row the company
 * has no value for. The promotion map is fetched from the application on every getView call rather
 * than kept from the constructor. Optional fields go through show, which ties each view's
 * visibility to whether its text is null.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.models.Action;
import ru.rallevel.tiptop.models.Company;

/**
 * Rows of the companies list: name, rating, reviews, address, distance, the promotion mark and
 * the check-in note. The mark comes from the promotions the app holds when a row is drawn, so
 * promotions that load later show once the list is refreshed.
 */
public class CompanyAdapter extends ArrayAdapter<Company> {
    private final Typeface typeface;

    public CompanyAdapter(Context context, List<Company> companies, Map<Integer, List<Action>> actions,
                          Typeface typeface) {
        super(context, R.layout.list_item_companies, companies);
        this.typeface = typeface;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_companies, parent, false);
        }
        Company company = getItem(position);
        // May be null, in which case no row shows the promotion mark.
        Map<Integer, List<Action>> actions = ((TipTopApplication) getContext().getApplicationContext()).getActions();
        TextView name = (TextView) convertView.findViewById(R.id.companies_list_name);
        RatingBar rating = (RatingBar) convertView.findViewById(R.id.companies_list_rating);
        TextView ratingText = (TextView) convertView.findViewById(R.id.companies_list_rating_text);
        TextView reviews = (TextView) convertView.findViewById(R.id.companies_list_reviews);
        TextView address = (TextView) convertView.findViewById(R.id.companies_list_address);
        TextView distance = (TextView) convertView.findViewById(R.id.companies_list_coords);
        TextView action = (TextView) convertView.findViewById(R.id.companies_list_action);
        TextView note = (TextView) convertView.findViewById(R.id.companies_list_note);
        name.setTypeface(typeface);
        ratingText.setTypeface(typeface);
        reviews.setTypeface(typeface);
        address.setTypeface(typeface);
        distance.setTypeface(typeface);
        note.setTypeface(typeface);

        name.setText(company.getName());
        rating.setRating(company.getRating());
        ratingText.setText(company.getRatingName());
        // A negative count hides the reviews field, while zero is shown as "0".
        show(reviews, company.getReviewsCount() >= 0 ? String.valueOf(company.getReviewsCount()) : null);
        // An empty address hides the field instead of showing a blank line.
        show(address, company.getAddress().length() > 0 ? company.getAddress() : null);
        // Passed as it comes, so a null distance hides the field.
        show(distance, company.getHumanDistance());
        // The mark shows whenever the map has an entry for this company id, whatever the list
        // under that id holds.
        action.setVisibility(actions != null && actions.containsKey(company.getCompanyId()) ? View.VISIBLE : View.GONE);
        // The note is treated as HTML and rendered through Html.fromHtml; a null note hides the
        // view.
        show(note, company.getNote() != null ? Html.fromHtml(company.getNote()) : null);
        return convertView;
    }

    /**
     * Both text and visibility are set on every call, so a recycled row never keeps the previous
     * company's value or visibility.
     */
    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
