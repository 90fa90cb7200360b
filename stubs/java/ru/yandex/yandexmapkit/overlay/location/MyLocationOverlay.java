// Stand-in for the Yandex map renderer (not available here): keeps the location listeners.
package ru.yandex.yandexmapkit.overlay.location;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay {
    private final List<OnMyLocationListener> listeners = new ArrayList<>();

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }
}
