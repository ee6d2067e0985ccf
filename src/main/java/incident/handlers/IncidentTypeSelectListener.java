/*
 * Keeps the activity's title label in step with the incident type spinner, showing the selected
 * IdItem's tag and clearing the label when nothing is selected.
 */
package incident.handlers;

import android.view.View;
import android.widget.AdapterView;

import app.invoice.IdItem;

import com.velvonix.mobilesales2.insurehero.IncidentActivity;

public final class IncidentTypeSelectListener implements AdapterView.OnItemSelectedListener {
	public final IncidentActivity activity;
	
	public IncidentTypeSelectListener(final IncidentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Reads the spinner's selected item instead of the position argument; the cast throws if
		// that item is not an IdItem.
		activity.titleLabel.setText(((IdItem) activity.typeSpinner.getSelectedItem()).tag);
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		activity.titleLabel.setText("");	
	}
}
