// Stand-in for the Yandex map renderer (not available here): the device's place on the map.
package ru.yandex.yandexmapkit.overlay.location;

public class MyLocationItem {
}
