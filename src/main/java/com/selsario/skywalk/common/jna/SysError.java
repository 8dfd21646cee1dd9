/*
 * Maps numeric system error codes to short descriptions; Posix.getLastErrorMessage uses it to turn
 * the last native error number into text. Each constant pairs a code with a message, and a static
 * block indexes every constant by its code in a map that getSysError and getSysErrorStr read.
 * Codes 0 to 79 and 90 form the system group, while -1 to -4 form a separate library group.
 * Unknown codes give null from getSysError and an empty string from getSysErrorStr.
 */
package com.selsario.skywalk.common.jna;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration for system error codes.
 *
 */
public enum SysError {

    /**
     * Code 0 is included so a zero last-error value still maps to a message.
     */
    ESUCCESS        ( 0,            "Success"),
    EPERM           ( 1,            "Not owner"),
    ENOENT          ( 2,            "No such file or directory"),
    ESRCH           ( 3,            "No such process"),
    EINTR           ( 4,            "Interrupted system call"),
    EIO             ( 5,            "I/O error"),
    ENXIO           ( 6,            "No such device or address"),
    E2BIG           ( 7,            "Arg list too long"),
    ENOEXEC         ( 8,            "Exec format error"),
    EBADF           ( 9,            "Bad file number"),
    ECHILD          ( 10,           "No children"),
    /**
     * EAGAIN (11) and EWOULDBLOCK (35) have distinct codes here, so each gets its own lookup
     * entry.
     */
    EAGAIN          ( 11,           "No more processes"),
    ENOMEM          ( 12,           "Not enough core"),
    EACCES          ( 13,           "Permission denied"),
    EFAULT          ( 14,           "Bad address"),
    ENOTBLK         ( 15,           "Block device required"),
    EBUSY           ( 16,           "Mount device busy"),
    EEXIST          ( 17,           "File exists"),
    EXDEV           ( 18,           "Cross-device link"),
    ENODEV          ( 19,           "No such device"),
    ENOTDIR         ( 20,           "Not a directory"),
    EISDIR          ( 21,           "Is a directory"),
    EINVAL          ( 22,           "Invalid argument"),
    ENFILE          ( 23,           "File table overflow"),
    EMFILE          ( 24,           "Too many open files"),
    ENOTTY          ( 25,           "Not a typewriter"),
    ETXTBSY         ( 26,           "Text file busy"),
    EFBIG           ( 27,           "File too large"),
    ENOSPC          ( 28,           "No space left on device"),
    ESPIPE          ( 29,           "Illegal seek"),
    EROFS           ( 30,           "Read-only file system"),
    EMLINK          ( 31,           "Too many links"),
    EPIPE           ( 32,           "Broken pipe"),
    EDOM            ( 33,           "Argument too large"),
    ERANGE          ( 34,           "Result too large"),
    EWOULDBLOCK     ( 35,           "Operation would block"),
    EINPROGRESS     ( 36,           "Operation now in progress"),
    EALREADY        ( 37,           "Operation already in progress"),
    ENOTSOCK        ( 38,           "Socket operation on non-socket"),
    EDESTADDRREQ    ( 39,           "Destination address required"),
    EMSGSIZE        ( 40,           "Message too long"),
    EPROTOTYPE      ( 41,           "Protocol wrong type for socket"),
    ENOPROTOOPT     ( 42,           "Protocol not available"),
    EPROTONOSUPPORT ( 43,           "Protocol not supported"),
    ESOCKTNOSUPPORT ( 44,           "Socket type not supported"),
    EOPNOTSUPP      ( 45,           "Operation not supported on socket"),
    EPFNOSUPPORT    ( 46,           "Protocol family not supported"),
    EAFNOSUPPORT    ( 47,           "Address family not supported by protocol family"),
    EADDRINUSE      ( 48,           "Address already in use"),
    EADDRNOTAVAIL   ( 49,           "Can't assign requested address"),
    ENETDOWN        ( 50,           "Network is down"),
    ENETUNREACH     ( 51,           "Network is unreachable"),
    ENETRESET       ( 52,           "Network dropped connection on reset"),
    ECONNABORTED    ( 53,           "Software caused connection abort"),
    ECONNRESET      ( 54,           "Connection reset by peer"),
    ENOBUFS         ( 55,           "No buffer space available"),
    EISCONN         ( 56,           "Socket is already connected"),
    ENOTCONN        ( 57,           "Socket is not connected"),
    ESHUTDOWN       ( 58,           "Can't send after socket shutdown"),
    ETOOMANYREFS    ( 59,           "Too many references: can't splice"),
    ETIMEDOUT       ( 60,           "Connection timed out"),
    ECONNREFUSED    ( 61,           "Connection refused"),
    ELOOP           ( 62,           "Too many levels of symbolic links"),
    ENAMETOOLONG    ( 63,           "File name too long"),
    EHOSTDOWN       ( 64,           "Host is down"),
    EHOSTUNREACH    ( 65,           "No route to host"),
    ENOTEMPTY       ( 66,           "Directory not empty"),
    EPROCLIM        ( 67,           "Too many processes"),
    EUSERS          ( 68,           "Too many users"),
    EDQUOT          ( 69,           "Disc quota exceeded"),
    ESTALE          ( 70,           "Stale NFS file handle"),
    EREMOTE         ( 71,           "Too many levels of remote in path"),
    ENOSTR          ( 72,           "Device is not a stream"),
    ETIME           ( 73,           "Timer expired"),
    ENOSR           ( 74,           "Out of streams resources"),
    ENOMSG          ( 75,           "No message of desired type"),
    EBADMSG         ( 76,           "Trying to read unreadable message"),
    EIDRM           ( 77,           "Identifier removed"),
    EDEADLK         ( 78,           "Deadlock condition."),
    ENOLCK          ( 79,           "No record locks available."),
    /**
     * Codes 80 to 89 have no constant, so lookups for them find nothing.
     */
    ENOSYS          ( 90,           "function not implemented"),

