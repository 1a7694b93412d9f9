/*
 * Singleton owning a CompositeDisposable of background work; stop disposes everything it currently
 * holds, and because it calls clear rather than dispose, the container stays usable for new work.
 */
package updates;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The main screen's background updates (periodic reloads); stopped when the screen goes away.
 */
public class UpdatesManager {
    private static UpdatesManager instance;

    private final CompositeDisposable updates = new CompositeDisposable();

    public static synchronized UpdatesManager getInstance() {
        if (instance == null) {
            instance = new UpdatesManager();
        }
        return instance;
    }

    public void stop() {
        updates.clear();
    }
}
