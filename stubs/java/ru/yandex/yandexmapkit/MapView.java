// Stand-in for the Yandex map renderer (not available here): a plain view that keeps its
// controller and draws no map.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final MapController mapController = new MapController(this);
    private boolean screenButtons;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showBuiltInScreenButtons(boolean show) {
        screenButtons = show;
    }

    public MapController getMapController() {
        return mapController;
    }
}
