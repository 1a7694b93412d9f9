/*
 * Deletes the tile cache directory through TileStorage. The returned Completable resolves the
 * directory and deletes it only when subscribed, on the subscribing thread.
 */
package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import io.reactivex.Completable;
import tilecache.TileStorage;

/**
 * Map tiles cached while the map draws them.
 */
public class CacheableTileProvider {
    private static final String CACHE_DIR = "tile_cache";

    /**
     * Deletes the cached tiles.
     */
    public static Completable clearCache() {
        return Completable.fromAction(() -> TileStorage.delete(TileStorage.getInstance().getDirectory(CACHE_DIR)));
    }
}
