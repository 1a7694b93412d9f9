/*
 * Shows a tapped road event in dialog_order_cost. The title is the type name from
 * RoadEventTypesManager, or the plain road event title when there is no event or the type is
 * unknown. The message is the event's comment. The negative button is hidden, and the positive one
 * only closes. setRoadEvent must be called before the view is built.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import common.BaseDialogFragment;

import roadeventtypes.RoadEventTypesManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

/**
 * Shows a road event tapped on the map: its type as the title and its comment. It reuses
 * dialog_order_cost with only the close button.
 */
public class RoadEventDialog extends BaseDialogFragment {
    /**
     * Null until setRoadEvent; the dialog is then titled as a plain road event.
     */
    private RoadEvent roadEvent;

    /**
     * A type the server no longer lists gets the plain title too.
     */
    private void bindViews(View view) {
        // Without an event there is no lookup, and typeName stays null.
        String typeName = roadEvent != null ? RoadEventTypesManager.getInstance().getTypeName(roadEvent.getTypeId()) : null;
        TextView titleView = view.findViewById(R.id.order_aborted_title);
        if (typeName != null) {
            titleView.setText(typeName);
        } else {
            titleView.setText(R.string.road_event_dialog_title);
        }
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(roadEvent != null ? roadEvent.getComment() : null);
        // The negative button is hidden, so the positive one is the only button and acts as close.
        view.findViewById(R.id.order_negative_btn).setVisibility(View.GONE);
        TextView closeButton = view.findViewById(R.id.order_positive_btn);
        closeButton.setText(R.string.road_event_close);
        closeButton.setOnClickListener(v -> dismiss());
    }

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        if (getDialog() != null) {
            // No title; requested before the content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }
}
