/*
 * Checked exception that ServiceClient raises when the server answers 403.
 */
package com.selmero.common.model.exceptions;

public class IncorrectPasswordException extends Exception {
    public IncorrectPasswordException(String message) {
        super(message);
    }
}
