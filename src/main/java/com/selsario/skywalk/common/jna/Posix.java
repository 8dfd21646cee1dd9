package com.selsario.skywalk.common.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * This class provides access to various libc APIs through jna.
 *
 */
public class Posix {
    /**
     * libc is loaded once, when the class is initialized. If loading fails, every method of this
     * class is unusable.
     */
    private static POSIX posix = Native.loadLibrary("c", POSIX.class);

    private Posix() {
    }
    /**
     * int chmod(const char *path, mode_t mode);
     * 
     * @param filename A path to the file.
     * @param mode A file permission whose decimal digits are read as octal
     *             digits, e.g. 755.
     * @return 0 on success; -1 on error
     */
    public static int chmod(String filename, int mode) {
        String num = "" + mode;  // convert to string
        // Reads the decimal digits as octal, e.g. 755 → "755" → 493 (0755). A digit 8 or 9 throws
        // NumberFormatException, and a negative mode stays negative.
        int octalNum = Integer.parseInt(num, 8); // convert to octal number
        return posix.chmod(filename, octalNum);
    }

    /**
     * int chown(const char *path, uid_t owner, gid_t group);
     * 
     * @param filename A path to the file.
     * @param uid User ID
     * @param gid Group ID
     * @return 0 on success; -1 on error
     */
    public static int chown(String filename, int uid, int gid) {
        return posix.chown(filename, uid, gid);
    }

    /**
     * int mkdir(const char *path, mode_t mode);
     * 
     * @param path A path of a newly created directory.
     * @param mode A file permission whose decimal digits are read as octal
     *             digits, e.g. 755.
     * @return 0 on success; -1 on error
     */
    public static int mkdir(String path, int mode) {
        String num = "" + mode;   // convert to string
        // Same conversion as chmod: 700 becomes 448 (0700).
        int octalNum = Integer.parseInt(num, 8); // convert to octal number
        return posix.mkdir(path, octalNum);
    }

    /**
     * int rmdir(const char *path);
     * 
     * @param path
     * @return 0 on success; -1 on error
     */
    public static int rmdir(String path) {
        return posix.rmdir(path);
    }

    /**
     * int unlink(const char *path);
     * 
     * @param path
     * @return 0 on success; -1 on error
     */
    public static int unlink(String path) {
        return posix.unlink(path);
    }

    /**
     * int remove(const char *path);
     * 
     * @param path
     * @return 0 on success; -1 on error
     */
    public static int remove(String path) {
        return posix.remove(path);
    }

    /**
     * int rename(const char *oldpath, const char *newpath);
     * 
     * @param oldpath An original path name.
     * @param newpath A new path name.
     * @return 0 on success; -1 on error
     */
    public static int rename(String oldpath, String newpath) {
        return posix.rename(oldpath, newpath);
    }

    /**
     * int acl(const char *path, int cmd, int nentries, struct aclent_t *aclbufp);
     * 
     * @param path A path to the file for which ACL to be set.
     * @param cmd Command. GETACLCNT, GETACL or SETACL
     * @param nentries The buffer size for the get commands or the number of ACL 
     *                 entries to set.
     * @param aclbuff buffer to get or set the ACL.
     * @return On success, return a non-negative value.  On failure, return -1.
     */
    public static int acl(String path, int cmd, int nentries, byte[] aclbuff) {
        return posix.acl(path, cmd, nentries, aclbuff);
    }

    /**
     * int facl(int fildes, int cmd, int nentries, struct aclent_t *aclbufp);
     * 
     * @param fd A file descriptor of the file for which ACL to be set.
     * @param cmd Command. GETACLCNT, GETACL or SETACL
     * @param nentries The buffer size for the get commands or the number of ACL 
     *                 entries to set.
     * @param aclbuff buffer to get or set the ACL.
     * @return On success, return a non-negative value.  On failure, return -1.
     */
    public static int facl(int fd, int cmd, int nentries, byte[] aclbuff) {
        return posix.facl(fd, cmd, nentries, aclbuff);
    }
    
    /**
     * Returns the errno JNA saved after the last native call on this thread. Call it on the same
     * thread, right after the failing call.
     */
    public static int getLastError() {
        return Native.getLastError();
    }
    
    public static String getLastErrorMessage() {
        // Codes with no SysError constant give an empty string, not null.
        return SysError.getSysErrorStr(Native.getLastError());
    }

    /*
     * The interface for libc library.
     */
    public interface POSIX extends Library {
        /**
         * mode_t, uid_t and gid_t are all passed as Java int.
         */
        public int chmod(String filename, int mode);
        public int chown(String filename, int owner, int group);
        public int mkdir(String path, int mode);
        public int rmdir(String path);
        public int unlink(String path);
        public int remove(String path);
        public int rename(String oldpath, String newpath);
        /**
         * The byte array is passed as a pointer to native memory. The caller must size it for
         * nentries aclent_t entries, or the native call overruns it.
         */
        public int acl(String path, int cmd, int nentries, byte[] aclbuff);
        public int facl(int fd, int cmd, int nentries, byte[] aclbuff);
    }
}
