/*
 * Holds the completion callback the animation helpers run when a view animation ends.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

/**
 * Callbacks of the app's view animations.
 */
public class AnimationListeners {
    /**
     * Called once an animation has finished.
     */
    public interface OnFinish {
        void onFinished();
    }
}
