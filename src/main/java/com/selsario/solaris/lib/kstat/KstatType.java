/*
 * Native record kinds, each with the numeric id sent to the native library and the byte size of
 * one record of that kind.
 */
package com.selsario.solaris.lib.kstat;

public enum KstatType {

    CPU_STAT(0, 120),
    MEM_STAT(1, 112),
    SMB_STAT(2, 112),
    NFS_STAT(3, 112),
    NFS3_STAT(4, 112),
    NFS4_STAT(5, 112),
    NIC_STAT(6, 112),
    STMF_STAT(7, 608),
    STMF_IO_STAT(8, 704),
    NFS2_OP_STAT(9, 112),
    NFS3_OP_STAT(10, 112),
    NFS4_OP_STAT(11, 112),
    ARC_STAT(12, 120),
    CPU_XSTAT(13, 176),
    CPU_INFO(14, 152),
    IPMP_STAT(15, 112),
    IOPS_STAT(16, 144);
    private int index;
    private int size;

    /**
     * The index goes into the native control handle as a byte, and the size is multiplied by the
     * record count to size the read buffer.
     */
    KstatType(int index, int size) {
        this.index = index;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public int getSize() {
        return size;
    }

    /**
     * Linear search over all constants that returns null for an unknown index, so callers must
     * check the result.
     */
    public static KstatType byIndex(int i) {
        for (KstatType t : KstatType.class.getEnumConstants()) {
            if (t.index == i) {
                return t;
            }
        }
        return null;
    }
}
