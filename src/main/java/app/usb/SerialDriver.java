/*
 * USB serial output for a printer. open picks the control and data interfaces for portIndex,
 * claims them and finds the bulk output endpoint. configure and write use those fields, so open
 * must succeed before either is called.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * USB serial port of a printer: a CDC device (control and data interface per port) or a device with a
 * single interface, written to with bulk transfers.
 */
public class SerialDriver {
	public static final int TIMEOUT = 5000;

	public final UsbDevice device;
	public final UsbDeviceConnection connection;
	public final Callback callback;
	/**
	 * Set before open, which uses it to choose which interface pair to claim.
	 */
	public int portIndex;
	public int mode;
	public int baudRate = 9600;
	public UsbInterface controlInterface;
	public UsbInterface dataInterface;
	public UsbEndpoint writeEndpoint;

	public static class Callback {
	}

	public SerialDriver(UsbDevice device, UsbDeviceConnection connection, Callback callback) {
		this.device = device;
		this.connection = connection;
		this.callback = callback;
	}

	public void open() throws IOException {
		int count = device.getInterfaceCount();
		if (count == 0)
			throw new IOException("USB: device has no interfaces");
		if (count == 1) {
			controlInterface = dataInterface = device.getInterface(0);
		} else {
			// Pairs are taken two interfaces per port and clamped to the last pair. For example,
			// with 4 interfaces, port 1 gives interfaces 2 and 3, and port 5 also gives 2 and 3.
			int index = Math.min(portIndex * 2, count - 2);
			controlInterface = device.getInterface(index);
			dataInterface = device.getInterface(index + 1);
		}
		// A single-interface device is claimed once, since control and data are the same object.
		if (!connection.claimInterface(controlInterface, true) || (dataInterface != controlInterface && !connection.claimInterface(dataInterface, true)))
			throw new IOException("USB: could not claim interface");
		for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = dataInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				writeEndpoint = endpoint;
				break;
			}
		}
		if (writeEndpoint == null)
			throw new IOException("USB: no bulk output endpoint");
	}

	// CDC SET_LINE_CODING: baud rate, 1 stop bit, no parity, 8 data bits.
	public void configure() {
		// The baud rate is stored little-endian: 9600 becomes 0x80, 0x25, 0, 0.
		byte[] lineCoding = {
				(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8
		};
		connection.controlTransfer(33, 32, 0, controlInterface.getId(), lineCoding, lineCoding.length, TIMEOUT);
	}

	public void write(byte[] data) throws IOException {
		int offset = 0;
		while (offset < data.length) {
			// Chunks use the endpoint's packet size, but at least 64 bytes. For example, 100 bytes
			// on a 64-byte endpoint are sent as 64, then 36.
			int length = Math.min(data.length - offset, Math.max(writeEndpoint.getMaxPacketSize(), 64));
			int sent = connection.bulkTransfer(writeEndpoint, data, offset, length, TIMEOUT);
			// Stopping here on zero or negative stops the loop from retrying forever without
			// progress.
			if (sent <= 0)
				throw new IOException("USB: write failed");
			offset += sent;
		}
	}
}
