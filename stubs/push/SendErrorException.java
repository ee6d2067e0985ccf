/*
 * Stand-in for firebase-messaging's SendException (renamed push.SendErrorException in the app's
 * copy of FirebaseMessagingService): an upstream send error with its message.
 */
package push;

public final class SendErrorException extends Exception {
	public SendErrorException(String error) {
		super(error);
	}
}
