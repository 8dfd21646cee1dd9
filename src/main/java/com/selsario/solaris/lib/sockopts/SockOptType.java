package com.selsario.solaris.lib.sockopts;

public enum SockOptType
{
    /**
     * size is the byte count both allocated and passed as optlen. For INTEGER it is 32 / 8 = 4.
     */
    INTEGER(Integer.SIZE / Byte.SIZE),
    STRING_32(32),
    // struct timeval: two 64-bit fields
    TIMEVAL(16);

    int size;

    private SockOptType(int size)
    {
        this.size = size;
    }
}
