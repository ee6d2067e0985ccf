/*
 * Checked exception the client throws when a required value is null or empty.
 */
package com.quarenia.api;

public class SmrException extends Exception {

    public SmrException(String message) {

        super(message);
    }

    public SmrException(String message, Throwable cause) {

        super(message, cause);
    }
}
