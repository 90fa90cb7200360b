// Stand-in for the Yandex map renderer (not available here): a plain view that keeps its
// controller and draws no map.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final MapController mapController = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // no map is drawn, so there are no buttons to show
    public void showBuiltInScreenButtons(boolean show) {
    }

    public MapController getMapController() {
        return mapController;
    }
}
