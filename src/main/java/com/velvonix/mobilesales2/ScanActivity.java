/*
 * Collects barcodes from several sources and routes each into deliverBarcode: a keyboard-style
 * external scanner, DataWedge broadcasts, a Honeywell decoder driven by trigger keys, the shared
 * BarcodeReader and a camera capture screen. onCreate reads the scanner settings, configures the
 * shared reader and registers the camera receiver for the whole activity lifetime. onResume and
 * onPause set up and tear down the DataWedge receiver, the Honeywell decoder and the reader claim
 * for each visible period. The key handlers read and change the external ScanSession buffer and
 * the Honeywell decoding flag that these lifecycle methods create and clear.
 */
package com.velvonix.mobilesales2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import barcode.BarcodeEvent;
import barcode.BarcodeReader;
import barcode.Invocations;
import barcode.ListenerInvocationHandler;
import barcode.PropertyException;
import barcode.ScannerUnavailableException;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.DecoderService;

import scanner.HoneywellScanner;
import app.invoice.scan.ScanSession;
import app.db.ApiClient;

public class ScanActivity extends DatabaseListActivity implements BarcodeReader.BarcodeListener
{
	/**
	 * Holds the "internalBarcode" setting; only the values "datawedge" and "honeywell" switch on a
	 * receiver or decoder in onResume and onPause.
	 */
	public String internalBarcodeType;
	/**
	 * Key-buffer state for the external keyboard-style scanner, matched against incoming key
	 * events in dispatchKeyEvent.
	 */
	public ScanSession externalScanner;
	/**
	 * Created in onResume only for the "honeywell" setting and set back to null in onPause, so the
	 * key handlers skip decoding whenever it is null.
	 */
	public HoneywellScanner honeywellHelper;
	/**
	 * Shared instance taken from MainActivity; when it is null, every reader step in the lifecycle
	 * methods is skipped.
	 */
	public BarcodeReader barcodeReader;
	private static final int MENU_SCAN = 102;
	/**
	 * Tag of the latest camera request; before any request it is 0, which also matches a result
	 * intent that carries no request_id.
	 */
	public long requestId;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole activity
	 * lifetime, not only while resumed.
	 */
	public final BroadcastReceiver cameraScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// deliverBarcode broadcasts the same action with action "finish", which this check
			// ignores, so only "scan" results go on.
			if (!"scan".equals(intent.getStringExtra("action")))
				return;
			long reqId = intent.getLongExtra("request_id", 0);
			// Drops results from an older request: if a capture started at 1000 is followed by one
			// started at 2000, only an intent with request_id 2000 is delivered.
			if (reqId != requestId)
				return;
			String code = intent.getStringExtra("code");
			String type = intent.getStringExtra("type");
			deliverBarcode(code, type, "camera");
		}
	};
	public final HoneywellScanner.DecodeCallback honeywellListener = new HoneywellScanner.DecodeCallback()
	{
	};
	/**
	 * Registered in onResume and unregistered in onPause, and only for the "datawedge" setting.
	 */
	public final BroadcastReceiver dataWedgeScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String source = intent.getStringExtra("com.symbol.datawedge.source");
			// Only reads whose source is the scanner are delivered; every other source is ignored.
			if (!"scanner".equals(source))
				return;
			String data = intent.getStringExtra("com.symbol.datawedge.data_string");
			String type = intent.getStringExtra("com.symbol.datawedge.label_type");
			deliverBarcode(data, type, "datawedge");
		}
	};

	/**
	 * Because && binds tighter than ||, an event matches when its device descriptor equals the
	 * configured code, or when its device id equals session.position. onCreate sets position to
	 * -1, so only the descriptor test can match. Every event from the matched device, down or up,
	 * is consumed and never reaches the focused view.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		ScanSession session = externalScanner;
		char ch = (char) event.getUnicodeChar();
		boolean handled;
		// only keys coming from the configured external scanner are consumed
		if (event.getDevice() != null && !ApiClient.isEmpty(session.code)
				&& session.code.equals(event.getDevice().getDescriptor())
				|| session.position != -1 && event.getDeviceId() == session.position) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Characters not matched by sanitizePattern are buffered; once the buffer passes
				// 100 characters it is emptied, so a 101st character leaves an empty buffer.
				if (!session.sanitizePattern.matcher("" + ch).find()) {
					session.text = session.text + ch;
					if (session.text.length() > 100)
						session.text = "";
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Enter is only reached when its character matches sanitizePattern; it hands
					// the buffered text, such as "ABC" after three keys, to the listener and
					// clears the buffer for the next scan.
					String code = session.text;
					if (session.listener != null)
						session.listener.onScanFinished(code);
					session.text = "";
				}
			}
			handled = true;
		}
		else
			handled = false;
		return handled || super.dispatchKeyEvent(event);
	}

	/**
	 * Reads both scanner settings from the "Settings" preferences and builds the external session,
	 * whose callback delivers with an empty type and the source "external". It also configures the
	 * shared reader before onResume claims it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		internalBarcodeType = prefs.getString("internalBarcode", "");
		externalScanner = new ScanSession(this, new ScanSession.ScanCallback()
		{
			@Override
			public void onScanFinished(String value)
			{
				deliverBarcode(value, "", "external");
			}
		});
		externalScanner.code = externalScanner.activity.getSharedPreferences("Settings", MODE_PRIVATE)
				.getString("input.externalBarcodeScanner", "");
		// -1 disables device-id matching in dispatchKeyEvent.
		externalScanner.position = -1;
		this.barcodeReader = MainActivity.barcodeReader;
		if (barcodeReader != null) {
			try {
				// A property failure only shows a toast; the symbology properties below are still
				// applied.
				barcodeReader.enableAutoTrigger();
			}
			catch (PropertyException e) {
				Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
			}
			// Enables the listed symbologies with their check-digit options, caps Code 39 length
			// at 15 and turns PDF417 off.
			HashMap<String, Object> properties = new HashMap<>();
			properties.put("DEC_CODE128_ENABLED", Boolean.TRUE);
			properties.put("DEC_GS1_128_ENABLED", Boolean.TRUE);
			properties.put("DEC_QR_ENABLED", Boolean.TRUE);
			properties.put("DEC_CODE39_ENABLED", Boolean.TRUE);
			properties.put("DEC_CODE39_CHECK_DIGIT_MODE", Boolean.TRUE);
			properties.put("DEC_CODE39_MAX_LENGTH", 15);
			properties.put("DEC_DATAMATRIX_ENABLED", Boolean.TRUE);
			properties.put("DEC_UPCA_ENABLE", Boolean.TRUE);
			properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", Boolean.TRUE);
			properties.put("DEC_EAN13_ENABLED", Boolean.TRUE);
			properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", Boolean.TRUE);
			properties.put("DEC_AZTEC_ENABLED", Boolean.TRUE);
			properties.put("DEC_CODABAR_ENABLED", Boolean.TRUE);
			properties.put("DEC_CODABAR_CHECK_DIGIT_MODE", Boolean.TRUE);
			properties.put("DEC_I25_ENABLED", Boolean.TRUE);
			properties.put("DEC_I25_CHECK_DIGIT_MODE", Boolean.TRUE);
			properties.put("DEC_PDF417_ENABLED", Boolean.FALSE);
			properties.put("DEC_WINDOW_MODE", Boolean.TRUE);
			properties.put("NTF_BAD_READ_ENABLED", Boolean.TRUE);
			barcodeReader.setProperties(properties);
		}
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		ApiClient.registerReceiverCompat(this, cameraScanReceiver, filter);
	}

	/**
	 * Pressing a trigger (one of three scan codes arriving as KEYCODE_UNKNOWN) or Enter while the
	 * Honeywell manager is bound cancels a decode already running. onKeyUp starts the next decode,
	 * so decoding begins on release. Any KEYCODE_UNKNOWN press is consumed, even one with another
	 * scan code.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null && scanner.decodeManager != null) {
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				// side trigger keys arrive without a key code, identified by scan code
				if ((event.getScanCode() == 148 || event.getScanCode() == 87 || event.getScanCode() == 88) && scanner.decoding) {
					scanner.cancelDecode();
					scanner.decoding = false;
				}
				ret = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (scanner.decoding) {
					scanner.cancelDecode();
					scanner.decoding = false;
				}
				ret = true;
			}
		}
		return ret || super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing a trigger or Enter sets decoding before calling startDecode with the manager's
	 * timeout, and clears it again if the call throws, so onKeyDown knows whether there is a
	 * decode to cancel. Unlike onKeyDown, the Enter release is not marked handled and also goes on
	 * to the superclass.
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null) {
			DecodeManager manager = scanner.decodeManager;
			if (manager != null) {
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					if (event.getScanCode() == 148 || event.getScanCode() == 87 || event.getScanCode() == 88) {
						scanner.decoding = true;
						try {
							DecoderService service = manager.decoderService;
							if (service != null)
								service.startDecode(manager.decodeTimeout);
						}
						catch (Exception e) {
							scanner.decoding = false;
						}
					}
					ret = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					scanner.decoding = true;
					try {
						DecoderService service = manager.decoderService;
						if (service != null)
							service.startDecode(manager.decodeTimeout);
					}
					catch (Exception e) {
						scanner.decoding = false;
					}
				}
			}
		}
		return ret || super.onKeyUp(keyCode, event);
	}

	/**
	 * Undoes onResume: removes the DataWedge receiver, then the Honeywell service binding and
	 * decode thread, then the reader listener and claim.
	 */
	@Override
	public final void onPause()
	{
		if ("datawedge".equals(internalBarcodeType))
			unregisterReceiver(dataWedgeScanReceiver);
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null) {
			DecodeManager manager = scanner.decodeManager;
			if (manager != null) {
				// Unbinding and clearing the manager stops the key handlers from driving the
				// decoder until onResume builds a new one.
				manager.context.unbindService(manager.serviceConnection);
				scanner.decodeManager = null;
			}
			Thread thread = scanner.decodeThread;
			if (thread != null) {
				try {
					thread.interrupt();
				}
				catch (Exception ignored) {
				}
				scanner.decodeThread = null;
			}
			honeywellHelper = null;
		}
		if (barcodeReader != null) {
			ListenerInvocationHandler registration;
			// The lookup and release happen under the listeners lock; the removeListener command
			// is sent only if this activity was registered.
			synchronized (BarcodeReader.listeners) {
				registration = (ListenerInvocationHandler) ((Map) BarcodeReader.listeners.get(BarcodeReader.BarcodeListener.class)).get(this);
				if (registration != null)
					BarcodeReader.releaseListener(this);
			}
			if (registration != null) {
				ipc.Invocation command = Invocations.create("scanner.removeListener");
				command.binders.put("listener", registration);
				Invocations.checkResult(barcodeReader.send(command));
			}
			// A closed reader throws here, before the release command, and super.onPause is then
			// not reached.
			if (barcodeReader.closed)
				throw new IllegalStateException("BarcodeReader is closed");
			// The reader is released on every pause, and onResume calls claim() and addListener(this) again each
			// time.
			Invocations.checkResult(barcodeReader.send(Invocations.create("scanner.release")));
		}
		super.onPause();
	}

	/**
	 * Rebuilds, on every resume, what onPause released.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if ("datawedge".equals(internalBarcodeType)) {
			IntentFilter filter = new IntentFilter("mobilvendor");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ApiClient.registerReceiverCompat(this, dataWedgeScanReceiver, filter);
		}
		if ("honeywell".equals(internalBarcodeType)) {
			HoneywellScanner scanner = new HoneywellScanner(this, honeywellListener);
			honeywellHelper = scanner;
			HoneywellScanner.DecodeHandler handler = scanner.handler;
			// The decode thread is started before the DecodeManager is created with the scanner's
			// handler; the handler keeps only a weak reference to the manager.
			if (scanner.decodeThread == null) {
				scanner.decodeThread = scanner.new DecodeThread();
				scanner.decodeThread.start();
			}
			if (scanner.decodeManager == null) {
				try {
					DecodeManager manager = scanner.decodeManager = new DecodeManager(this, handler);
					handler.managerRef = new WeakReference<>(manager);
				}
				catch (Exception e) {
					// The manager is non-null here only if construction succeeded and a later step
					// failed, so only then is its service unbound.
					DecodeManager manager = scanner.decodeManager;
					if (manager != null) {
						try {
							manager.context.unbindService(manager.serviceConnection);
						}
						catch (Exception ignored) {
						}
					}
					scanner.decodeManager = null;
				}
			}
		}
		if (barcodeReader != null) {
			try {
				// claim comes before addListener; if the scanner is unavailable, a toast is shown
				// and nothing is retried until the next onResume.
				barcodeReader.claim();
				barcodeReader.addListener(this);
			} catch (ScannerUnavailableException e) {
				Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onScannerFailure()
	{
	}

	@Override
	public final void onBarcodeEvent(final BarcodeEvent barcodeEvent)
	{
		// Delivery runs on the UI thread, with the Honeywell id passed as the barcode type.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				deliverBarcode(barcodeEvent.data, barcodeEvent.honeywellId, "honeywell");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SCAN, Menu.NONE, R.string.scan);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(cameraScanReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// After a camera scan starts, the item still goes on to the superclass.
		if (item.getItemId() == MENU_SCAN)
			startCameraScan();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stamps a new request id from the clock and opens the capture screen with it;
	 * cameraScanReceiver accepts only results carrying this id.
	 */
	public final void startCameraScan()
	{
		requestId = System.currentTimeMillis();
		Intent intent = new Intent(this, com.google.zxing.client.android.CaptureActivity.class)
				.putExtra("request_id", requestId);
		startActivity(intent);
	}

	/**
	 * Sends the app's scan-event broadcast with only the action "finish" as extra;
	 * cameraScanReceiver receives it but ignores it because the action is not "scan".
	 */
	public void deliverBarcode(String barcode, String type, String source)
	{
		sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT")
				.putExtra("action", "finish"));
	}
}
