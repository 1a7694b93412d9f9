/*
 * A lazily created singleton that keeps one address draft string. save replaces it and clear drops
 * it; both are synchronized, so calls from different threads do not interleave. Each logs a debug
 * line, clear only when a draft was held.
 */
package drafts;

import android.util.Log;

/**
 * The draft of the order address being entered (its JSON form), kept until it is cleared.
 */
public class DraftManager {
    private static DraftManager instance;

    private String draft;

    public static synchronized DraftManager getInstance() {
        if (instance == null) {
            instance = new DraftManager();
        }
        return instance;
    }

    /**
     * Keeps the draft (the address JSON) until it is cleared.
     */
    public synchronized void save(String draft) {
        this.draft = draft;
        Log.d("DraftManager", "draft saved");
    }

    public synchronized void clear() {
        // Logs only when there was a draft, so repeated clears stay quiet.
        if (draft != null) {
            Log.d("DraftManager", "draft cleared");
        }
        draft = null;
    }
}
