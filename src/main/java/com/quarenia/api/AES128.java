/*
 * encrypt and decrypt2 both get their Cipher from cipher(), which derives the key from the key
 * text and sets the IV, so the two directions always agree on the key. encrypt draws a fresh IV
 * for every call and puts it in front of the cipher text. decrypt2 reads the IV back from the
 * first 16 decoded bytes and decrypts the rest.
 */
package com.quarenia.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS5 padding. The 128-bit key is the first 16 bytes of the SHA-256 of
 * the key text; the text is Base64 of a random 16-byte IV followed by the cipher text.
 */
public final class AES128 {

    public static String encrypt(String key, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of UTF-8 become 16 cipher
        // bytes, so out is 32 bytes and the Base64 text is 44 characters.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt2(String key, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        // The smallest valid input is 32 bytes, a 16-byte IV plus one block, because padding
        // always adds at least one block (an empty string also encrypts to 16 bytes).
        if (in.length < 32) throw new IllegalBlockSizeException("Data too short");
        byte[] iv = Arrays.copyOfRange(in, 0, 16);
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, 16, in.length - 16), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, which gives the AES-128 key;
        // any key text, whatever its length, maps to a key of this size.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        } catch (InvalidAlgorithmParameterException e) {
            // Rewrapped so callers only deal with the exceptions the methods declare; both callers
            // pass a 16-byte IV.
            throw new InvalidKeyException(e);
        }
        return cipher;
    }
}
