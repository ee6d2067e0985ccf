/*
 * Bridges scanner decode events to the UI: a DecodeMessageHandler turns success, failure and pause
 * messages into a callback, a sound or a stop request, and a DecodeLooperThread provides a
 * background handler on which scheduleResume queues a delayed restart. The outer object shares the
 * reader and the looper-thread handler with its inner classes. scheduleResume needs the looper
 * thread to have run first, so that handler is set.
 */
package app.invoice.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.honeywell.decodemanager.barcode.DecodeResult;
import com.velvonix.mobilesales2.R;

import app.util.SoundPlayer;
import scanner.HoneywellScanner;

import java.lang.ref.WeakReference;

public final class BarcodeReader 
{

	public DecodeLooperThread looperThread = null;
	public final DecodeMessageHandler messageHandler;
	public boolean enabled = true;
	public HoneywellScanner reader;
	public Handler handler;
	
	public BarcodeReader(Activity hostActivity, DecodeCallback decodeListener)
	{
		messageHandler = new DecodeMessageHandler(hostActivity, decodeListener);
	}
	

	public final class DecodeLooperThread extends Thread 
	{
		
		@Override
		public void run() 
		{
			Looper.prepare();
			// The Handler must be created after Looper.prepare on this thread so that posted work
			// runs here; it is stored in the outer class's handler field for scheduleResume.
			handler = new Handler();
			// Blocks and processes posted runnables until the looper is quit.
			Looper.loop();
		}
	
	}
	
	public static final class DecodeMessageHandler extends Handler 
	{
	    
		private static final int MSG_DECODE_SUCCESS = 4096;
		private static final int MSG_DECODE_FAILED = 4097;
		private static final int MSG_DECODE_PAUSE = 4098;
		
		public final WeakReference<Activity> activityRef;
		public final DecodeCallback callback;
		public WeakReference<HoneywellScanner> readerRef;
		
		public DecodeMessageHandler(Activity activity, DecodeCallback callback) 
		{
	        this.activityRef = new WeakReference<Activity>(activity);
	        this.callback = callback;
		}

		@Override
	    public void handleMessage(Message msg) 
		{
			switch (msg.what) 
	        {
	        	case MSG_DECODE_SUCCESS:
	        	{
	        		// Success messages carry the decode result in obj; the barcode goes to the
	        		// callback with an empty label and the source tag honeywell.
	        		DecodeResult obj = (DecodeResult)msg.obj;
	            	String barcode = obj.barcodeData;
	                if(callback != null) callback.onDecodeSuccess(barcode, "", "honeywell");
	                break;
	        	}
	        	case MSG_DECODE_FAILED:
                {
	        		// The activity is held weakly, so the not-found sound plays only while the
	        		// activity is still reachable.
	        		if(activityRef.get() != null) SoundPlayer.play(activityRef.get(), R.raw.not_found, 5000);
                    break;
                }
				case MSG_DECODE_PAUSE:
					try 
                	{
						// Each link of the chain is checked, so a cleared reference or an unset
						// owner skips the stop; a RemoteException from stop is ignored.
						if(readerRef != null && readerRef.get() != null && readerRef.get().state != null && readerRef.get().state.owner.reader != null) 
						{
							readerRef.get().state.owner.reader.stop();
						}
					}
					catch (RemoteException e) 
					{
						
					}
                	break;
				default: super.handleMessage(msg);
	        }
	    }
	}
	
	public void scheduleResume()
	{
		if(reader == null)
		{
			return;
		}
		// Any exception from posting is swallowed, including the one thrown when the looper thread
		// has not yet set handler.
		try 
		{
			handler.post(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					// The reader is read again when the runnable runs on the looper thread,
					// because it may have been cleared after posting.
					final HoneywellScanner current = reader;
					if(current == null)
					{
						return;
					}
					try 
                	{
                		synchronized (current) 
                		{
							if(current.task != null && current.task.owner.reader != null) 
							{
								current.task.owner.reader.postDelayed(current.task.owner.target, 3000);
							}
						}
                		
                	} 
                	catch (RemoteException e) 
                	{
					}
				}
			});
			
		} 
		catch (Exception e) 
		{
		}
	
	}
	
	public interface DecodeCallback
	{
		void onDecodeSuccess(String barcode, String label, String source);
	}
	
}
