// Stand-in for the Yandex map renderer (not available here): a list of map items.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final List<OverlayItem> items = new ArrayList<>();

    public Overlay(MapController mapController) {
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }
}
