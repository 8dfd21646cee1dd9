/*
 * Checked exception that only passes its message up to Exception.
 */
package com.selsario.skywalk.common.exception;

public class InvalidRoleException extends Exception {

    public InvalidRoleException(String message) {
        super(message);
    }

}
