package app.handler;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.print.BasePrinter;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;

/**
 * Listener of the stock-difference print. When the printer is done it asks whether the document came
 * out; No prints it again, at most three times (printMode counts the prints).
 */
public final class PrintResultHandler implements BasePrinter.PrinterListener {
	public final InventoryEditActivity activity;

	public PrintResultHandler(InventoryEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void statusChanged(BasePrinter printer, int status) {
		if (status != 3)
			return;
		activity.printMode++;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(R.string.printer);
		builder.setMessage(R.string.is_document_printed_confirm);
		builder.setPositiveButton(R.string.yes, null);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activity.printMode < 3)
					InventoryEditActivity.printStockDifference(activity);
			}
		});
		builder.create().show();
	}
}
