/*
 * Singleton for files under the app's cache directory. init must run first, because getDirectory
 * resolves against the static application context. clearTiles wraps a recursive delete of the
 * tiles directory in a deferred Completable. delete removes each node's children before the node
 * itself.
 */
package tilecache;

import android.content.Context;

import java.io.File;

import io.reactivex.Completable;

/**
 * The map tiles kept on the device, in the app's cache directory.
 */
public class TileStorage {
    private static final String TILES_DIR = "tiles";

    private static TileStorage instance;
    private static Context appContext;

    public static synchronized TileStorage getInstance() {
        if (instance == null) {
            instance = new TileStorage();
        }
        return instance;
    }

    /**
     * Keeps the application context for the cache directory; called by the base activity's
     * onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The directory of the tiles of the given kind ("tiles" for stored tiles).
     */
    public File getDirectory(String kind) {
        return new File(appContext.getCacheDir(), kind);
    }

    /**
     * Deletes the stored tiles.
     */
    public Completable clearTiles() {
        return Completable.fromAction(() -> delete(getDirectory(TILES_DIR)));
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so those skip the loop;
        // children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
