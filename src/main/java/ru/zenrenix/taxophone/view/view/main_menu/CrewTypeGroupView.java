/*
 * Shows crew types as equal-width tabs above an additional panel. setCrewTypes rebuilds all tabs
 * and fixes which one is selected. A tap on another tab only reports it, and the highlight waits
 * for the next setCrewTypes. A tap on the selected tab toggles the panel and then reports the
 * toggle. The panel's own visibility is the only record of whether it is open.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A group of crew types as tabs, the selected one highlighted, over an additional group that opens under
 * them when the selected tab is tapped again.
 */
public class CrewTypeGroupView extends LinearLayout {
    /**
     * What the menu hears from the group.
     */
    interface OnGroupEventListener {
        void onCrewTypeTapped(CrewType crewType);

        void onAdditionalGroupToggled(CrewTypeGroupView group);
    }

    private final LinearLayout tabs;
    private final View additionalGroup;
    private final TextView additionalTitle;
    private final List<CrewType> crewTypes = new ArrayList<>();
    private OnGroupEventListener listener;
    private CrewType selected;

    public CrewTypeGroupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_crew_type_group, this);
        tabs = findViewById(R.id.crew_group_tabs);
        additionalGroup = findViewById(R.id.crew_group_additional);
        additionalTitle = findViewById(R.id.crew_group_additional_title);
    }

    /**
     * The part that opens under the tabs.
     */
    public View getAdditionalGroup() {
        return additionalGroup;
    }

    void setListener(OnGroupEventListener listener) {
        this.listener = listener;
    }

    /**
     * Shows these crew types as tabs, the given one selected.
     */
    void setCrewTypes(List<CrewType> types, CrewType selectedType) {
        crewTypes.clear();
        // A null list leaves the group empty. The elements are copied into this group's own list,
        // so later changes to the caller's list do not reach the tabs.
        if (types != null) crewTypes.addAll(types);
        selected = selectedType;
        // Every call drops the old tabs and their click handlers before new ones are built.
        tabs.removeAllViews();
        for (CrewType type : crewTypes) {
            TextView tab = new TextView(getContext());
            tab.setText(type.getName());
            tab.setPadding(24, 16, 24, 16);
            boolean isSelected = isSame(type, selected);
            tab.setSelected(isSelected);
            tab.setBackgroundColor(ContextCompat.getColor(getContext(),
                    isSelected ? R.color.crew_tab_selected_background : R.color.crew_tab_background));
            tab.setTextColor(ContextCompat.getColor(getContext(),
                    isSelected ? R.color.crew_tab_selected_text : R.color.crew_tab_text));
            tab.setOnClickListener(v -> onTabTapped(type));
            // A width of 0 with weight 1 gives each tab an equal share of the row; three tabs take
            // a third each.
            tabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // With no selection the panel closes; with a selection it keeps whatever visibility it
        // had.
        if (selected == null) additionalGroup.setVisibility(GONE);
    }

    List<CrewType> getCrewTypes() {
        // Returns the live list, so callers can look up a type's position with indexOf.
        return crewTypes;
    }

    boolean isAdditionalGroupOpened() {
        return additionalGroup.getVisibility() == VISIBLE;
    }

    void closeAdditionalGroup() {
        additionalGroup.setVisibility(GONE);
    }

    private void onTabTapped(CrewType type) {
        // The decision rests on crew type ids, not on the tab's selected flag.
        if (isSame(type, selected)) {
            boolean open = !isAdditionalGroupOpened();
            additionalTitle.setText(getContext().getString(R.string.crew_group_additional_format, type.getName()));
            additionalGroup.setVisibility(open ? VISIBLE : GONE);
            // The listener is told after the visibility change, so it already reads the new open
            // state.
            if (listener != null) listener.onAdditionalGroupToggled(this);
        } else {
            additionalGroup.setVisibility(GONE);
            if (listener != null) listener.onCrewTypeTapped(type);
        }
    }

    private static boolean isSame(CrewType a, CrewType b) {
        // A type with a null id never matches. Its tab is never highlighted, and a tap on it is
        // always reported as a new choice.
        return a != null && b != null && a.getCrewTypeId() != null && a.getCrewTypeId().equals(b.getCrewTypeId());
    }
}
