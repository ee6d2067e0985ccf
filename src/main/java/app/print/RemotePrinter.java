package app.print;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.print3.PrintManager;
import app.print3.PrintTextClient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import printapi.InitCallback;

/**
 * Printer of the types that are not a local driver: the report's request (action and parameters,
 * see ReportRequests) is laid out by the company's printer script, the lua_scripts row whose code
 * is the printer type, and the text it returns goes to the terminal's print service through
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
		// With no type chosen (None, as on the placeholder printer) nothing is laid out or sent; the
		// status sequence still runs.
		if (!ApiClient.isEmpty(type)) {
			String text;
			try {
				text = layOut();
			} catch (RuntimeException e) {
				// Nothing is sent; the user and the listener learn of it as of a failed print.
				Toast.makeText(context, String.format(context.getString(R.string.error_fmt), e.getMessage()), Toast.LENGTH_LONG).show();
				handler.obtainMessage(2, e.getMessage()).sendToTarget();
				return;
			}
			PrintManager manager = PrintManager.getInstance();
			// A bound service takes the text at once; otherwise init prints it when the service answers.
			if (manager.state == 2) {
				// A service that came back after dying has no client yet; init would return at once.
				if (manager.printClient == null)
					manager.printClient = new PrintTextClient(manager);
				printTextListener = manager.printClient;
				printTextListener.printText(text);
			} else {
				manager.init(context, new LuaInitCallback(this, text));
			}
		}
		super.start();
	}

	/**
	 * Runs the printer script with the request's parameters as the table params and query(sql, ...),
	 * a select on the local database with the arguments bound in order that returns its rows; the
	 * script returns the ticket text.
	 */
	public String layOut() {
		String script = DatabaseHelper.queryString("select data from lua_scripts where code=?", new String[]{type});
		if (script == null)
			throw new LuaError(context.getString(R.string.not_found, context.getString(R.string.printer), type));
		Globals globals = new Globals();
		globals.load(new BaseLib());
		globals.load(new PackageLib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new MathLib());
		LoadState.install(globals);
		LuaC.install(globals);
		LuaTable request = new LuaTable();
		for (Map.Entry<String, String> param : params.entrySet())
			request.set(param.getKey(), param.getValue());
		globals.set("params", request);
		globals.set("query", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				String[] bound = new String[Math.max(args.narg() - 1, 0)];
				for (int i = 0; i < bound.length; i++)
					bound[i] = args.arg(i + 2).tojstring();
				LuaTable rows = new LuaTable();
				Cursor cursor = ApiClient.database.rawQuery(args.checkjstring(1), bound);
				while (cursor.moveToNext()) {
					LuaTable row = new LuaTable();
					for (int c = 0; c < cursor.getColumnCount(); c++) {
						int columnType = cursor.getType(c);
						if (columnType == Cursor.FIELD_TYPE_INTEGER || columnType == Cursor.FIELD_TYPE_FLOAT)
							row.set(cursor.getColumnName(c), LuaValue.valueOf(cursor.getDouble(c)));
						else if (columnType != Cursor.FIELD_TYPE_NULL)
							row.set(cursor.getColumnName(c), cursor.getString(c));
					}
					rows.set(rows.length() + 1, row);
				}
				cursor.close();
				return rows;
			}
		});
		return globals.load(script, type).call().tojstring();
	}
}
