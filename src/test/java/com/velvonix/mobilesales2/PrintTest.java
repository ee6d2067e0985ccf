package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.db.ApiClient;
import app.print.BasePrinter;
import cn.weipass.service.IWeiposService;
import cn.weipass.service.TerminalPrintService;

import com.velvonix.mobilesales2.merch.InventoryEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company prints directly (config app.direct_printing),
 * the printer is a USB printer chosen in the settings (printer.address "usb:<product>:<vendor>", no type), so the
 * app's ReportPrinter (or the screen's own layout) writes the report from the local database and BasePrinter with
 * SerialDriver bulk-writes it to the device. The device is Robolectric's UsbManager/UsbDeviceConnection; UsbPrinter
 * copies what reaches it to files/printer-output.txt in the app's files folder, which the tests read.
 */
public class PrintTest extends RouteTestBase {

	UsbPrinter usbPrinter;

	@Before
	public void attachUsbPrinter() {
		serverAdd("config", "{code:'app.direct_printing',value_i:1}");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Settings", 0).edit().putString("printer.name", "USB 3:1208")
				.putString("printer.address", "usb:3:1208").putString("printer.type", "").commit();
		usbPrinter = new UsbPrinter(app);
		usbPrinter.start();
	}

	@After
	public void detachUsbPrinter() {
		usbPrinter.interrupt();
	}

