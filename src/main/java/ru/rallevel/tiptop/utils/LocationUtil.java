package ru.rallevel.tiptop.utils;

import android.graphics.PointF;

public class LocationUtil {
    private static final double EARTH_RADIUS = 6371000; // метры

    /**
     * Point at range metres from point (x latitude, y longitude, degrees) along bearing degrees
     * clockwise from north.
     */
    public static PointF calculateDerivedPosition(PointF point, double range, double bearing) {
        double lat = Math.toRadians(point.x);
        double lon = Math.toRadians(point.y);
        double angle = range / EARTH_RADIUS;
        double course = Math.toRadians(bearing);

        double newLat = Math.asin(Math.sin(lat) * Math.cos(angle)
                + Math.cos(lat) * Math.sin(angle) * Math.cos(course));
        double newLon = lon + Math.atan2(Math.sin(course) * Math.sin(angle) * Math.cos(lat),
                Math.cos(angle) - Math.sin(lat) * Math.sin(newLat));
        return new PointF((float) Math.toDegrees(newLat), (float) Math.toDegrees(newLon));
    }
}
