/*
 * Unchecked exception for disk operations; one constructor folds a numeric code into the message,
 * so "open failed" and 5 give "open failed Error: 5".
 */
package com.selsario.solaris.lib.disk;

public class DiskException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DiskException() {
        super();
    }

    public DiskException(String msg) {
        super(msg);
    }

    public DiskException(String message, int error) {
        super(message + " Error: " + error);
    }

    public DiskException(String message, Throwable cause) {
        super(message, cause);
    }
}
