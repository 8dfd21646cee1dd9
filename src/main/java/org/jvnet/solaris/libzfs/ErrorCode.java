/*
 * Maps libzfs error numbers to enum constants and back. Only EZFS_SUCCESS and EZFS_NOMEM carry
 * explicit codes; each later constant stores -1 and derives its code from its position after
 * EZFS_NOMEM, so the declaration order must follow the native numbering and an inserted constant
 * shifts every code after it.
 */
package org.jvnet.solaris.libzfs;

/**
 * libzfs error codes (the native zfs_error_t), as returned by libzfs_errno.
 */
public enum ErrorCode {
    EZFS_SUCCESS(0),
    EZFS_NOMEM(2000),
    EZFS_BADPROP,
    EZFS_PROPREADONLY,
    EZFS_PROPTYPE,
    EZFS_PROPNONINHERIT,
    EZFS_PROPSPACE,
    EZFS_BADTYPE,
    EZFS_BUSY,
    EZFS_EXISTS,
    EZFS_NOENT,
    EZFS_BADSTREAM,
    EZFS_DSREADONLY,
    EZFS_VOLTOOBIG,
    EZFS_INVALIDNAME,
    EZFS_BADRESTORE,
    EZFS_BADBACKUP,
    EZFS_BADTARGET,
    EZFS_NODEVICE,
    EZFS_BADDEV,
    EZFS_NOREPLICAS,
    EZFS_RESILVERING,
    EZFS_BADVERSION,
    EZFS_POOLUNAVAIL,
    EZFS_DEVOVERFLOW,
    EZFS_BADPATH,
    EZFS_CROSSTARGET,
    EZFS_ZONED,
    EZFS_MOUNTFAILED,
    EZFS_UMOUNTFAILED,
    EZFS_UNSHARENFSFAILED,
    EZFS_SHARENFSFAILED,
    EZFS_PERM,
    EZFS_NOSPC,
    EZFS_FAULT,
    EZFS_IO,
    EZFS_INTR,
    EZFS_ISSPARE,
    EZFS_INVALCONFIG,
    EZFS_RECURSIVE,
    EZFS_NOHISTORY,
    EZFS_POOLPROPS,
    EZFS_POOL_NOTSUP,
    EZFS_POOL_INVALARG,
    EZFS_NAMETOOLONG,
    EZFS_OPENFAILED,
    EZFS_NOCAP,
    EZFS_LABELFAILED,
    EZFS_BADWHO,
    EZFS_BADPERM,
    EZFS_BADPERMSET,
    EZFS_NODELEGATION,
    EZFS_UNSHARESMBFAILED,
    EZFS_SHARESMBFAILED,
    EZFS_BADCACHE,
    EZFS_ISL2CACHE,
    EZFS_VDEVNOTSUP,
    EZFS_NOTSUP,
    EZFS_ACTIVE_SPARE,
    EZFS_UNPLAYED_LOGS,
    EZFS_REFTAG_RELE,
    EZFS_REFTAG_HOLD,
    EZFS_TAGTOOLONG,
    EZFS_PIPEFAILED,
    EZFS_THREADCREATEFAILED,
    EZFS_POSTSPLIT_ONLINE,
    EZFS_SCRUBBING,
    EZFS_NO_SCRUB,
    EZFS_DIFF,
    EZFS_DIFFDATA,
    EZFS_POOLREADONLY,
    EZFS_UNKNOWN;

    /**
     * A negative value marks a derived code; see code().
     */
    private final int code;

    /**
     * Without an explicit code a constant takes the next number after the one before it.
     */
    ErrorCode() {
        this(-1);
    }

    ErrorCode(int code) {
        this.code = code;
    }

    public int code() {
        if (code >= 0) {
            return code;
        }
        // Example: EZFS_BADPROP has ordinal 2 and EZFS_NOMEM ordinal 1, giving 2000 + 2 - 1 =
        // 2001.
        return EZFS_NOMEM.code + ordinal() - EZFS_NOMEM.ordinal();
    }

    /**
     * Unknown codes give EZFS_UNKNOWN.
     */
    public static ErrorCode fromCode(int c) {
        // Linear search over all constants; a code with no match, such as a negative one, falls
        // through.
        for (ErrorCode e : values())
            if (e.code() == c) return e;
        return EZFS_UNKNOWN;
    }
}
