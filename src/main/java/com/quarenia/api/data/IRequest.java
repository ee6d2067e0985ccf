/*
 * Defines a request that can render itself as a string payload; the declared exceptions include
 * crypto and encoding errors as well as SmrException.
 */
package com.quarenia.api.data;

import com.quarenia.api.SmrException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IRequest {
    String rawData() throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
