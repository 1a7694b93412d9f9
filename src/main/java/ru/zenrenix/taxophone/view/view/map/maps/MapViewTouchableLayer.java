/*
 * Keeps a FrameLayout's clickable children working while it turns every other touch into map
 * callbacks. dispatchTouchEvent hit-tests each event against the visible clickable children.
 * Touches on a control go to the normal child dispatch. Back-button touches and map touches go to
 * the listener. Map touches are also fed to a GestureDetector, whose callbacks share the
 * downIgnored and upIgnored flags with dispatchTouchEvent so the listener can ask about them while
 * it handles an event.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The layer over the map that takes its touches. Touches on the layer's own controls (its visible
 * clickable children) go to those controls; a child tagged {@code "back"} is the back button. Every other
 * touch goes to the {@link TouchListener}: while map interaction is enabled each event reaches
 * {@link TouchListener#onMapTouch} (and a long press {@link TouchListener#onMapLongPress} when long presses
 * are on); while it is disabled only taps reach {@link TouchListener#onMapTap}.
 */
public class MapViewTouchableLayer extends FrameLayout {
    /**
     * What the layer reports.
     */
    public interface TouchListener {
        void onMapTouch(MotionEvent event);

        void onMapTap(MotionEvent event);

        void onMapLongPress(MotionEvent event);
    }

    private static final String BACK_TAG = "back";

    private final GestureDetector gestureDetector;
    /**
     * Reused by every hit test so that each touch event does not allocate a new Rect.
     */
    private final Rect hitRect = new Rect();
    private TouchListener listener;
    private boolean mapUserInteractionEnabled = true;
    private boolean longPressable;
    /**
     * Updated on each ACTION_DOWN before the listener sees that event, so isDownIgnored() answers
     * for the current gesture.
     */
    private boolean downIgnored;
    private boolean upIgnored;
    /**
     * Event time of the last map ACTION_UP. It starts at 0, so the first finger-down is never
     * within the double-tap timeout of it.
     */
    private long lastUpTime;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The detector receives every non-control event even while map interaction is disabled,
        // because taps must still be recognised in that mode.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mapUserInteractionEnabled && listener != null) {
                    // The listener gets its own copy of the event, since the framework may reuse
                    // the original once dispatch returns.
                    listener.onMapTap(MotionEvent.obtain(e));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressable && mapUserInteractionEnabled && listener != null) {
                    // Set before the callback, so the ACTION_UP that follows reports isUpIgnored()
                    // as true until the next ACTION_DOWN resets it.
                    upIgnored = true;
                    listener.onMapLongPress(e);
                }
            }
        });
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    /**
     * Whether the touch lies on the back button (a visible child tagged "back").
     */
    public boolean isBackButtonTouch(MotionEvent event) {
        View child = childAt(event);
        return child != null && BACK_TAG.equals(child.getTag());
    }

    /**
     * Whether the touch lies on one of the layer's controls.
     */
    public boolean isControlTouch(MotionEvent event) {
        return childAt(event) != null;
    }

    /**
     * True for the second finger-down of a double tap: it comes within the double-tap time of the last
     * finger-up and does not start a new map gesture.
     */
    public boolean isDownIgnored() {
        return downIgnored;
    }

    /**
     * True for the finger-up that ends a long press: the long press has already been handled.
     */
    public boolean isUpIgnored() {
        return upIgnored;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each event is hit-tested on its own, so a gesture that starts on a control and moves off
        // it sends its later events down the map path.
        if (isControlTouch(event) && !isBackButtonTouch(event)) {
            return super.dispatchTouchEvent(event);
        }
        if (isBackButtonTouch(event)) {
            // The back button acts once, on the finger-up.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                listener.onMapTouch(event);
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // For example, with the last up at 1000 ms, a down at 1200 ms and a 300 ms timeout,
            // the difference is 200 ms, so the down is ignored.
            downIgnored = event.getEventTime() - lastUpTime < ViewConfiguration.getDoubleTapTimeout();
            // Cleared before the detector runs so that a long press detected in this gesture can
            // set it again.
            upIgnored = false;
        }
        gestureDetector.onTouchEvent(event);
        if (mapUserInteractionEnabled && listener != null) {
            listener.onMapTouch(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Stored only after the listener has handled this up, so the next ACTION_DOWN is
            // measured against it.
            lastUpTime = event.getEventTime();
        }
        // The event is always consumed here, so views beneath the layer receive no map touches.
        return true;
    }

    private View childAt(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Walks from the last child to the first, so where children overlap, the topmost one drawn
        // wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.isClickable()) {
                // getHitRect gives parent coordinates, which match event.getX/getY since this
                // layer is the parent.
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y)) return child;
            }
        }
        return null;
    }
}
