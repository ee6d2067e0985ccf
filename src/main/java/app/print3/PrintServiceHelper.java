/*
 * Base for clients of the print sub-service. The constructor first makes sure the manager's main
 * service is alive, rerunning init when it is not, and then connects. connect fetches the print
 * binder from the main service, wraps it as PrintService and registers the app's package name.
 * Failures post message 0 to the manager's handler, which reports them and releases. sendResult
 * posts to this helper's own handler, which exists only after a successful connect.
 */
package app.print3;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import service.WeiposService;

import printservice.PrintService;
import printservice.PrintServiceBinder;

public abstract class PrintServiceHelper implements Handler.Callback {
	public final PrintManager manager;
	public Handler handler = null;
	public PrintService printService;

	public PrintServiceHelper(PrintManager manager) {
		new BinderStub();
		this.manager = manager;
		if(!manager.isServiceAlive()) {
			// Resetting state stops init from returning early at state 2, so it retries both the
			// lookup and the bind.
			manager.state = 0;
			manager.init(manager.context, manager.callback);
		}
		if(manager.isServiceAlive()) connect();
	}

	public final class BinderStub extends PrintServiceBinder {}
	public final void connect() {
		PrintManager printManager = manager;
		WeiposService mService = printManager.weiposService;
		Handler handler = printManager.handler;
		try {
			IBinder b = mService.getBinder();
			if(b != null) {
				// Use the local interface if present, otherwise a remote proxy
				IInterface localInterface = b.queryLocalInterface("cn.weipass.service.print.IPrintService");
				PrintService service;
				if(localInterface != null && localInterface instanceof PrintService) {
					service = (PrintService) localInterface;
				} else {
					service = new PrintService.Stub.Proxy(b);
				}
				printService = service;
				printService.register(manager.packageName);
				this.handler = null;
				// The result handler is created only once registration succeeded; until then
				// sendResult drops messages.
				this.handler = new Handler(Looper.getMainLooper(), this);
			} else {
				handler.sendMessage(handler.obtainMessage(0, "不支持此能力！"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
		}
	}
	
	public final void sendResult(int errCode, String errMsg) {
		if(handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = errCode;
			msg.obj =errMsg;
			handler.sendMessage(msg);
		}
	}
	@Override
	public final boolean handleMessage(Message msg) {
		return false;
	}
}
