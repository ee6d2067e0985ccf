/*
 * Stand-in for Firebase's FirebaseApp (renamed app.AppContainer in the app's copy of
 * FirebaseMessagingService): the process-wide instance and its components by type. No Firebase
 * project is set up here, so no component (such as analytics.AnalyticsBridge) is registered.
 */
package app;

import java.util.HashMap;
import java.util.Map;

public final class AppContainer {
	private static AppContainer instance;

	public final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

	public static synchronized AppContainer getInstance() {
		if (instance == null)
			instance = new AppContainer();
		return instance;
	}

	public void ensureInitialized() {
	}
}
