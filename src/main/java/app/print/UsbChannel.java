/*
 * Callback type with no overrides that BasePrinter hands to SerialDriver for USB output.
 */
package app.print;

import app.usb.SerialDriver;

public final class UsbChannel extends SerialDriver.Callback {
    public UsbChannel() {
    }
}
