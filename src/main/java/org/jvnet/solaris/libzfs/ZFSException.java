package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;

/**
 * A failed libzfs call. The code and the message are taken from the library's error state when
 * the exception is built.
 */
public class ZFSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode code;

    public ZFSException(LibZFS library) {
        this(library, null);
    }

    /**
     * The message is the given text, followed by the library's description of its last error.
     */
    public ZFSException(LibZFS library, String message) {
        super(buildMessage(library, message));
        this.code = library.getHandle() != null ? ErrorCode.fromCode(LIBZFS.libzfs_errno(library.getHandle())) : ErrorCode.EZFS_UNKNOWN;
    }

    private static String buildMessage(LibZFS library, String message) {
        if (library.getHandle() == null) {
            return message;
        }
        String desc = LIBZFS.libzfs_error_description(library.getHandle());
        return message == null ? desc : message + ": " + desc;
    }

    public ErrorCode getCode() {
        return code;
    }
}
