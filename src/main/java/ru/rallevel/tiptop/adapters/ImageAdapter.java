/*
 * Shows each photo URL of the gallery in a recycled item view, loading it through the shared
 * Universal Image Loader instance. The spinner is made visible each time an item is bound, and the
 * loader's completion callback hides it.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import ru.rallevel.tiptop.R;

/**
 * Photos by URL for the company gallery, each with a spinner until it loads. A background
 * resource of -1 leaves the items without one.
 */
public class ImageAdapter extends ArrayAdapter<String> {
    /**
     * A drawable resource id applied to the wrapper of each new item view, or -1 for none.
     */
    private final int backgroundResource;

    public ImageAdapter(Context context, ArrayList<String> images, int backgroundResource) {
        super(context, R.layout.gallery_item, images);
        this.backgroundResource = backgroundResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, parent, false);
            // Applied only when the view is first inflated, because a recycled view already
            // carries it.
            if (backgroundResource != -1) {
                convertView.findViewById(R.id.gallery_item_wrapper).setBackgroundResource(backgroundResource);
            }
        }
        final View progress = convertView.findViewById(R.id.gallery_item_progressbar);
        // Shown again on every bind because a recycled view may have hidden it for its previous
        // photo. Only onLoadingComplete hides it, so a failed or cancelled load leaves the spinner
        // showing.
        progress.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(getItem(position),
                (ImageView) convertView.findViewById(R.id.gallery_item_image),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility(View.GONE);
                    }
                });
        return convertView;
    }
}
