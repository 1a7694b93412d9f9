/*
 * A singleton that reports a launch action as pending while NewsRouter still holds a pending step,
 * checked at call time.
 */
package startup;

import news.NewsRouter;

/**
 * What the app was launched for: a launch action (a link or a shortcut with order parameters) is
 * pending until the main screen has applied it.
 */
public class LaunchManager {
    private static LaunchManager instance;

    public static synchronized LaunchManager getInstance() {
        if (instance == null) {
            instance = new LaunchManager();
        }
        return instance;
    }

    public boolean hasPendingLaunchAction() {
        // Goes from true to false only when NewsRouter's pending step becomes null.
        return NewsRouter.getInstance().getPendingStep() != null;
    }
}
