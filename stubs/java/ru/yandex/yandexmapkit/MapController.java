// Stand-in for the Yandex map renderer (not available here): keeps the centre, the zoom and the
// overlays; nothing is drawn.
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {
    private final OverlayManager overlayManager = new OverlayManager();
    private GeoPoint mapCenter;
    private float zoomCurrent;

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void setZoomCurrent(float zoom) {
        zoomCurrent = zoom;
    }

    public float getZoomCurrent() {
        return zoomCurrent;
    }

    public void setPositionNoAnimationTo(GeoPoint point, float zoom) {
        mapCenter = point;
        zoomCurrent = zoom;
    }

    public void setPositionAnimationTo(GeoPoint point) {
        mapCenter = point;
    }

    public GeoPoint getMapCenter() {
        return mapCenter;
    }
}
