/* Stand-in for Yandex MapKit's GeoPoint: a latitude and longitude in degrees. */
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {

    private final double mLat;
    private final double mLon;

    public GeoPoint() {
        this(0, 0);
    }

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    @Override
    public String toString() {
        return "GeoPoint [lat=" + mLat + ", lon=" + mLon + "]";
    }
}
