/*
 * Checks GeoUtils.isInsideCity against a city circle given by a centre and a radius in metres, and
 * GeoUtils.isSamePoint against a tolerance of a millionth of a degree. The border case takes its
 * radius from Location.distanceBetween, so only the border flag decides.
 */
package qh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {
    private static Location location(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static CityInfo city(CityInfo.CityCircle circle) {
        return new CityInfo(1L, "City", circle);
    }

    @Test
    public void aLocationIsInsideACityWithinTheCircleRadiusOnly() {
        CityInfo city = city(new CityInfo.CityCircle(55.75, 37.62, 10_000));
        assertTrue(GeoUtils.isInsideCity(location(55.75, 37.62), city, false));
        // About 5.6 km north of the centre.
        assertTrue(GeoUtils.isInsideCity(location(55.80, 37.62), city, false));
        // About 11 km north of the centre.
        assertFalse(GeoUtils.isInsideCity(location(55.85, 37.62), city, true));
    }

    @Test
    public void theBorderCountsAsInsideOnlyWhenIncluded() {
        Location onBorder = location(55.80, 37.62);
        float[] distance = new float[1];
        Location.distanceBetween(55.80, 37.62, 55.75, 37.62, distance);
        // Location.distanceBetween writes the distance in metres into distance[0]; using it as the
        // radius puts onBorder exactly on the circle.
        CityInfo city = city(new CityInfo.CityCircle(55.75, 37.62, distance[0]));
        assertTrue(GeoUtils.isInsideCity(onBorder, city, true));
        assertFalse(GeoUtils.isInsideCity(onBorder, city, false));
    }

    @Test
    public void noLocationNoCircleOrAnInvalidCircleIsNeverInside() {
        Location centre = location(55.75, 37.62);
        assertFalse(GeoUtils.isInsideCity(null, city(new CityInfo.CityCircle(55.75, 37.62, 10_000)), true));
        assertFalse(GeoUtils.isInsideCity(centre, null, true));
        assertFalse(GeoUtils.isInsideCity(centre, city(null), true));
        // The centre lies at distance 0, which a border-inclusive check against radius 0 would
        // accept, so false here means a zero radius is rejected outright.
        assertFalse(GeoUtils.isInsideCity(centre, city(new CityInfo.CityCircle(55.75, 37.62, 0)), true));
        assertFalse(GeoUtils.isInsideCity(centre, city(new CityInfo.CityCircle(0, 37.62, 10_000)), true));
    }

    @Test
    public void pointsAreTheSameWhenTheyDifferByLessThanAMillionthOfADegree() {
        // The first pair differs by 0.0000004 degrees of latitude, under a millionth; the second
        // differs by 0.00001, over it.
        assertTrue(GeoUtils.isSamePoint(new LatLng(55.7558264, 37.6173), new LatLng(55.7558260, 37.6173)));
        assertFalse(GeoUtils.isSamePoint(new LatLng(55.75583, 37.6173), new LatLng(55.75582, 37.6173)));
        assertFalse(GeoUtils.isSamePoint(null, new LatLng(55.75, 37.61)));
    }
}
