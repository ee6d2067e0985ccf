/*
 * Stand-in for the decode result of the Honeywell decodemanager SDK (a device vendor's SDK that is
 * not served): the decoded text sent with a successful decode.
 */
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
	public String barcodeData;
}
