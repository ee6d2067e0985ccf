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

import barcode.h_2;
import barcode.i_2;
import barcode.k_2;
import barcode.m_2;

import scanner.HoneywellScanner;
import app.invoice.scan.ScanSession;
import app.db.ApiClient;

/**
 * Collects barcodes from several sources: camera scans via broadcast, DataWedge broadcasts, an
 * external keyboard-style scanner via key events, a Honeywell helper, and the shared
 * barcodeReader. Each source passes its result to deliverBarcode with a source label.
 */
public class ScanActivity extends DatabaseListActivity implements h_2.b_2
{
	public String internalBarcodeType;
	public ScanSession externalScanner;
	public HoneywellScanner honeywellHelper;
	public h_2 barcodeReader;
	private static final int MENU_SCAN = 102;
	public long requestId;
	public final BroadcastReceiver cameraScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// SCAN_EVENT is also sent by deliverBarcode with action "finish", so this check keeps
			// those broadcasts from being treated as scans.
			if (!"scan".equals(intent.getStringExtra("action")))
				return;
			long reqId = intent.getLongExtra("request_id", 0);
			// Only the result of the latest camera scan started by startCameraScan is accepted.
			// Results for older or foreign request ids are dropped.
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
	public final BroadcastReceiver dataWedgeScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String source = intent.getStringExtra("com.symbol.datawedge.source");
			// DataWedge broadcasts from any source other than the scanner are ignored.
			if (!"scanner".equals(source))
				return;
			String data = intent.getStringExtra("com.symbol.datawedge.data_string");
			String type = intent.getStringExtra("com.symbol.datawedge.label_type");
			deliverBarcode(data, type, "datawedge");
		}
	};

	/**
	 * Keys from the matching scanner device are always consumed, including key-ups and unhandled
	 * control characters, so they never reach the focused view. Matching uses the saved descriptor
	 * or deviceId, and onCreate sets deviceId to -1.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		ScanSession session = externalScanner;
		char ch = (char) event.getUnicodeChar();
		boolean handled;
		// only keys coming from the configured external scanner are consumed
		if (event.getDevice() != null && !ApiClient.isEmpty(session.deviceDescriptor)
				&& session.deviceDescriptor.equals(event.getDevice().getDescriptor())
				|| session.deviceId != -1 && event.getDeviceId() == session.deviceId) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Printable characters build up the code, Enter ends it, and any other control
				// character is dropped.
				if (!session.controlCharPattern.matcher("" + ch).find()) {
					session.buffer = session.buffer + ch;
					// A missing Enter cannot grow the buffer without limit. The 101st character
					// clears the whole buffer, so that partial code is lost.
					if (session.buffer.length() > 100)
						session.buffer = "";
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					String code = session.buffer;
					if (session.callback != null)
						session.callback.onScanFinished(code);
					session.buffer = "";
				}
			}
			handled = true;
		}
		else
			handled = false;
		return handled || super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The scanner type is read once per creation. A changed setting applies only when the
		// activity is recreated, and the empty default enables no internal scanner.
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
		externalScanner.deviceDescriptor = externalScanner.context.getSharedPreferences("Settings", MODE_PRIVATE)
				.getString("input.externalBarcodeScanner", "");
		externalScanner.deviceId = -1;
		this.barcodeReader = MainActivity.barcodeReader;
		if (barcodeReader != null) {
			try {
				// If this throws, a toast is shown, but the properties below are still applied.
				barcodeReader.g();
			}
			catch (m_2 e) {
				Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
			}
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
			barcodeReader.f(properties);
		}
		// Registered for the activity's whole lifetime rather than per resume. The camera activity
		// pauses this one while scanning, and its result must still be received.
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		ApiClient.registerReceiverCompat(this, cameraScanReceiver, filter);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null && scanner.decodeManager != null) {
			// A trigger press cancels a running decode. The matching release in onKeyUp starts a
			// new one.
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				// side trigger keys arrive without a key code, identified by scan code
				if ((event.getScanCode() == 148 || event.getScanCode() == 87 || event.getScanCode() == 88) && scanner.decoding) {
					scanner.cancelDecode();
					scanner.decoding = false;
				}
				// Every key with no key code is consumed while a decode manager exists, not only
				// the trigger scan codes.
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

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null) {
			u1.a_2 manager = scanner.decodeManager;
			if (manager != null) {
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					if (event.getScanCode() == 148 || event.getScanCode() == 87 || event.getScanCode() == 88) {
						scanner.decoding = true;
						try {
							t1.c_2 service = manager.a;
							if (service != null)
								service.k(manager.h);
						}
						catch (Exception e) {
							e.getMessage();
						}
					}
					ret = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					scanner.decoding = true;
					try {
						t1.c_2 service = manager.a;
						if (service != null)
							service.k(manager.h);
					}
					catch (Exception e) {
						e.getMessage();
					}
				}
			}
		}
		return ret || super.onKeyUp(keyCode, event);
	}

	@Override
	public final void onPause()
	{
		// internalBarcodeType does not change after onCreate, so this unregister always pairs with
		// the register in onResume.
		if ("datawedge".equals(internalBarcodeType))
			unregisterReceiver(dataWedgeScanReceiver);
		HoneywellScanner scanner = honeywellHelper;
		if (scanner != null) {
			u1.a_2 manager = scanner.decodeManager;
			if (manager != null) {
				manager.b.unbindService(manager.i);
				// References are cleared so onResume builds a fresh helper and manager. The key
				// handlers do nothing while they are null.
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
			r1.a_2 registration;
			synchronized (h_2.c) {
				registration = (r1.a_2) ((Map) h_2.c.get(h_2.b_2.class)).get(this);
				if (registration != null)
					h_2.c(this);
			}
			if (registration != null) {
				r1.b_2 command = i_2.a("scanner.removeListener");
				command.b.put("listener", registration);
				i_2.d(barcodeReader.d(command));
			}
			if (barcodeReader.b)
				throw new IllegalStateException("BarcodeReader is closed");
			// The reader is released on every pause, and onResume calls b() and a(this) again each
			// time.
			i_2.d(barcodeReader.d(i_2.a("scanner.release")));
		}
		super.onPause();
	}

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
			if (scanner.decodeThread == null) {
				scanner.decodeThread = scanner.new DecodeThread();
				scanner.decodeThread.start();
			}
			if (scanner.decodeManager == null) {
				try {
					u1.a_2 manager = scanner.decodeManager = new u1.a_2(this, handler);
					// The handler holds only a weak reference, so it does not keep the manager
					// alive once onPause drops it.
					handler.managerRef = new WeakReference<>(manager);
				}
				catch (Exception e) {
					e.getMessage();
					u1.a_2 manager = scanner.decodeManager;
					if (manager != null) {
						try {
							manager.b.unbindService(manager.i);
						}
						catch (Exception ignored) {
						}
					}
					// If construction fails, decodeManager stays null and the key handlers ignore
					// trigger keys.
					scanner.decodeManager = null;
				}
			}
		}
		if (barcodeReader != null) {
			try {
				barcodeReader.b();
				barcodeReader.a(this);
			} catch (k_2 e) {
				Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void a()
	{
	}

	@Override
	public final void c(final s1.f_2 barcodeEvent)
	{
		// Hands delivery to the UI thread, where the broadcast-based sources also deliver.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				deliverBarcode(barcodeEvent.a, barcodeEvent.b, "honeywell");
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
		if (item.getItemId() == MENU_SCAN)
			startCameraScan();
		return super.onOptionsItemSelected(item);
	}

	public final void startCameraScan()
	{
		// Each camera scan gets a new id, which makes results from earlier scans stale.
		requestId = System.currentTimeMillis();
		Intent intent = new Intent(this, com.google.zxing.client.android.CaptureActivity.class)
				.putExtra("request_id", requestId);
		startActivity(intent);
	}

	public void deliverBarcode(String barcode, String type, String source)
	{
		sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT")
				.putExtra("action", "finish"));
	}
}
