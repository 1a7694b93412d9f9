/*
 * Answers two questions about order activity without storing anything. Both methods ask the
 * NewsRouter singleton afresh on each call, so their answers follow its state at once.
 */
package qf;

import news.NewsRouter;

/**
 * The app's order activity seen from the main screen: busy while an order is being created, and
 * the extra count of orders shown next to the active ones.
 */
public class AppState {
    private static AppState instance;

    /**
     * Creates the shared instance on first use; the lock keeps two first callers from each making
     * one.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * The number of the client's orders that are completed but still listed with the current ones.
     */
    public int getExtraCount() {
        return NewsRouter.getInstance().getCompletedOrdersCount();
    }

    /**
     * Busy while an order is being created.
     */
    public boolean isBusy() {
        return NewsRouter.getInstance().isOrderInProgress();
    }
}
