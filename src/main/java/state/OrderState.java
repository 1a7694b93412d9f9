/*
 * Lazily created singleton holding two flags under its own lock. setRestored sets restored and
 * also resets changed. isRestored is true only while restored is set and no later setChanged(true)
 * has happened.
 */
package state;

/**
 * Whether the order being prepared was restored from the draft saved earlier and has not been
 * changed since.
 */
public class OrderState {
    private static OrderState instance;

    private boolean restored;
    private boolean changed;

    public static synchronized OrderState getInstance() {
        if (instance == null) {
            instance = new OrderState();
        }
        return instance;
    }

    public synchronized boolean isRestored() {
        return restored && !changed;
    }

    /**
     * Marks the order restored from a saved draft (by the order state, NewsRouter), unchanged so
     * far.
     */
    public synchronized void setRestored(boolean restored) {
        this.restored = restored;
        // Resetting changed lets a new restore start clean; e.g. setChanged(true) then
        // setRestored(true) makes isRestored true again.
        this.changed = false;
    }

    public synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }
}
