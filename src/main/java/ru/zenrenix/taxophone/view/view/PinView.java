/*
 * Draws the pin over the map. Its inflated content moves up and down as one unit, while the head
 * and the label reflect the current point and the order held by NewsRouter. State is kept in
 * flags: refresh rebuilds the head and the label parts from them, and updateAddress, which refresh
 * ends with, also decides whether the label shows. Lift, lower, drop and jump change only the
 * content's translation, measured in liftHeight, while show and hide fade the whole view.
 * stopAnimation puts everything back where the lifted flag says it belongs. The hint above the pin
 * carries its own tap callback, which is cleared whenever the hint is hidden.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import news.NewsRouter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The pin over the map centre. Its head shows the point it places (0 the departure, 1 the arrival, 2 a stop
 * on the way, 4 a plain pin with no point); above it a label shows that point's address (a spinner while it
 * is geocoded), and, when asked, the cost and the departure time; above that an address hint can show.
 * While the map moves the pin is lifted, and it is lowered when the map rests.
 */
public class PinView extends FrameLayout {
    /**
     * Base time for lift, lower and the fades; the drop takes twice as long, and jump and bounce
     * take half for each leg.
     */
    private static final long DURATION_MS = 200L;

    private final View content;
    private final TextView hint;
    private final View label;
    private final View progress;
    private final TextView address;
    private final ImageView pencil;
    private final TextView cost;
    private final TextView time;
    private final TextView head;
    private final float liftHeight;
    /**
     * Starts at 0, the departure point, until setPoint changes it.
     */
    private int point;
    private boolean lifted;
    private boolean hidden;
    /**
     * Cached by updateAddress; it stays as it was until refresh or updateAddress runs after the
     * order changes.
     */
    private boolean created;
    private boolean active = true;
    private boolean editable = true;
    private boolean expanded = true;
    private boolean geocodeInProgress;
    private boolean locked;
    private boolean needToShowTimeInPin;
    private boolean showPencil;
    private boolean showingCost;
    /**
     * Set by hideAddressLabel and cleared by a geocode start, a finished lower, showIdle or reset;
     * while it is set, updateAddress keeps the label gone.
     */
    private boolean labelHidden;
    private Runnable hintCallback;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_pin, this);
        // The layout's first child is what rises and falls; the PinView itself stays in place and
        // only fades.
        content = getChildAt(0);
        hint = findViewById(R.id.pin_hint);
        label = findViewById(R.id.pin_label);
        progress = findViewById(R.id.pin_progress);
        address = findViewById(R.id.pin_address);
        pencil = findViewById(R.id.pin_pencil);
        cost = findViewById(R.id.pin_cost);
        time = findViewById(R.id.pin_time);
        head = findViewById(R.id.pin_head);
        // 16 dp in pixels. Example: at density 2.0 the pin rises 32 px when lifted, and the drop
        // starts 96 px above its resting place.
        liftHeight = 16 * context.getResources().getDisplayMetrics().density;
        hint.setOnClickListener(v -> runHintCallback());
        // Applies the departure look, since point starts at 0.
        refresh();
    }

    /**
     * The point the pin places: 0 departure, 1 arrival, 2 a stop, 4 a plain pin.
     */
    public void setPoint(int point) {
        // Only stored; the look changes on the next refresh.
        this.point = point;
    }

    /**
     * Shows the state the pin was given: head colour and letter, label contents.
     */
    public void refresh() {
        int colour;
        int letter;
        // Any value other than 0, 1 or 2 gets the plain colour and an empty head.
        switch (point) {
            case 0:
                colour = R.color.pin_departure;
                letter = R.string.pin_point_departure;
                break;
            case 1:
                colour = R.color.pin_arrival;
                letter = R.string.pin_point_arrival;
                break;
            case 2:
                colour = R.color.pin_stop;
                letter = R.string.pin_point_stop;
                break;
            default:
                colour = R.color.pin_plain;
                letter = 0;
                break;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // An inactive pin keeps its letter but swaps the point's colour for the inactive one.
        circle.setColor(ContextCompat.getColor(getContext(), active ? colour : R.color.pin_inactive));
        head.setBackground(circle);
        head.setText(letter == 0 ? "" : getContext().getString(letter));

        progress.setVisibility(geocodeInProgress ? VISIBLE : GONE);
        address.setVisibility(geocodeInProgress ? GONE : VISIBLE);
        // The pencil needs both editable and showPencil, and is hidden during geocoding.
        pencil.setVisibility(editable && showPencil && !geocodeInProgress ? VISIBLE : GONE);

        OrderPreliminaryInfo info = NewsRouter.getInstance().getPreliminaryInfo();
        // Cost shows only when the pin is expanded, cost was asked for and preliminary info
        // exists; otherwise it is hidden instead of keeping old text.
        boolean costShown = expanded && showingCost && info != null;
        if (costShown) cost.setText(getContext().getString(R.string.cost_format, info.getCost()));
        cost.setVisibility(costShown ? VISIBLE : GONE);

        // Only the departure point (0) shows the time, as now or as a prior time depending on the
        // order.
        boolean timeShown = expanded && needToShowTimeInPin && point == 0;
        if (timeShown) {
            UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
            time.setText(order.isDepartureTimeNow() ? R.string.pin_time_now : R.string.pin_time_prior);
        }
        time.setVisibility(timeShown ? VISIBLE : GONE);
        updateAddress();
    }

    /**
     * Shows the address of the pin's point, or asks to move the map when there is none.
     */
    public void updateAddress() {
        AddressBeforeCreating pointAddress = pointAddress();
        // Created means an address with coordinates; an address without coordinates still shows
        // its text.
        created = pointAddress != null && pointAddress.withCoordinates();
        String text = pointAddress != null ? pointAddress.getAddress() : null;
        // Null or empty address text shows the empty placeholder.
        address.setText(text == null || text.isEmpty() ? getContext().getString(R.string.pin_address_empty) : text);
        // The label is hidden while labelHidden is set, while the pin is lifted, or for the plain
        // pin (4).
        label.setVisibility(labelHidden || lifted || point == 4 ? GONE : VISIBLE);
    }

    /**
     * Whether the pin's point has been placed (it has an address with coordinates).
     */
    public boolean getCreated() {
        return created;
    }

    public void hideAddressLabel() {
        labelHidden = true;
        // Hidden directly, so it stays gone until a geocode starts, a lower finishes, or showIdle
        // or reset runs.
        label.setVisibility(GONE);
    }

    public void setGeocodeInProgress(boolean inProgress) {
        geocodeInProgress = inProgress;
        // Starting a geocode clears labelHidden so the next updateAddress can show the label; this
        // call does not show the label itself, and it leaves the pencil as it was last refreshed.
        if (inProgress) labelHidden = false;
        progress.setVisibility(inProgress ? VISIBLE : GONE);
        address.setVisibility(inProgress ? GONE : VISIBLE);
    }

    public void resetProgress() {
        setGeocodeInProgress(false);
    }

    /**
     * The resting pin: lowered, no spinner, its label showing.
     */
    public void showIdle() {
        // A cancelled animation does not run its end action, so stopping first keeps a lower that
        // is still running from overriding this state afterwards.
        stopAnimation();
        lifted = false;
        geocodeInProgress = false;
        labelHidden = false;
        refresh();
    }

    /**
     * Back to the departure point, lowered, with nothing extra shown.
     */
    public void reset() {
        stopAnimation();
        // Returns to point 0, but keeps the active, editable, expanded, locked and time flags as
        // they were.
        point = 0;
        lifted = false;
        geocodeInProgress = false;
        showingCost = false;
        showPencil = false;
        labelHidden = false;
        dismissHint();
        refresh();
    }

    /**
     * Grey while inactive.
     */
    public void setActive(boolean active) {
        this.active = active;
        refresh();
    }

    /**
     * Only an editable pin shows the pencil.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        refresh();
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        refresh();
    }

    /**
     * A collapsed pin shows only the address in its label.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refresh();
    }

    /**
     * A locked pin takes no clicks.
     */
    public void setLocked(boolean locked) {
        // No refresh, since locking changes nothing visible.
        this.locked = locked;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        // Only stored; it shows from the next refresh.
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    public void setShowingCost(boolean showingCost) {
        this.showingCost = showingCost;
        refresh();
    }

    @Override
    public boolean performClick() {
        // Short-circuits, so a locked pin neither calls its click listener nor reports the click
        // as handled.
        return !locked && super.performClick();
    }

    public boolean isLifted() {
        return lifted;
    }

    /**
     * Puts the pin up or down at once.
     */
    public void setLifted(boolean lifted) {
        this.lifted = lifted;
        // Cancels any running move so it does not carry on toward the old position; the label is
        // left as it is.
        content.animate().cancel();
        content.setTranslationY(lifted ? -liftHeight : 0f);
    }

    public void lift() {
        lift(true);
    }

    /**
     * Raises the pin, hiding its label while the map moves.
     */
    public void lift(boolean animated) {
        lifted = true;
        // Hidden at once, before the rise, and it stays gone through any refresh while lifted.
        label.setVisibility(GONE);
        content.animate().cancel();
        if (animated) {
            content.animate().translationY(-liftHeight).setDuration(DURATION_MS).start();
        } else {
            content.setTranslationY(-liftHeight);
        }
    }

    /**
     * Lowers the pin; the callback runs once it is down.
     */
    public void lower(Runnable onLowered) {
        // Cleared at the start, so isLifted is already false while the pin is still coming down.
        lifted = false;
        content.animate().cancel();
        // The end action is skipped if the animation is cancelled, so a lift during the descent
        // also skips the label and onLowered.
        content.animate().translationY(0f).setDuration(DURATION_MS).withEndAction(() -> {
            labelHidden = false;
            updateAddress();
            if (onLowered != null) onLowered.run();
        }).start();
    }

    /**
     * The pin falls into place from above (or is put there at once); the callback runs when it lands.
     */
    public void playDropAnimation(boolean animated, Runnable onDropped) {
        lifted = false;
        content.animate().cancel();
        if (!animated) {
            content.setTranslationY(0f);
            if (onDropped != null) onDropped.run();
            return;
        }
        // Starts three lift heights up. Example: with liftHeight at 32 px, it falls 96 px over 400
        // ms.
        content.setTranslationY(-3 * liftHeight);
        content.animate().translationY(0f).setDuration(DURATION_MS * 2).withEndAction(() -> {
            if (onDropped != null) onDropped.run();
        }).start();
    }

    /**
     * A short hop up and back down.
     */
    public void jump() {
        content.animate().cancel();
        // Each leg takes 100 ms. The return goes to the height the lifted flag gives, so a lifted
        // pin goes back up to its raised spot, the height it started from.
        content.animate().translationY(-liftHeight).setDuration(DURATION_MS / 2)
                .withEndAction(() -> content.animate().translationY(lifted ? -liftHeight : 0f)
                        .setDuration(DURATION_MS / 2).start()).start();
    }

    /**
     * The head swells and shrinks back, to draw the eye.
     */
    public void bounce() {
        head.animate().cancel();
        // Grows the head to 130% over 100 ms, then back to 100% over another 100 ms.
        head.animate().scaleX(1.3f).scaleY(1.3f).setDuration(DURATION_MS / 2)
                .withEndAction(() -> head.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS / 2).start())
                .start();
    }

    /**
     * Ends any running animation, leaving the pin where its lifted state puts it.
     */
    public void stopAnimation() {
        content.animate().cancel();
        head.animate().cancel();
        // Also cancels a running fade, leaving alpha wherever it stopped; the translation is then
        // snapped to the lifted position.
        animate().cancel();
        content.setTranslationY(lifted ? -liftHeight : 0f);
        head.setScaleX(1f);
        head.setScaleY(1f);
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Fades the pin in; the callback runs once it is shown.
     */
    public void show(Runnable onShown) {
        hidden = false;
        // Made visible before the fade starts so the fade can be seen.
        setVisibility(VISIBLE);
        animate().cancel();
        animate().alpha(1f).setDuration(DURATION_MS).withEndAction(() -> {
            if (onShown != null) onShown.run();
        }).start();
    }

    /**
     * Hides the pin (fading when animated); the callback runs once it is gone.
     */
    public void hide(boolean animated, Runnable onHidden) {
        // Set at once, so isHidden already answers true during the fade.
        hidden = true;
        animate().cancel();
        if (!animated) {
            setAlpha(0f);
            setVisibility(GONE);
            if (onHidden != null) onHidden.run();
            return;
        }
        // Visibility becomes GONE only when the fade completes; a show in between cancels it, so
        // the pin stays visible.
        animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            setVisibility(GONE);
            if (onHidden != null) onHidden.run();
        }).start();
    }

    /**
     * Shows the router's pin hint above the pin; the callback runs when the hint is tapped.
     */
    public void showAddressHint(Runnable onHintTapped) {
        String text = NewsRouter.getInstance().getPinHint();
        // Without hint text nothing changes, and any earlier callback stays in place.
        if (text == null) return;
        hintCallback = onHintTapped;
        hint.setText(text);
        // Reset because an earlier animated hide leaves alpha at 0.
        hint.setAlpha(1f);
        hint.setVisibility(VISIBLE);
    }

    /**
     * Hides the hint (fading when animated); the callback runs once it is gone.
     */
    public void hideAddressHint(boolean animated, Runnable onHidden) {
        // Cleared first, so a tap during the fade dismisses the hint instead of running the old
        // callback.
        hintCallback = null;
        hint.animate().cancel();
        if (!animated) {
            hint.setVisibility(GONE);
            if (onHidden != null) onHidden.run();
            return;
        }
        hint.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            hint.setVisibility(GONE);
            if (onHidden != null) onHidden.run();
        }).start();
    }

    public void dismissHint() {
        hideAddressHint(false, null);
    }

    private void runHintCallback() {
        // A tap with no callback just hides the hint.
        Runnable callback = hintCallback;
        if (callback != null) callback.run();
        else dismissHint();
    }

    private AddressBeforeCreating pointAddress() {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        // The plain pin (4) also follows the departure address.
        if (point == 0 || point == 4) return order.getDepartureAddress();
        int count = order.getDestinationAddressesCount();
        // Any other point with no destinations has no address, and updateAddress then shows the
        // empty placeholder.
        if (count == 0) return null;
        int index = NewsRouter.getInstance().getSelectedDestinationIndex();
        // An out-of-range selected index, such as -1, falls back to the last destination. Example:
        // count 3 and index 5 give index 2.
        return order.getDestinationAddressAtIndex(index >= 0 && index < count ? index : count - 1);
    }
}
