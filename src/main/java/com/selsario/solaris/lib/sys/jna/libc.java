/*
 * JNA binding to the C library, loaded once into the shared LIBC instance. It declares file calls
 * (open, lseek, write, close, chmod, mkfifo), the acl() call used by ACL, and the passwd and group
 * lookups used by UserGroup. The constant values are passed straight to these calls as flags and
 * modes.
 */
package com.selsario.solaris.lib.sys.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface libc extends Library {
    final libc LIBC = Native.loadLibrary("c", libc.class);

    /**
     * Open flags are combined with OR. For example, O_RDWR|O_CREAT|O_TRUNC = 0x0302.
     */
    public static final int	O_RDONLY = 0x0000;
    public static final int	O_WRONLY = 0x0001;
    public static final int	O_RDWR		= 0x0002;
    public static final int	O_CREAT	= 0x0100;
    public static final int	O_TRUNC	= 0x0200;
    public static final int	O_EXCL	= 0x0400;

    /**
     * Values for the whence argument of lseek.
     */
    public static final int	SEEK_SET	= 0;
    public static final int	SEEK_CUR	= 1;
    public static final int	SEEK_END	= 2;

    /**
     * Java reads these leading-zero literals as octal. For example, 0000700 is 448 decimal, the OR
     * of S_IRUSR, S_IWUSR and S_IXUSR.
     */
    public static final int	S_IRWXU		= 0000700;    /* read, write, execute */
    public static final int	S_IRUSR		= 0000400;    /* read permission, owner */
    public static final int	S_IWUSR		= 0000200;    /* write permission, owner */
    public static final int	S_IXUSR		= 0000100;    /* execute/search permission, owner */
    public static final int	S_IRWXG		= 0000070;    /* read, write, execute */
    public static final int	S_IRGRP		= 0000040;    /* read permission, group */
    public static final int	S_IWGRP		= 0000020;    /* write permission, group */
    public static final int	S_IXGRP		= 0000010;    /* execute/search permission, group */
    public static final int	S_IRWXO		= 0000007;    /* read, write, execute */
    public static final int	S_IROTH		= 0000004;    /* read permission, other */
    public static final int	S_IWOTH		= 0000002;    /* write permission, other */
    public static final int	S_IXOTH		= 0000001;    /* execute/search permission, other */
    public static final int	S_ISVTX		= 0001000;    /* save swapped text even after use */
    
    /**
     * Byte length of one ace_t entry: two 4-byte ints plus two 2-byte shorts.
     */
    public static final int ACE_SIZE = 12;

    public abstract int open(String pathname, int flags, int mode);

    /**
     * The offset and the return value are long, so offsets past 2 GiB can be passed.
     */
    public abstract long lseek(int fd, long offset, int whence);

    /**
     * JNA passes buf as a NUL-terminated native string, so count can include the terminator.
     */
    public abstract int write(int fd, String buf, int count);

    public abstract int close(int fd);

    public abstract int chmod(String path, int mode);
    
    public int mkfifo(String filename, int mode);
    
    public void free(Pointer ptr);
    
    /**
     * The cmd argument takes ACL.ACE_GETACL, ACE_SETACL or ACE_GETACLCNT. The array is passed as
     * consecutive ace_t structures.
     */
    public int acl(String path, int cmd, int cnt, ace_t[] acl);

    /**
     * Returns null when no entry matches; UserGroup checks for this.
     */
    public struct_passwd getpwnam(String login);
    
    public struct_group getgrnam(String group);
    
    public struct_passwd getpwuid(int uid);
    
    public struct_group getgrgid(int gid);
}
