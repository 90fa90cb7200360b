/*
 * Builds the profile grid's cells in code as square image views; getView never inflates a layout,
 * so the resource id 0 passed to the superclass is not used.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.rallevel.tiptop.fragments.ProfileFragment;

/**
 * Thumbnails of a user's photos for the profile grid: the base URL, the thumbnail prefix and the
 * name.
 */
public class UserImageAdapter extends ArrayAdapter<String> {
    /**
     * Width and height of each cell in pixels, set through AbsListView.LayoutParams.
     */
    private static final int SIZE = 150;
    private final String baseUrl;

    public UserImageAdapter(Context context, List<String> names, String baseUrl) {
        super(context, 0, names);
        this.baseUrl = baseUrl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(getContext());
            image.setLayoutParams(new AbsListView.LayoutParams(SIZE, SIZE));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // For the name "a.jpg" the URL is baseUrl, then ProfileFragment.THUMB_MID_PREFIX, then
        // "a.jpg", joined with no separator. Any slash between them must already be part of
        // baseUrl or the prefix.
        String url = baseUrl + ProfileFragment.THUMB_MID_PREFIX + getItem(position);
        ImageLoader.getInstance().displayImage(url, image);
        return image;
    }
}
