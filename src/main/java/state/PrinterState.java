package state;

public final class PrinterState {
	// True once the terminal's print service is bound, false after an init error.
	public static boolean ready;
}
