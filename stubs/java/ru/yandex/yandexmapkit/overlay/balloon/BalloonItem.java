// Stand-in for the Yandex map renderer (not available here): a balloon at a point, showing the
// view that its subclass gives it.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    protected final Context context;
    private final GeoPoint geoPoint;
    private View view;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.context = context;
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
