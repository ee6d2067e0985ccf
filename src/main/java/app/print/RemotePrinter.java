package app.print;

import android.content.Context;

import org.json.JSONObject;

import app.print3.PrintManager;
import app.print3.PrintTextClient;

import java.io.IOException;
import java.util.LinkedHashMap;

import printapi.InitCallback;

/**
 * Printer of the types that are not a local driver: the report is not laid out here, its request
 * (action and parameters, see ReportRequests) goes to the terminal's print service through
 * PrintManager. The status sequence still comes from the configured device, as for any printer.
 */
public final class RemotePrinter extends BasePrinter {
	public final String type;
	public final LinkedHashMap<String, String> params = new LinkedHashMap<>();
	public PrintTextClient printTextListener;

	public static final class LuaInitCallback implements InitCallback {
		public final RemotePrinter printer;
		public final String text;

		public LuaInitCallback(RemotePrinter printer, String text) {
			this.printer = printer;
			this.text = text;
		}
	}

	public RemotePrinter(Context context, String prefix, String type) throws IOException {
		super(context, prefix);
		this.type = type;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	@Override
	public synchronized void start() {
		String text = new JSONObject(params).toString();
		PrintManager manager = PrintManager.getInstance();
		// A bound service takes the text at once; otherwise init prints it when the service answers.
		if (manager.state == 2 && manager.printClient != null) {
			printTextListener = manager.printClient;
			printTextListener.printText(text);
		} else {
			manager.init(context, new LuaInitCallback(this, text));
		}
		super.start();
	}
}
