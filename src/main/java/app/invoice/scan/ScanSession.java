/*
 * Holds the state of one scan session: the host activity, the callback for the finished value, a
 * position starting at -1, a text starting empty and a code.
 */
package app.invoice.scan;

import android.app.Activity;

import java.util.regex.Pattern;

public final class ScanSession 
{
	/**
	 * Matches any single character outside ASCII letters and digits.
	 */
	public final Pattern sanitizePattern = Pattern.compile("[^a-zA-Z0-9]");
	public final Activity activity;
	public final ScanCallback listener; 
	public int position = -1;
	public String text = "";
	public String code;
	
	public ScanSession(Activity activity, ScanCallback listener)  
	{
		this.activity = activity;
		this.listener = listener;
	}
	
	public interface ScanCallback
	{
		void onScanFinished(String value);
	}
	
}
