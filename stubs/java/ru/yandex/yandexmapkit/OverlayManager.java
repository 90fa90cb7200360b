// Stand-in for the Yandex map renderer (not available here): holds the overlays and the
// location overlay.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MyLocationOverlay myLocation = new MyLocationOverlay();

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }
}
