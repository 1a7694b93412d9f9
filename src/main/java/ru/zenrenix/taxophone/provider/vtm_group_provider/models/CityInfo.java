/*
 * Describes one city by its geo object id, name and covering circle. Identity rests on the id
 * alone: equals and hashCode ignore the name and the circle, so a HashSet keeps one entry per id.
 * CityCircle.isValid lets callers reject a circle with unset or out-of-range values before using
 * it.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * A city the company works in. Two CityInfo are equal when they have the same geo object id.
 */
public class CityInfo {
    /**
     * The circle around the city's centre that the city is taken to cover. The radius is in metres.
     */
    public static class CityCircle {
        private final double latitude;
        private final double longitude;
        private final double radius;

        public CityCircle(double latitude, double longitude, double radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }

        /**
         * True when the centre lies on the globe and is set (neither coordinate is 0), and the radius
         * is above 0.
         */
        public boolean isValid() {
            // An exact zero counts as unset, so a point lying exactly on the equator or the prime
            // meridian fails as well. For example, (55.75, 37.62, 5000) passes, while (0, 37.62,
            // 5000) and (55.75, 37.62, 0) fail.
            return latitude != 0 && longitude != 0
                    && latitude >= -90 && latitude <= 90
                    && longitude >= -180 && longitude <= 180
                    && radius > 0;
        }
    }

    private final long geoObjectId;
    private final String name;
    private final CityCircle cityCircle;

    public CityInfo(long geoObjectId, String name, CityCircle cityCircle) {
        this.geoObjectId = geoObjectId;
        this.name = name;
        this.cityCircle = cityCircle;
    }

    public long getGeoObjectId() {
        return geoObjectId;
    }

    public String getName() {
        return name;
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CityInfo)) {
            return false;
        }
        // Only the id is compared, so two entries with different names but the same id 42 are
        // equal.
        return geoObjectId == ((CityInfo) other).geoObjectId;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, which keeps the hashCode contract for
        // hash-based collections.
        return Long.hashCode(geoObjectId);
    }
}
