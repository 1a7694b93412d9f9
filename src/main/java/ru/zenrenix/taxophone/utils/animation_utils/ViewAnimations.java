/*
 * Fades go through each view's ViewPropertyAnimator, so starting a new fade cancels the old one.
 * Height changes go through one ValueAnimator per view, kept in heightAnimators so that a new
 * height request or cancelAnimation can stop the running one. Both helpers end in finish, which
 * skips a null callback, and a null view only gets its callback.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short animations of the main screen's views: showing and hiding, fading, sliding and height
 * changes. Each callback runs on the main thread once its animation has finished; a cancelled
 * animation does not call it.
 */
public class ViewAnimations {
    /**
     * Shared with the other helpers in this package, so every animation here takes 200 ms.
     */
    static final long DURATION_MS = 200L;

    /**
     * Holds at most one running height animator per view; weak keys let a view that is dropped be
     * collected along with its entry.
     */
    private static final Map<View, ValueAnimator> heightAnimators = new WeakHashMap<>();

    /**
     * Fades the view in (VISIBLE) or out (GONE, so it gives up its space). A view that already is
     * in that state only gets the callback.
     */
    public static void animateVisibility(View view, boolean visible, AnimationListeners.OnFinish callback) {
        animateAlpha(view, visible, View.GONE, callback);
    }

    /**
     * Fades the view in (VISIBLE) or out (INVISIBLE, so it keeps its space).
     */
    public static void fade(View view, boolean show, AnimationListeners.OnFinish callback) {
        animateAlpha(view, show, View.INVISIBLE, callback);
    }

    /**
     * Slides the view down by this many pixels.
     */
    public static void slideOut(View view, int distance) {
        if (view == null) {
            return;
        }
        view.animate().translationY(distance).setDuration(DURATION_MS);
    }

    /**
     * Changes the view's height to this many pixels, from the height it has now.
     */
    public static void animateHeight(View view, int height) {
        animateHeight(view, height, null);
    }

    /**
     * Stops the view's running fade, slide and height animations where they are.
     */
    public static void cancelAnimation(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        ValueAnimator animator = heightAnimators.remove(view);
        if (animator != null) {
            animator.cancel();
        }
    }

    static void animateHeight(final View view, int height, final AnimationListeners.OnFinish callback) {
        if (view == null) {
            finish(callback);
            return;
        }
        ValueAnimator running = heightAnimators.remove(view);
        if (running != null) {
            running.cancel();
        }
        // Starts from the height the view has now, so a request made halfway through another one
        // continues from there; the target is clamped to 0.
        final ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), Math.max(height, 0));
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Setting the layout params on each frame asks for a new layout at the animated
                // height.
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // The animator also calls onAnimationEnd after a cancel, so this flag keeps a
                // cancelled run from calling back.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes the entry only if it is still this animator, so a later one put in its
                // place stays.
                if (heightAnimators.get(view) == animator) {
                    heightAnimators.remove(view);
                }
                if (!cancelled) {
                    finish(callback);
                }
            }
        });
        heightAnimators.put(view, animator);
        animator.start();
    }

    private static void animateAlpha(final View view, boolean show, final int hiddenVisibility,
                                     final AnimationListeners.OnFinish callback) {
        if (view == null) {
            finish(callback);
            return;
        }
        // Cancelling also drops the pending end action, so an interrupted fade-out never hides the
        // view later.
        view.animate().cancel();
        if (show) {
            if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) {
                finish(callback);
                return;
            }
            // A visible view that is part-way faded out fades back in from its current alpha
            // instead of jumping to 0.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(DURATION_MS).withEndAction(() -> finish(callback));
        } else {
            // An already hidden view just takes the requested hidden state, so INVISIBLE becomes
            // GONE, and calls back at once.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(hiddenVisibility);
                finish(callback);
                return;
            }
            view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
                view.setVisibility(hiddenVisibility);
                // Alpha is put back to 1 so that a later plain setVisibility(VISIBLE) shows the
                // view fully.
                view.setAlpha(1f);
                finish(callback);
            });
        }
    }

    private static void finish(AnimationListeners.OnFinish callback) {
        if (callback != null) {
            callback.onFinished();
        }
    }
}
