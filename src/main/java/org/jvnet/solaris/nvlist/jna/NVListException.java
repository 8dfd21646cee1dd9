package org.jvnet.solaris.nvlist.jna;

/**
 * Unchecked exception thrown when an error occurred while
 * manipulating a NV List.
 */
public class NVListException extends RuntimeException {
    
    /** Serial Version ID */
    private static final long serialVersionUID = 1L;
    
}
