/*
 * Checked exception that ServiceClient raises when the server answers 404.
 */
package com.selmero.common.model.exceptions;

public class NoSuchUserException extends Exception {
    public NoSuchUserException(String message) {
        super(message);
    }
}
