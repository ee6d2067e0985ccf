package com.velvonix.mobilesales2;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Managed dialogs as Android runs them: Robolectric's ShadowActivity calls onPrepareDialog before the dialog is
 * created (so its buttons and views don't exist yet) and only the first time; Android creates the dialog, then
 * calls onPrepareDialog before every showing. This shadow hands showDialog/dismissDialog/removeDialog back to
 * the framework's own code.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).showDialog(id, null);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}
}
