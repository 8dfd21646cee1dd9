/*
 * Unchecked exception for LibSrgm failures; the coded constructor appends the code's enum name, or
 * the bare number when no constant matches it.
 */
package com.selsario.solaris.lib.srgm;

/**
 * A wrapper exception for errors in LibSrgm invocations.
 *
 */
public class SrgmException extends RuntimeException
{
    /**
     * Default code kept when the message-only constructor is used.
     */
    private int code = 0x00009000;

    public SrgmException(String message, int c)
    {
        super(message + " : " + getMessage(c));
        code = c;
    }

    public SrgmException(String message)
    {
        super(message);
    }

    public int getCode()
    {
        return code;
    }

    private static String getMessage(int c)
    {
        SrgmError error = SrgmError.fromCode(c);
        if (error == null) {
            // For example, an unmapped code 5 gives a message ending in " : 5".
            return "" + c;
        }
        return error.toString();
    }
}
