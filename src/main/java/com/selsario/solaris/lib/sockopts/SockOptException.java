/*
 * Checked IOException subtype that carries a message and, optionally, the underlying cause of a
 * failed socket-option call.
 */
package com.selsario.solaris.lib.sockopts;

import java.io.IOException;

public class SockOptException extends IOException
{
    private static final long serialVersionUID = 1L;

    public SockOptException(String msg)
    {
        super(msg);
    }

    public SockOptException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