	/** The USB printer is chosen in the settings and prints their test page. */
	@Test
	public void printerChosenInTheSettingsPrintsTheTestPage() {
		MainActivity main = loginAndSync("V01", "1234");
		SharedPreferences settings = main.getSharedPreferences("Settings", 0);
		settings.edit().clear().commit();
		menu(main, 103);
		AppPreferenceActivity preferences = next(main, AppPreferenceActivity.class);
		preferences.findPreference("printer.name").performClick(preferences.getPreferenceScreen());
		settle(200);
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "USB Product 3, Vendor 1208");
		assertEquals("usb:3:1208", settings.getString("printer.address", ""));
		preferences.findPreference("printer.test").performClick(preferences.getPreferenceScreen());
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("User: V01 Carlos Andrade"));
		assertTrue(paper, paper.contains("1234567890123456789012345678901234567890"));
		assertTrue(paper, paper.contains("Lorem ipsum dolor sit amet"));
	}

	/** A synced invoice opened from the history and printed from its screen, laid out from the database. */
	@Test
	public void invoiceOpenedFromHistoryIsPrinted() {
		loginAndSync("V01", "1234");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 1)).setup().get();
		chooseFilter(history, "period", R.string.all);
		assertEquals(1, rows(history, 1));
		contextMenu(history.listView, 0, R.string.info);
		InvoiceInfoActivity info = next(history, InvoiceInfoActivity.class);
		menu(info, 102);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("Documento: 001-101-000000100"));
		assertTrue(paper, paper.contains("Nombre: Supermercado El Ahorro"));
		assertTrue(paper, paper.matches("(?s).*    1 Detergente Blanquito 1 kg +29\\.48 +29\\.48.*"));
		assertTrue(paper, paper.matches("(?s).*    2 Gaseosa Colita 1 L +10\\.26 +20\\.52.*"));
		assertTrue(paper, paper.matches("(?s).*15% IVA +7\\.50.*Total a Pagar +57\\.50.*"));
	}

	/** Without direct printing: the terminal prints the ticket the company's script lays out; a type with no script prints nothing. */
	@Test
	public void terminalPrintsTheTicketTheCompanysScriptLaysOut() {
		server.store.rows("config").removeIf(r -> "app.direct_printing".equals(r.get("code").getAsString()));
		MainActivity main = loginAndSync("V01", "1234");
		ShadowServiceManager.addBinderService("WeiposService", IWeiposService.class, new TerminalPrintService(main));
		menu(main, 103);
		AppPreferenceActivity preferences = next(main, AppPreferenceActivity.class);
		preferences.findPreference("printer.name").performClick(preferences.getPreferenceScreen());
		settle(200);
		pick((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.virtual));
		preferences.findPreference("printer.type").performClick(preferences.getPreferenceScreen());
		settle(200);
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Ticket 58 mm");
		assertEquals("TICKET58", main.getSharedPreferences("Settings", 0).getString("printer.type", ""));
		preferences.findPreference("printer.test").performClick(preferences.getPreferenceScreen());
		// the terminal stand-in writes to the file the USB printer's copy goes to (no USB printer is chosen here)
		assertTrue("nothing reached the terminal", waitFor(() -> usbPrinter.output().contains("PAGINA DE PRUEBA"), 5000));

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 1)).setup().get();
		chooseFilter(history, "period", R.string.all);
		contextMenu(history.listView, 0, R.string.print);
		assertTrue("no invoice ticket", waitFor(() -> usbPrinter.output().contains("Total "), 5000));
		String ticket = usbPrinter.output();
		assertTrue(ticket, ticket.contains("001-101-000000100"));
		assertTrue(ticket, ticket.contains("Supermercado El Ahorro"));
		assertTrue(ticket, ticket.contains("Detergente Blanquito 1 kg") && ticket.contains("Gaseosa Colita 1 L"));
		assertTrue(ticket, ticket.matches("(?s).*Total +57\\.50.*"));

		main.getSharedPreferences("Settings", 0).edit().putString("printer.type", "TICKET80").commit();
		contextMenu(history.listView, 0, R.string.print);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("TICKET80"));
		assertEquals(ticket, usbPrinter.output());
	}

	/** An invoice made on the device is printed from the history, reprinted after "not printed", then confirmed. */
	@Test
	public void deviceInvoiceIsReprintedThenConfirmedPrinted() {
		loginAndSync("V01", "1234");
		// a second sale like the seeded one, confirmed today on the device and not printed yet
		ApiClient.database.execSQL("insert into invoices (_id,type,status,code,customer_code,customer_address_code,org_storage_code,payment_method_code,"
				+ "price_list_code,user_code,create_date,confirm_date,print_date,subtotal,subtotal_taxable,subtotal_nontaxable,taxes,discount_p,discount,"
				+ "other_charges,total,tax0_apply,tax0_base,tax0_value) select -1,type,status,'001-101-000000102',customer_code,customer_address_code,"
				+ "org_storage_code,payment_method_code,price_list_code,user_code,?,?,0,subtotal,subtotal_taxable,subtotal_nontaxable,taxes,discount_p,"
				+ "discount,other_charges,total,tax0_apply,tax0_base,tax0_value from invoices where code='001-101-000000100'",
				new Object[] { System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000 });
		ApiClient.database.execSQL("insert into invoice_details (invoice_id,article_code,unit_code,quantity,factor,price,subtotal,taxes,total,discount_p,"
				+ "tax0_apply,tax0_base,tax0_value) select -1,article_code,unit_code,quantity,factor,price,subtotal,taxes,total,discount_p,tax0_apply,"
				+ "tax0_base,tax0_value from invoice_details where invoice_id=1");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 1)).setup().get();
		assertEquals(1, rows(history, 1));
		contextMenu(history.listView, 0, R.string.print);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("Documento: 001-101-000000102"));
		assertTrue(paper, paper.matches("(?s).*Total a Pagar +57\\.50.*"));

		awaitQuestion(history, R.string.is_document_printed_confirm);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue("not printed again", usbPrinter.awaitPrinted(2).indexOf("Documento: 001-101-000000102", paper.length()) > 0);
		assertEquals(0, count("select count(*) from invoices where _id=-1 and print_date>0"));
		awaitQuestion(history, R.string.is_document_printed_confirm);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count("select count(*) from invoices where _id=-1 and print_date>0"));
	}

	/** The "print only" of the daily closing prints the informative treasury report of the day. */
	@Test
	public void dayEndReportIsPrinted() {
		RouteActivity route = startDay(2);
		menu(route, 206);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("INFORMATIVO DE TESORERIA"));
		assertTrue(paper, paper.contains("AGENTE: V01 Carlos Andrade"));
		// what V01's customers owe
		String owed = ApiClient.currencyFormat.format(app.db.DatabaseHelper.queryDouble("select sum(balance) from balance_debit where user_code='V01' and balance>0.005", null));
		assertTrue(owed + "\n" + paper, paper.matches("(?s).*CARTERA VENCIDA AL DIA.*TOTAL +USD +" + java.util.regex.Pattern.quote(owed) + " .*"));
		assertTrue(route.getSharedPreferences("Settings", 0).getInt("route.started", 0) != 0);
	}

	/** A cash payment prints its receipt as soon as it is saved; the print is counted, and with one print allowed the history refuses a reprint. */
	@Test
	public void paymentReceiptIsPrintedOnSaveAndReprintsAreLimited() {
		serverAdd("config", "{code:'mobilvendor.payment.max_print_times',value_i:1}");
		loginAndSync("V01", "1234");
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class,
				new Intent().putExtra("customer_code", "C002").putExtra("customer_name", "C002")).setup().get();
		assertTrue(waitFor(() -> balance.listAdapter.getCount() > 0, 15000));
		((CheckBox) balance.listAdapter.getView(0, null, balance.listView).findViewById(R.id.checkBox)).setChecked(true);
		click(balance.payButton);
		PaymentEditActivity pay = next(balance, PaymentEditActivity.class);
		click(pay.submitButton);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(pay.transactionCode);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("RECIBO DE COBRO"));
		assertTrue(paper, paper.contains("Documento: " + doc(pay.transactionCode)));
		assertTrue(paper, paper.contains("Nombre: Supermercado El Ahorro"));
		assertTrue(paper, paper.matches("(?s).*1 +001-101-000000100 +EF +\\S+ +57\\.50 .*Total cobro: USD 57\\.50.*"));
		awaitQuestion(pay, R.string.is_document_printed_confirm);
		assertEquals(1, count("select print_times from balance_debit where code=?", pay.transactionCode));

		HistoryActivity payments = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 4)).setup().get();
		int id = count("select _id from balance_debit where code=?", pay.transactionCode);
		int position = -1;
		for (int i = 0; i < rows(payments, 1); i++)
			if (payments.listAdapter.getItemId(i) == id)
				position = i;
		contextMenu(payments.listView, position, R.string.print);
		assertEquals(payments.getString(R.string.printing_is_allowed_only_times_fmt, "1"), latestMessage());
		settle(1000);
		assertEquals(1, usbPrinter.finished);
	}

	/** With no printer chosen, or the chosen one unplugged, printing says so and nothing is sent. */
	@Test
	public void missingOrUnpluggedPrinterIsReported() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 9);
		StatsActivity stats = next(main, StatsActivity.class);
		SharedPreferences settings = stats.getSharedPreferences("Settings", 0);
		settings.edit().putString("printer.address", "").commit();
		menu(stats, 101);
		assertEquals(stats.getString(R.string.printer_not_set), latestMessage());

		settings.edit().putString("printer.address", "usb:3:1208").commit();
		shadowOf((UsbManager) stats.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbPrinter.device);
		menu(stats, 101);
		assertEquals(stats.getString(R.string.printer_not_found), latestMessage());
		settle(500);
		assertEquals(0, usbPrinter.finished);
	}

	/** The truck's self-check inventory prints the difference between its stock and the count. */
	@Test
	public void selfCheckInventoryPrintsTheDifference() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 2);
		ArticlesActivity articles = next(main, ArticlesActivity.class);
		menu(articles, 104);
		InventoryEditActivity inventory = next(articles, InventoryEditActivity.class);
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Camion V01");
		assertTrue(waitFor(() -> inventory.listAdapter != null && inventory.listAdapter.getCursor() != null && inventory.listAdapter.getCount() > 0, 15000));
		android.database.Cursor c = inventory.listAdapter.getCursor();
		int position = -1;
		for (int i = 0; i < inventory.listAdapter.getCount() && position < 0; i++)
			if (c.moveToPosition(i) && "A001".equals(c.getString(c.getColumnIndexOrThrow("code"))))
				position = i;
		assertTrue("A001 not listed", position >= 0);
		inventory.listView.performItemClick(null, position, inventory.listAdapter.getItemId(position));
		settle(200);
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEdit)).setText("7");
		click(quantity.getButton(AlertDialog.BUTTON_POSITIVE));
		menu(inventory, 303);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("SALDO DE PRODUCTOS"));
		assertTrue(paper, paper.contains("Bodega: B-V01"));
		// truck stock 120, counted 7
		assertTrue(paper, paper.matches("(?s).*A001 +Agua Cristal 500 ml +120 +7 +-113 .*"));
		awaitQuestion(inventory, R.string.is_document_printed_confirm);
	}

	/** The sales statistics print the listed sales by article with their total. */
	@Test
	public void salesStatisticsArePrinted() {
		// the seeded invoice, as sold today
		server.store.find("invoices", "code", "001-101-000000100").addProperty("create_date", System.currentTimeMillis() / 1000);
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 9);
		StatsActivity stats = next(main, StatsActivity.class);
		assertTrue(waitFor(() -> stats.listAdapter.getCount() == 2, 10000));
		menu(stats, 101);
		String paper = usbPrinter.awaitPrinted(1);
		assertTrue(paper, paper.contains("V01 Carlos Andrade"));
		assertTrue(paper, paper.matches("(?s).*A005 Detergente Blanquito 1 kg +1 +33\\.90 +33\\.90 .*"));
		assertTrue(paper, paper.matches("(?s).*A002 Gaseosa Colita 1 L +2 +11\\.80 +23\\.60 .*"));
		assertTrue(paper, paper.matches("(?s).*Total +3 +57\\.50 .*"));
	}

	static String doc(String paymentCode) {
		android.database.Cursor c = ApiClient.database.rawQuery("select doc from balance_debit where code=?", new String[] { paymentCode });
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** The message of the dialog showing last. */
	static String latestMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("no message showing", dialog != null && dialog.isShowing());
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for the question dialog with the given message. */
	static void awaitQuestion(android.app.Activity activity, int message) {
		assertTrue("no question " + activity.getString(message), waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& activity.getString(message).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000));
	}

	/** Opens a list screen's filter button and picks the option with the given label. */
	static void chooseFilter(DatabaseListActivity activity, String tag, int label) {
		click(activity.getWindow().getDecorView().findViewWithTag(tag));
		pick((AlertDialog) ShadowDialog.getLatestDialog(), activity.getString(label));
	}

	/** Clicks the item of a list dialog whose text is the given one. */
	static void pick(AlertDialog dialog, String wanted) {
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (wanted.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				settle(200);
				return;
			}
		}
		throw new AssertionError("no item " + wanted);
	}

	/** Long-presses a list row and clicks the context menu item with the given title. */
	static void contextMenu(ListView list, int position, int title) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row not laid out", row);
		assertTrue("no context menu", list.showContextMenuForChild(row));
		settle(100);
		pick((AlertDialog) ShadowDialog.getLatestDialog(), list.getContext().getString(title));
	}

	/**
	 * A USB receipt printer (product 3, vendor 1208) on Robolectric's UsbManager. The app's SerialDriver bulk-writes
	 * to the connection BasePrinter opens; this thread reads those bytes from the connection's pipe while the printer
	 * thread runs and appends them to files/printer-output.txt.
	 */
	static final class UsbPrinter extends Thread {
		final File file;
		final LinkedHashMap<BasePrinter, UsbDeviceConnection> connections = new LinkedHashMap<>();
		final UsbDevice device;
		volatile int finished;

		UsbPrinter(Context context) {
			file = new File(context.getFilesDir(), "printer-output.txt");
			file.delete();
			UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
			UsbInterface port = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
			port.setEndpoints(new Parcelable[] { out });
			UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
			configuration.setInterfaces(new Parcelable[] { port });
			device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 3, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
					"Printer maker", "Receipt printer", "1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
					.build(new IUsbSerialReader.Stub() {
						@Override
						public String getSerial(String packageName) {
							return "0001";
						}
					});
			shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
			setDaemon(true);
		}

		/** Takes each printer thread's USB connection as soon as it is opened and copies what is written to it. */
		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				while (!isInterrupted()) {
					Thread[] threads = new Thread[Thread.activeCount() + 8];
					int n = Thread.enumerate(threads);
					for (int i = 0; i < n; i++)
						if (threads[i] instanceof BasePrinter && ((BasePrinter) threads[i]).usbConnection != null)
							connections.putIfAbsent((BasePrinter) threads[i], ((BasePrinter) threads[i]).usbConnection);
					for (Iterator<Map.Entry<BasePrinter, UsbDeviceConnection>> it = connections.entrySet().iterator(); it.hasNext();) {
						Map.Entry<BasePrinter, UsbDeviceConnection> printer = it.next();
						// the pipe exists once the app's SerialDriver has claimed the interface
						PipedInputStream in = ReflectionHelpers.getField(Shadow.extract(printer.getValue()), "outgoingDataPipedInputStream");
						boolean ended = !printer.getKey().isAlive();
						int available = in == null ? 0 : in.available();
						if (available > 0) {
							try (FileOutputStream out = new FileOutputStream(file, true)) {
								out.write(buffer, 0, in.read(buffer, 0, Math.min(available, buffer.length)));
							}
						} else if (ended) {
							it.remove();
							finished++;
						}
					}
					Thread.sleep(10);
				}
			} catch (InterruptedException | IOException e) {
			}
		}

		/** Waits until the given number of prints have ended, then returns all that came out. */
		String awaitPrinted(int prints) {
			assertTrue("printer got " + finished + " of " + prints + " prints", waitFor(() -> finished >= prints, 30000));
			return output();
		}

		/** What came out of the printer so far (the app writes ISO-8859-1 text). */
		String output() {
			try {
				return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
