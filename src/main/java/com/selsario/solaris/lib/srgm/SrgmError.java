/*
 * Maps numeric SRGM return codes to enum constants, and fromCode looks a constant up by scanning
 * them in declaration order.
 */
package com.selsario.solaris.lib.srgm;

/**
 * SRGM return codes
 *
 */
public enum SrgmError
{
    ;
    private int code;

    private SrgmError(int c)
    {
        code = c;
    }

    public int getCode()
    {
        return code;
    }

    public static SrgmError fromCode(int c)
    {
        for (SrgmError t : SrgmError.class.getEnumConstants())
        {
            if (t.code == c)
            {
                return t;
            }
        }
        // Null means no constant has this code, so callers must handle it.
        return null;
    }
}
