/*
 * Checked exception for the client utilities that wraps its cause.
 */
package com.selmero.client.util;

public class UtilsException extends Exception {
    public UtilsException(String message, Throwable cause) {
        super(message, cause);
    }
}
