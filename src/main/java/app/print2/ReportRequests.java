/*
 * Fills request parameters for remote report printing: each override casts the given printer to
 * RemotePrinter, sets an "action" naming the report, and adds the identifiers that report needs.
 * Nothing is printed here and the Context arguments are not read; a printer that is not a
 * RemotePrinter makes the cast throw ClassCastException.
 */
package app.print2;

import app.host.PrinterBase;
import app.print.BasePrinter;
import app.print.RemotePrinter;

import android.content.Context;

public final class ReportRequests extends PrinterBase {

	@Override
	public final void printText(String customerCode, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "balance");
		request.putParam("customerCode", customerCode);
	}

	@Override
	public final void printBarcode(String routeCode, int number, int day, int started, boolean closed, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "cashClosing");
		request.putParam("routeCode", routeCode);
		// Integer arguments go out as decimal text through String.valueOf, so a day of 3 is sent
		// as "3".
		request.putParam("", String.valueOf(number));
		request.putParam("day", String.valueOf(day));
		request.putParam("started", String.valueOf(started));
		// closed is sent as "1" when true and "0" when false.
		request.putParam("closed", closed?"1":"0");
	}

	@Override
	public final void printTwoColumns(String customerCode, String customerAddressCode, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "customerinv");
		request.putParam("customerCode", customerCode);
		// The customer inventory report needs both the customer code and the address code.
		request.putParam("customerAddressCode", customerAddressCode);
	}

	@Override
	public final void printQrCode(String storageCode, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "inventory");
		request.putParam("storageCode", storageCode);
	}

	@Override
	public final void printImage(int invoiceId, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "invoice");
		// The invoice is identified only by its numeric id, sent as decimal text.
		request.putParam("invoiceId", String.valueOf(invoiceId));
	}

	@Override
	public final void feedPaper(int merchInvId, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "merchinv");
		// The merchandise inventory id is sent as decimal text, like the other numeric ids.
		request.putParam("merchInvId", String.valueOf(merchInvId));
	}

	@Override
	public final void printRaw(String paymentCode, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		request.putParam("action", "payment");
		request.putParam("paymentCode", paymentCode);
	}

	@Override
	public final void printBitmap(String routeCode, int number, int day, Context context, BasePrinter printer) {
		RemotePrinter request = (RemotePrinter)printer;
		// Same route and day parameters as the cash closing request, but without the started and
		// closed values.
		request.putParam("action", "route");
		request.putParam("routeCode", routeCode);
		request.putParam("", String.valueOf(number));
		request.putParam("day", String.valueOf(day));
	}
}
