/*
 * Stand-in for Firebase's analytics connector (renamed analytics.AnalyticsBridge in the app's copy
 * of FirebaseMessagingService). No analytics service is registered here (see app.AppContainer).
 */
package analytics;

public interface AnalyticsBridge {
	void startSession();

	void endSession();
}
