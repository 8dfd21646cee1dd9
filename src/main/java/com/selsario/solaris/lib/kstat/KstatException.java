/*
 * Runtime exception for the stat library. It carries an optional KstatErr code whose message
 * becomes the exception text. The String constructor leaves the code null, so getErr and toString
 * then report null.
 */
package com.selsario.solaris.lib.kstat;

public final class KstatException extends RuntimeException {

    /**
     * Fixed error codes, each paired with the message text that the exception passes to
     * RuntimeException.
     */
    public static enum KstatErr {

        NO_STAT_TYPE("Type is not specified"),
        DATA_NOT_AVAILABLE("Data is not available"),
        NO_FILTERS_PROVIDED("No filters provided"),
        TYPE_NOT_SUPPORTED("Type not supported"),
        STAT_TYPE_NOT_SUPPORTED("Stat type not supported");

        private String msg;

        KstatErr(String m) {
            msg = m;
        }

        public String getMessage() {
            return msg;
        }
    };
    private KstatErr err;

    public KstatException(KstatErr err) {
        super(err.getMessage());
        this.err = err;
    }

    public KstatException(String msg) {
        super(msg);
    }

    public KstatErr getErr() {
        return err;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + err;
    }
}