    /*
     * LibCbErrors
     */
    LIBCB_EUNKNOWN  (-1,            "Unknown error"),
    /**
     * Negative codes cannot collide with the non-negative system codes in the lookup map.
     */
    LIBCB_ELOCKED   (-2,            "File is locked"),
    LIBCB_EINVALID  (-3,            "Invalid handle or file name too long"),
    LIBCB_ENOSPC    (-4,            "No space on disk");

    /**
     * Assigned only in the constructor and never changed afterwards, though not declared final.
     */
    private int errCode;
    private String errStr;
    /**
     * Keyed by boxed error code and filled once in the static block below.
     */
    private final static Map<Integer, SysError> lookup = new HashMap<Integer, SysError>();

    /**
     * The Integer argument is unboxed into an int field; every constant passes a literal, so it is
     * never null.
     */
    private SysError(Integer code, String desc) {
        this.errCode = code;
        this.errStr = desc;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrStr() {
        return errStr;
    }

    /**
     * Joins code and text with a comma, e.g. ENOENT prints "2,No such file or directory"; use
     * name() to get the constant's name.
     */
    @Override
    public String toString() {
        return errCode + "," + errStr;
    }

    static {
        // Enum constants are built before this static block runs, so allOf sees every one. If two
        // constants shared a code, the later one would win, but each code here is unique.
        for (SysError type : EnumSet.allOf(SysError.class)) {
            lookup.put(type.getErrCode(), type);
        }
    }

    /**
     * Returns null for codes without a constant, such as 80 or -5.
     */
    public static SysError getSysError(int code) {
        return lookup.get(code);
    }

    /**
     * Returns a string rather than null, so callers can build messages without a null check.
     */
    public static String getSysErrorStr(int code) {
        SysError se = lookup.get(code);

        if (se != null) {
            return se.getErrStr();
        }
        // Reached for unknown codes, e.g. 85 yields "".
        return "";
    }
}
