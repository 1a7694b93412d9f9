/*
 * Thin entry points that pass view animations on to ViewAnimations and its shared duration.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

public class AnimationUtils {
    /**
     * Fades the view in or out; the same as ViewAnimations.animateVisibility.
     */
    public static void setVisibleAnimated(View view, boolean visible, AnimationListeners.OnFinish callback) {
        ViewAnimations.animateVisibility(view, visible, callback);
    }

    /**
     * Moves the view up by this many pixels from its laid-out place (0 brings it back), e.g. to keep
     * a button above a bottom panel of this height.
     */
    public static void translateY(View view, int height) {
        if (view == null) {
            return;
        }
        // The negated height moves the view upward: a height of 120 gives translationY -120,
        // animated from its current translation over DURATION_MS.
        view.animate().translationY(-height).setDuration(ViewAnimations.DURATION_MS);
    }
}
