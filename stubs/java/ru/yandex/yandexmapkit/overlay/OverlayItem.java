// Stand-in for the Yandex map renderer (not available here): a marker at a point, with its
// balloon.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private final GeoPoint geoPoint;
    private BalloonItem balloonItem;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }
}
