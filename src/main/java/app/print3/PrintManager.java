/*
 * Singleton that connects the app to a system print service. It first looks the binder up directly
 * through reflection and, failing that, binds to whatever service answers a fixed intent action.
 * Once connected, it links a death recipient, wraps the binder, marks the printer ready and prints
 * the callback's pending text through a shared PrintTextClient. Errors are posted to a main-looper
 * handler whose handleMessage shows them and releases everything. A binder death or a
 * launch-finished broadcast triggers a fresh init.
 */
package app.print3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;

import app.print.RemotePrinter;
import app.print.RemotePrinter.LuaInitCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import printapi.InitCallback;

import service.WeiposService;

import printservice.PrintService;

import state.PrinterState;

public final class PrintManager implements Handler.Callback {
	public PrintTextClient printClient;
	public WeiposService weiposService;
	public static PrintManager instance;
	public Context context;
	public InitCallback callback;
	public Handler handler = null;
	public String packageName;
	/**
	 * 0 means idle or reset, 1 means a bindService was requested, and 2 means the service
	 * interface was obtained.
	 */
	public int state = 0;
	/**
	 * True when the direct lookup found no binder and the bindService path was taken. release
	 * unbinds only in that case.
	 */
	public boolean bound = false;
	public IntentFilter filter = null;
	public static final PrintManager getInstance() {
		if(instance == null)
			instance = new PrintManager();
		return instance;
	}
	public final BroadcastReceiver launchReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context c, Intent in) {
			// Retries the connection with the last callback once the launch-finished broadcast
			// arrives.
			if("action.wangpos.LAUNCHFINISHED".equals(in.getAction())) {
				init(c, callback);
			}
		}
    };

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder b) {
			onBinderConnected(b);
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			reset();
		}
    };
	
	public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public final void binderDied() {
			// reset clears the fields and unregisters the receiver before init runs again with the
			// stored context.
			reset();
			init(context, callback);
		}
	};

	public final void init(Context context, InitCallback callback) {
		this.callback = callback;
		if(context == null) {
			// Posted as message 0, which handleMessage turns into an error toast and a release
			// when a callback is set.
			handler.sendMessage(handler.obtainMessage(0, "Context 不能为空，请传入正确的参数！"));
		} else {
			// The application context is kept so the long-lived singleton does not hold an
			// activity.
			this.context = context.getApplicationContext();
			// Already connected: only the new callback is stored, and nothing reconnects.
			if (state == 2) return;
			packageName = this.context.getPackageName();
			IBinder b = null;
			try {
				// Any reflection failure leaves b null, which falls through to the bindService
				// path.
				Class<?> serviceManager = Class.forName("android.os.ServiceManager");
				Method getService = serviceManager.getMethod("getService", String.class);
				b = (IBinder) getService.invoke(null, "WeiposService");
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
			}
			CommonHelpers.logServiceBinder(b);
			bound = b == null;
			if(b != null) {
				onBinderConnected(b);
			} else if (bound) {
				try {
					if (state == 0 || state == 1) {
						Intent intent = new Intent("cn.weipass.action.bizservice");
						List<ResolveInfo> services = this.context.getPackageManager().queryIntentServices(intent, 0);
						// Pins the intent to the first resolved package, because bindService
						// rejects implicit service intents from Android 5.0 on.
						if (services != null && !services.isEmpty())
							intent.setPackage(services.get(0).serviceInfo.packageName);
						// State 1 marks a bind as requested.
						this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
						state = 1;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, ex.getMessage()));
				}
			}
			// filter doubles as a registered flag; reset nulls it so the next init registers the
			// receiver again.
			if (filter == null) {
				filter = new IntentFilter("action.wangpos.LAUNCHFINISHED");
				this.context.registerReceiver(launchReceiver, filter);
			}
    	}
	}
	public final void onBinderConnected(IBinder b) {
		// A null binder makes this throw; the exception is caught, service stays null and state
		// ends at 0.
		try {b.linkToDeath(deathRecipient, 0);} catch (Exception e) {
			e.printStackTrace();
		}
		// Use the local interface if present, otherwise a remote proxy
		WeiposService service;
		if(b == null) {
			service = null;
		} else {
			IInterface localInterface = b.queryLocalInterface("cn.weipass.service.IWeiposService");
			if(localInterface != null && localInterface instanceof WeiposService) {
				service = (WeiposService) localInterface;
			} else {
				service = new WeiposService.Stub.Proxy(b);
			}
		}
		weiposService = service;
		state = weiposService != null ? 2 : 0;
		if(callback != null) {
			// The callback must be a LuaInitCallback; any other InitCallback type throws
			// ClassCastException here.
			LuaInitCallback initCallback = (LuaInitCallback) callback;
			RemotePrinter printer = initCallback.printer;
			Toast.makeText(printer.context, "SUP-APOS006 Init Ok!", Toast.LENGTH_SHORT).show();
			PrinterState.ready = true;
			if(printer.printTextListener == null) {
				PrintManager manager = getInstance();
				// One PrintTextClient is shared through the singleton and created only on the
				// first connection.
				if(manager.printClient == null) {
					manager.printClient = new PrintTextClient(manager);
				}
				printer.printTextListener = manager.printClient;
			}
			// The pending text is printed as soon as the service is ready.
			printer.printTextListener.printText(initCallback.text);
		}
	}

	public PrintManager() {
		// The main looper makes error toasts run on the UI thread.
		handler = new Handler(Looper.getMainLooper(), this);
	}
	public final void release() {
		if(printClient != null) {
			PrintService service = printClient.printService;
			if(service != null) {
				try {
					service.unregister(printClient.manager.packageName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			printClient.printService = null;
		}
		if(weiposService != null) {
			try {
				weiposService.asBinder().unlinkToDeath(deathRecipient, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(bound) {
			try {
				// Unbinding happens once a bind was requested; an exception here still lets reset run.
				if(state == 1 || state == 2) {
					context.unbindService(serviceConnection);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		reset();
		state = 0;
	}
	public final void reset() {
		printClient = null;
		weiposService = null;
		callback = null;
		filter = null;
		state = 0;
		try {
			// Throws if the receiver was never registered or context is null; both cases are
			// caught so reset always completes.
			context.unregisterReceiver(launchReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public final boolean handleMessage(Message msg){
		// Errors are ignored without a callback. release clears the callback, so further error
		// messages are ignored until init sets one again.
		if(callback != null) {
			String errMsg = (String) msg.obj;
			RemotePrinter printer = ((LuaInitCallback) callback).printer;
			Toast.makeText(printer.context, "SUP-APOS006 Init error: " + errMsg, Toast.LENGTH_SHORT).show();
			try {
				PrinterState.ready = false;
				printer.printTextListener = null;
				getInstance().release();
			} catch (Exception e) {}
		}
		return false;
	}
	
	public final boolean isServiceAlive() {
		// The service counts as alive only when its binder exists, reports alive and answers a
		// ping.
		return weiposService != null && weiposService.asBinder() != null && weiposService.asBinder().isBinderAlive() && weiposService.asBinder().pingBinder();
	}
}
