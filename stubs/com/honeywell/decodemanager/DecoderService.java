/*
 * Stand-in for the decoder service interface of the Honeywell decodemanager SDK (a device vendor's
 * SDK that is not served). Nothing implements it here: no scanner is attached.
 */
package com.honeywell.decodemanager;

import android.os.RemoteException;

public interface DecoderService {
	/** Starts one decode that ends after timeout milliseconds at the latest. */
	void startDecode(int timeout) throws RemoteException;

	void cancelDecode() throws RemoteException;
}
