/*
 * Draws a two-state switch and keeps its state. A click toggles through setChecked, which is the
 * only place the state changes, so taps and calls from code both redraw and reach the listener.
 * Setting the value it already has is ignored and tells no one. Each drawing pass reads the
 * checked and enabled state again, so a change to either only needs an invalidate.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * An on/off switch: a rounded track with a round thumb, on the right and coloured while on. A click on an
 * enabled, clickable switch turns it over; every change of the checked state reaches the listener.
 */
public class TaxophoneSwitchView extends View {
    /**
     * Told the new checked state.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnCheckedChangeListener listener;
    private boolean checked;

    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // A click reuses setChecked, so it redraws and notifies exactly as a call from code does.
        setOnClickListener(v -> setChecked(!checked));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        // Without this guard, restoring the current state would call the listener again for a
        // change that never happened.
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
        if (listener != null) listener.onCheckedChanged(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both colours depend on isEnabled, so the switch must redraw when it changes.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 44 by 24 dp unless the parent fixes the size; at density 2 that is 88 by 48
        // pixels, and resolveSize shrinks it to fit an AT_MOST limit.
        setMeasuredDimension(resolveSize((int) (44 * density), widthMeasureSpec),
                resolveSize((int) (24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        // The track takes the middle half of the height, while the thumb fills the full height.
        // For a height of 48 the track runs from y 12 to 36 with corner radius 12.
        track.set(0, height / 4f, getWidth(), height * 3f / 4f);
        paint.setColor(color(!isEnabled() ? R.color.switch_disabled
                : checked ? R.color.switch_track_on : R.color.switch_track_off));
        canvas.drawRoundRect(track, height / 4f, height / 4f, paint);
        paint.setColor(color(!isEnabled() ? R.color.switch_track_off
                : checked ? R.color.switch_thumb_on : R.color.switch_thumb_off));
        // The thumb's centre sits one radius in from the left edge when off and from the right
        // edge when on, so it touches the ends of the view.
        canvas.drawCircle(checked ? getWidth() - radius : radius, radius, radius, paint);
    }

    private int color(int id) {
        return ContextCompat.getColor(getContext(), id);
    }
}
