/*
 * Hands out link addresses through one lazily created instance; the only link is a fixed constant,
 * so every call returns the same string.
 */
package links;

/**
 * Links the main screen opens.
 */
public class LinksProvider {
    /** The map data provider's site, opened from the map's attribution. */
    private static final String GIS_URL = "https://2gis.ru";
    private static LinksProvider instance;

    public static synchronized LinksProvider getInstance() {
        if (instance == null) {
            instance = new LinksProvider();
        }
        return instance;
    }

    public String getGisUrl() {
        return GIS_URL;
    }
}
