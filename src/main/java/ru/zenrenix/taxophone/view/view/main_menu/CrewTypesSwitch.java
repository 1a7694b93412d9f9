/*
 * Three tabs that choose a transport kind. A tap only reports the tapped kind; the switch never
 * changes its own selection. The owner stores the new kind with setSelection and then calls
 * refresh to move the highlight. Hiding a tab does not touch the selection, and the starting
 * selection is usual cars.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * Tabs over the menu choosing which transport the crew types are from: usual cars, buses or special
 * transport. Each tab shows only when asked for; a tapped tab reaches the listener, and the selection the
 * switch was given is the highlighted tab after {@link #refresh()}.
 */
public class CrewTypesSwitch extends LinearLayout {
    /**
     * Which transport is chosen.
     */
    public enum Selection { AUTO, BUS, SPECIAL }

    /**
     * Told the selection the user tapped.
     */
    public interface Listener {
        void onCrewTypesSelectionChanged(Selection selection);
    }

    private final TextView auto;
    private final TextView bus;
    private final TextView special;
    private Listener listener;
    /**
     * The starting value, which the constructor's refresh paints.
     */
    private Selection selection = Selection.AUTO;

    public CrewTypesSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_crew_types_switch, this);
        auto = findViewById(R.id.crew_types_switch_auto);
        bus = findViewById(R.id.crew_types_switch_bus);
        special = findViewById(R.id.crew_types_switch_special);
        auto.setOnClickListener(v -> onTabTapped(Selection.AUTO));
        bus.setOnClickListener(v -> onTabTapped(Selection.BUS));
        special.setOnClickListener(v -> onTabTapped(Selection.SPECIAL));
        // Paints the default selection, so one tab is highlighted before anything is set.
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelection(Selection selection) {
        // The value is only stored; the tabs keep their old look until refresh.
        this.selection = selection;
    }

    /**
     * Back to usual cars.
     */
    public void resetSelection() {
        selection = Selection.AUTO;
        // Unlike setSelection, this repaints at once, and the listener hears nothing.
        refresh();
    }

    public void setShowUsual(boolean show) {
        // The selection may stay on a tab that is hidden here.
        auto.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowBus(boolean show) {
        bus.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowSpec(boolean show) {
        special.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Highlights the selected tab.
     */
    public void refresh() {
        paint(auto, selection == Selection.AUTO);
        paint(bus, selection == Selection.BUS);
        paint(special, selection == Selection.SPECIAL);
    }

    private void onTabTapped(Selection tapped) {
        // Taps on the already-selected tab, or taps made with no listener, are dropped.
        if (listener != null && tapped != selection) {
            listener.onCrewTypesSelectionChanged(tapped);
        }
    }

    private void paint(TextView tab, boolean selected) {
        // Uses the same colour resources as the tabs in the crew type group, so both rows look
        // alike.
        tab.setSelected(selected);
        tab.setBackgroundColor(ContextCompat.getColor(getContext(),
                selected ? R.color.crew_tab_selected_background : R.color.crew_tab_background));
        tab.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.crew_tab_selected_text : R.color.crew_tab_text));
    }
}
