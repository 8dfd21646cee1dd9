/*
 * Checked exception that only forwards its message to Exception.
 */
package com.selsario.skywalk.common.exception;

public class PasswordPolicyFailureException  extends Exception {

    public PasswordPolicyFailureException(String message) {
        super(message);
    }

}
