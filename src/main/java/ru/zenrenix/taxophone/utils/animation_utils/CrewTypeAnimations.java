/*
 * Opens a crew type's options by showing the group and resizing the panel, either animated or, in
 * special transport mode, at once.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Opening a crew type group's additional group (its options) in the bottom panel.
 */
public class CrewTypeAnimations {
    /**
     * The group's height in pixels, as ViewHeightUtils.getViewHeight measures it.
     */
    public static int measureHeight(View group) {
        return ViewHeightUtils.getViewHeight(group);
    }

    /**
     * The bottom panel's height with the additional group open.
     */
    public static int calculateHeight(int additionalGroupHeight, int crewTypeViewHeight, int margin) {
        // Example: 200 + 96 + 16 gives a 312-pixel panel.
        return ViewHeightUtils.combineHeights(additionalGroupHeight, crewTypeViewHeight, margin);
    }

    /**
     * Shows the group and gives the bottom panel this height. In special transport mode, where the
     * special transport panel takes the bottom panel over, the height is set at once; otherwise it
     * is animated.
     */
    public static void animateAdditionalGroup(View group, View container, boolean specialTransportMode, int height) {
        if (group != null) {
            // The group appears without a fade, at whatever alpha it has.
            group.setVisibility(View.VISIBLE);
        }
        if (specialTransportMode) {
            // A running height animation would otherwise keep writing its frames over the height
            // set below.
            ViewAnimations.cancelAnimation(container);
            if (container != null && container.getLayoutParams() != null) {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                // A negative height is clamped to 0, as animateHeight does.
                params.height = Math.max(height, 0);
                container.setLayoutParams(params);
            }
        } else {
            ViewAnimations.animateHeight(container, height);
        }
    }
}
