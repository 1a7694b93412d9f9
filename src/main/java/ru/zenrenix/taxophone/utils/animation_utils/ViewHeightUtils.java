/*
 * Measures views for the panel height sums, preferring the real laid-out height and measuring
 * off-screen otherwise.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewHeightUtils {
    /**
     * The view's height in pixels: 0 for a missing or GONE view, the laid-out height once the view
     * has been laid out, and otherwise the height it measures at its parent's width.
     */
    public static int getViewHeight(View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return 0;
        }
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring at the parent's exact width makes wrapped text take as many lines as on
        // screen; before the parent has a width, the view is measured unbounded.
        if (view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).getWidth() > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(((ViewGroup) view.getParent()).getWidth(),
                    View.MeasureSpec.EXACTLY);
        }
        // An unspecified height lets the view report all of its content.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * The height of a panel made of a group of this height, the crew type view and a margin.
     */
    public static int combineHeights(int groupHeight, int crewTypeViewHeight, int margin) {
        // Example: 250 + 96 + 16 gives 362.
        return groupHeight + crewTypeViewHeight + margin;
    }
}
