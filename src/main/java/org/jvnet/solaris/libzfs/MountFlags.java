/*
 * Mount option bit flags, each a distinct power of two, so several can be combined with bitwise OR
 * into one flags value.
 */
package org.jvnet.solaris.libzfs;

public interface MountFlags {
    int MS_RDONLY = 0x0001;
    int MS_FSS = 0x0002;
    int MS_DATA = 0x0004;
    int MS_NOSUID  = 0x0010;
    int MS_REMOUNT = 0x0020;
    int MS_NOTRUNC = 0x0040;
    int MS_OVERLAY = 0x0080;
    int MS_OPTIONSTR = 0x0100;
    int MS_GLOBAL = 0x0200;
    int MS_FORCE  = 0x0400;
    int MS_NOMNTTAB = 0x0800;
}
