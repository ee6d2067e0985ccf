/*
 * Checked-change listener whose callback does nothing, so toggling the button has no side effect.
 */
package app.invoice.scan;

import android.widget.CompoundButton;

public final class NoOpCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
	}
	
}
