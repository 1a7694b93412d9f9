/*
 * Static helpers that compare two map points and test a device location against a city's circle.
 * Points match by a fixed tolerance on each axis, not by distance. The city test measures metres
 * with Location.distanceBetween and compares them directly with the circle's radius.
 */
package qh;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

public class GeoUtils {
    /**
     * Two points closer than this, in degrees on either axis, are the same point (about 10 cm).
     */
    private static final double SAME_POINT_DEGREES = 1e-6;

    /**
     * True when both points exist and differ by less than SAME_POINT_DEGREES in latitude and in
     * longitude.
     */
    public static boolean isSamePoint(LatLng first, LatLng second) {
        if (first == null || second == null) {
            // Any null point gives false, even when both are null.
            return false;
        }
        // The comparison is strict: a difference of 5e-7 degrees matches, and one of 2e-6 does
        // not.
        return Math.abs(first.latitude - second.latitude) < SAME_POINT_DEGREES
                && Math.abs(first.longitude - second.longitude) < SAME_POINT_DEGREES;
    }

    /**
     * True when the location lies in the city's circle. A missing location, city or circle, or an
     * invalid circle, gives false.
     *
     * @param includeBorder whether a location exactly at the circle's radius counts as inside
     */
    public static boolean isInsideCity(Location location, CityInfo city, boolean includeBorder) {
        if (location == null || city == null) {
            return false;
        }
        CityInfo.CityCircle circle = city.getCityCircle();
        if (circle == null || !circle.isValid()) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                circle.getLatitude(), circle.getLongitude(), distance);
        // With a radius of 5000 and a measured 5000 m, includeBorder true gives true and false
        // gives false.
        return includeBorder ? distance[0] <= circle.getRadius() : distance[0] < circle.getRadius();
    }
}
