/*
 * Declares the printing operations a backend supplies, each writing to the BasePrinter it is
 * given: text, barcodes, QR codes, base64 bitmaps, resource images, raw hex, two-column rows and
 * paper feed. The six content methods declare IOException; printTwoColumns and feedPaper do not.
 */
package app.host;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import app.print.BasePrinter;

public abstract class PrinterBase {

    /**
     * Builds the fragment by class name through Fragment.instantiate, which sets the bundle as the
     * fragment's arguments.
     */
    public Fragment createFragment(Context context, String clazz, Bundle bundle){
        return Fragment.instantiate(context, clazz, bundle);
    }

    public abstract void printText(String text, Context context, BasePrinter printer) throws IOException;

    public abstract void printBarcode(String barcode, int size, int height, int position, boolean showText, Context context, BasePrinter printer) throws IOException;

    public abstract void printQrCode(String qr, Context context, BasePrinter printer) throws IOException;

    public abstract void printBitmap(String base64, int width, int height, Context context, BasePrinter printer) throws IOException;

    public abstract void printImage(int resId, Context context, BasePrinter printer) throws IOException;

    public abstract void printRaw(String hex, Context context, BasePrinter printer) throws IOException;

    public abstract void printTwoColumns(String text, String text2, BasePrinter printer);

    public abstract void feedPaper(int lines, BasePrinter printer);

}
