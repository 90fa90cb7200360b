// Stand-in for the Yandex map renderer (not available here): told when the device's place moves.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
