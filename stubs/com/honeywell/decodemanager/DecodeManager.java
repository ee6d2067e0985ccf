/*
 * Stand-in for the decode manager of the Honeywell decodemanager SDK (a device vendor's SDK that is
 * not served). It reaches no decoder service: decoderService stays null, as on a device without a
 * Honeywell scanner, so the app's key handlers start no decode.
 */
package com.honeywell.decodemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public class DecodeManager {
	/** what of the message sent to the handler when a barcode is decoded; obj is a DecodeResult. */
	public static final int MESSAGE_DECODE_SUCCESS = 4096;
	/** what of the message sent to the handler when a decode times out or fails. */
	public static final int MESSAGE_DECODE_FAILED = 4097;

	/** The decoder service once connected; null while no scanner service is connected. */
	public DecoderService decoderService;
	public final Context context;
	public final Handler handler;
	/** Decode timeout in milliseconds. */
	public int decodeTimeout = 5000;
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			decoderService = null;
		}
	};

	public DecodeManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
}
