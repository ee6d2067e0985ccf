/*
 * Callback interface that is handed a text to print.
 */
package printapi;

public interface PrintTextListener {
	void printText(String text);
}
