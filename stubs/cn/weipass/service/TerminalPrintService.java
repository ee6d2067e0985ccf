/*
 * Stand-in for the POS terminal's print service (the WeiPOS/WangPOS business service bound through the
 * action "cn.weipass.action.bizservice", which lives in another app on the terminal). It answers the
 * app's WeiposService/PrintService binder calls and appends every text it is asked to print, followed
 * by a form feed line, to files/printer-output.txt in the app's files folder, where a run can read it.
 * A run makes it the terminal's system service before printing, e.g. under Robolectric:
 * ShadowServiceManager.addBinderService("WeiposService", IWeiposService.class, new TerminalPrintService(app)).
 */
package cn.weipass.service;

import android.content.Context;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import printservice.PrintService;
import service.WeiposService;

public final class TerminalPrintService extends WeiposService.Stub implements IWeiposService {
	public static final String OUTPUT = "printer-output.txt";

	public final File output;
	public final HashSet<String> clients = new HashSet<>();
	public final PrintService.Stub printService = new PrintService.Stub() {
		@Override
		public void register(String packageName) {
			clients.add(packageName);
		}

		@Override
		public void unregister(String packageName) {
			clients.remove(packageName);
		}

		@Override
		public void print(String text, int font, int align, int mode, int feed) {
			synchronized (output) {
				try (FileOutputStream out = new FileOutputStream(output, true)) {
					out.write((text + "\n\f\n").getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	};

	public TerminalPrintService(Context context) {
		this.output = outputFile(context);
	}

	public static File outputFile(Context context) {
		return new File(context.getFilesDir(), OUTPUT);
	}

	@Override
	public IBinder getBinder() {
		return printService;
	}
}
