/*
 * Every method hands its work to ViewAnimations and ViewHeightUtils, so all fades and height
 * changes share one duration and, for the height, the one-animator-per-view rule. A switch moves
 * the marker, fades the groups by index and then resizes the container. Only the height animation
 * carries the callback, so a caller waits for the resize while the fades run alongside it with the
 * same duration.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Switching between crew type groups (tabs) in the bottom panel: the selection marker moves to the
 * chosen tab, the chosen group fades in and the others out, and the panel takes its new height.
 */
public class CrewSwitchAnimations {
    /**
     * The view's height in pixels, as ViewHeightUtils.getViewHeight measures it.
     */
    public static int measureHeight(View view) {
        return ViewHeightUtils.getViewHeight(view);
    }

    /**
     * The bottom panel's height for a group of this height.
     */
    public static int calculateOffset(int groupHeight, int crewTypeViewHeight, int margin) {
        // Sums the three heights: a 300-pixel group, a 96-pixel crew type view and a 16-pixel
        // margin give 412.
        return ViewHeightUtils.combineHeights(groupHeight, crewTypeViewHeight, margin);
    }

    /**
     * Opens one group: it fades in and the panel takes this height.
     */
    public static void animateGroup(View group, View container, int height) {
        // No callback is passed here, so nothing is told when these animations end.
        ViewAnimations.animateVisibility(group, true, null);
        ViewAnimations.animateHeight(container, height);
    }

    /**
     * Switches to the group at activePosition. The additional group shows only when it is that
     * group (additionalPosition equals activePosition); the bus group hides. The callback runs once
     * the panel has its new height.
     */
    public static void animateGroups(View switchView, View additionalGroup, View busGroup, View[] groups,
                                     View container, int activePosition, int additionalPosition, int height,
                                     AnimationListeners.OnFinish callback) {
        moveMarker(switchView, activePosition);
        switchGroups(groups, activePosition);
        ViewAnimations.animateVisibility(additionalGroup, additionalPosition == activePosition, null);
        ViewAnimations.animateVisibility(busGroup, false, null);
        // The fades started above are not waited for; with the same duration they end at about the
        // same time.
        ViewAnimations.animateHeight(container, height, callback);
    }

    /**
     * Switches tabs to the group at activePosition, keeping the tabs and the order button shown;
     * the additional and bus groups hide. The callback runs once the panel has its new height.
     */
    public static void animateTabs(View switchView, View additionalGroup, View busGroup, View[] groups,
                                   View container, View tabsAndButton, int activePosition, int height,
                                   AnimationListeners.OnFinish callback) {
        moveMarker(switchView, activePosition);
        switchGroups(groups, activePosition);
        ViewAnimations.animateVisibility(additionalGroup, false, null);
        ViewAnimations.animateVisibility(busGroup, false, null);
        ViewAnimations.animateVisibility(tabsAndButton, true, null);
        ViewAnimations.animateHeight(container, height, callback);
    }

    private static void moveMarker(View switchView, int activePosition) {
        if (switchView != null) {
            // The marker is as wide as one tab, so the position times its width is its offset.
            // Position 2 with a 180-pixel marker slides it to 360 pixels.
            switchView.animate().translationX(activePosition * switchView.getWidth())
                    .setDuration(ViewAnimations.DURATION_MS);
        }
    }

    private static void switchGroups(View[] groups, int activePosition) {
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.length; i++) {
            // Only the group whose index equals activePosition fades in; a position outside the
            // array hides them all.
            ViewAnimations.animateVisibility(groups[i], i == activePosition, null);
        }
    }
}
