/*
 * Wraps an AccessibilityNodeProvider, keeping it in a public final field typed as plain Object.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityNodeProvider;

public final class AccessibilityProviderHolder {

	public final Object provider;

	public AccessibilityProviderHolder(AccessibilityNodeProvider provider) {
		this.provider = provider;
	}
}
