package scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.DecoderService;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.lang.ref.WeakReference;

/**
 * Drives the decode manager of the "honeywell" internal scanner: trigger keys start and cancel
 * decodes, and decoded barcodes go to the callback.
 */
public final class HoneywellScanner
{
	public interface DecodeCallback
	{
		default void onDecoded(String barcode)
		{
		}
	}

	/**
	 * Receives the decode manager's messages on the main thread.
	 */
	public final class DecodeHandler extends Handler
	{
		public WeakReference<DecodeManager> managerRef;

		public DecodeHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case DecodeManager.MESSAGE_DECODE_SUCCESS:
					decoding = false;
					if (callback != null)
						callback.onDecoded(((DecodeResult) msg.obj).barcodeData);
					break;
				case DecodeManager.MESSAGE_DECODE_FAILED:
					decoding = false;
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs the delayed decode restarts; interrupting it ends its looper.
	 */
	public final class DecodeThread extends Thread
	{
		public Handler loopHandler;

		@Override
		public void run()
		{
			Looper.prepare();
			synchronized (this) {
				if (isInterrupted())
					return;
				loopHandler = new Handler(Looper.myLooper());
			}
			Looper.loop();
		}

		@Override
		public void interrupt()
		{
			synchronized (this) {
				super.interrupt();
				if (loopHandler != null)
					loopHandler.getLooper().quit();
			}
		}
	}

	/**
	 * A step of the decode cycle; owner is the scanner it belongs to.
	 */
	public final class DecodeTask
	{
		public final HoneywellScanner owner = HoneywellScanner.this;
	}

	/**
	 * Opens the decode manager and starts, stops and schedules decodes through it.
	 */
	public final class Reader
	{
		public void open() throws RemoteException
		{
			if (decodeManager == null) {
				decodeManager = new DecodeManager(context, handler);
				handler.managerRef = new WeakReference<DecodeManager>(decodeManager);
			}
		}

		public void start() throws RemoteException
		{
			DecodeManager manager = decodeManager;
			DecoderService service = manager != null ? manager.decoderService : null;
			if (service != null) {
				decoding = true;
				service.startDecode(manager.decodeTimeout);
			}
		}

		public void stop() throws RemoteException
		{
			DecodeManager manager = decodeManager;
			DecoderService service = manager != null ? manager.decoderService : null;
			if (service != null)
				service.cancelDecode();
			decoding = false;
		}

		public void postDelayed(Runnable runnable, long delayMillis) throws RemoteException
		{
			Handler target = handler;
			if (decodeThread instanceof DecodeThread && ((DecodeThread) decodeThread).loopHandler != null)
				target = ((DecodeThread) decodeThread).loopHandler;
			target.postDelayed(runnable, delayMillis);
		}
	}

	public final Context context;
	public final DecodeCallback callback;
	public final DecodeHandler handler = new DecodeHandler();
	public final Reader reader = new Reader();
	public DecodeManager decodeManager;
	public Thread decodeThread;
	public boolean decoding;
	/** The running step and the next scheduled one. */
	public DecodeTask state = new DecodeTask();
	public DecodeTask task = new DecodeTask();
	/** Starts the next decode. */
	public final Runnable target = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				reader.start();
			}
			catch (RemoteException e) {
				decoding = false;
			}
		}
	};

	public HoneywellScanner(Context context, DecodeCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	public void cancelDecode()
	{
		try {
			reader.stop();
		}
		catch (RemoteException e) {
		}
	}
}
