/*
 * Builds a report form for a road event at the position set by the caller. bindViews adds one
 * radio button per event type name and checks the first. Report sends the checked type's text, the
 * position and the trimmed comment to RoadEventsManager, then closes at once. The listener is
 * called on the main thread only after the report completes. setPosition and setListener must be
 * called before Report is tapped.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import common.BaseDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import roadevents.RoadEventsManager;
import roadeventtypes.RoadEventTypesManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import storage.DataStore;

/**
 * Reports a road event at a map position: the user picks one of the company's event types and
 * may add a comment. The listener hears once the event is kept.
 */
public class RoadEventCreationDialog extends BaseDialogFragment {
    private Listener listener;
    /**
     * Passed to the report as it is; null if setPosition was never called.
     */
    private MapGeoPosition position;
    private RadioGroup typesGroup;
    private EditText commentInput;

    public interface Listener {
        /**
         * The reported event is kept and is among RoadEventsManager's events.
         */
        void onSecondaryAction();
        /**
         * Asks the host to close. This dialog never asks it: the host answers by finishing.
         */
        void onCloseRequested();
    }

    /**
     * One radio button per event type, the first one checked.
     */
    private void bindViews(View view) {
        typesGroup = view.findViewById(R.id.road_event_types);
        for (String typeName : RoadEventTypesManager.getInstance().getEventTypes()) {
            RadioButton button = new RadioButton(getContext());
            // A generated id lets the RadioGroup track and check the button by id.
            button.setId(View.generateViewId());
            button.setText(typeName);
            typesGroup.addView(button);
            // Only the first button is checked. With no event types nothing is checked, and Report
            // then sends nothing.
            if (typesGroup.getCheckedRadioButtonId() == View.NO_ID) {
                typesGroup.check(button.getId());
            }
        }
        commentInput = view.findViewById(R.id.road_event_comment);
        view.findViewById(R.id.road_event_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.road_event_report).setOnClickListener(this::onReportClicked);
    }

    /**
     * The dialog closes at once; the report goes on in the background and a failed one is only
     * logged.
     */
    private void onReportClicked(View view) {
        // With nothing checked the id is View.NO_ID, findViewById returns null, and the report is
        // skipped.
        RadioButton checked = typesGroup.findViewById(typesGroup.getCheckedRadioButtonId());
        if (checked != null) {
            // Captured now, so the callback reaches the listener even after the dialog has closed.
            Listener reportListener = listener;
            RoadEventsManager.getInstance()
                    .reportRoadEvent(checked.getText().toString(), position, commentInput.getText().toString().trim())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        if (reportListener != null) {
                            reportListener.onSecondaryAction();
                        }
                    }, DataStore.getInstance()::logError);
        }
        // Closes whether or not a report was sent.
        dismiss();
    }

    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_event_creation, viewGroup, true);
        if (getDialog() != null) {
            // No title; requested before the content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }
}
