/*
 * Shows a swipeable pager of images for one company. The image list comes from the "images" intent
 * extra, the starting page from "pos", and the header title from "company". The back button
 * behaves like the system back key.
 */
package ru.rallevel.tiptop.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.adapters.ImagePagerAdapter;

/**
 * Просмотр имеджев фулскрин
 */
public class ImageViewerActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // Callers must start this activity with extras. Without them getExtras returns null and
        // the next line fails.
        final Bundle bundle = getIntent().getExtras();
        final String company = bundle.getString("company");
        // getInt returns 0 when "pos" is absent, so the pager opens on the first image.
        final int pos = bundle.getInt("pos");
        List<String> images = bundle.getStringArrayList("images");
        ViewPager vp = (ViewPager)findViewById(R.id.image_viewer_view_pager);
        TextView title = (TextView)findViewById(R.id.image_viewer_title);
        ImageButton btnBack = (ImageButton)findViewById(R.id.image_viewer_back);
        ImagePagerAdapter adapter = new ImagePagerAdapter(this, images);
        vp.setAdapter(adapter);
        // The current item is set after the adapter is attached, so the position is checked
        // against the image list.
        vp.setCurrentItem(pos);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        title.setText(company);
    }

}
