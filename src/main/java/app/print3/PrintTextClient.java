/*
 * Prints text through the print sub-service, reviving connections first: it reruns the manager's
 * init if the main service is dead and reconnects the print binder if that binder is dead.
 * Failures are reported through sendResult with error code 0.
 */
package app.print3;

import android.os.DeadObjectException;
import android.os.IBinder;

import printapi.PrintTextListener;

public final class PrintTextClient extends PrintServiceHelper
        implements PrintTextListener {
	@Override
	public final void printText(String s) {
		String mErrMsg;
		if(s == null) {
			mErrMsg = "打印内容为空！ ";
			// Null text is reported as an error and nothing is sent.
			sendResult(0, mErrMsg); return;
		}
		PrintManager printManager = manager;
		if(!printManager.isServiceAlive()) {
			printManager.state = 0;
			printManager.init(printManager.context, printManager.callback);
		}
		if(printManager.isServiceAlive() && printService != null) {
			Exception error;
			try {
				IBinder b = printService.asBinder();
				if(!b.isBinderAlive() || !b.pingBinder()) {
					// connect assigns printService again on success; if it fails, printService
					// stays null and print throws into the generic Exception branch.
					printService = null;
					connect();
				}
				printService.print(s, 0, 0, 0, 0);
				return;
			} catch(DeadObjectException ex) {
				error = ex;
				ex.printStackTrace();
				mErrMsg = "服务异常，请稍后调用！ ";
			} catch(Exception ex) {
				error = ex;
				ex.printStackTrace();
				mErrMsg = "调用函数printText异常！ ";
			}
			// Only reached on failure; the exception message is appended to the chosen prefix.
			sendResult(0, mErrMsg + error.getMessage());
		}
	}
	
	public PrintTextClient(PrintManager manager) {
		super(manager);
	}
}
