/*
 * Maps each KstatType to its native record class in two steps. getNativeArray allocates an empty
 * array of native records for LibZebiKstat.readData to fill. getKstatData then wraps each filled
 * record in its Java data class. Both switches must group the types the same way, or wrap receives
 * a record of the wrong class and returns null.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_arcstats_t;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_info_t;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_stat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_xstat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_io_stat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_iopattern_t;
import com.selsario.solaris.lib.kstat.jna.zbks_mem_stat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_nic_stat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_stmf_itl_io_t;
import com.selsario.solaris.lib.kstat.jna.zbks_stmf_lu_t;

public class KstatDataFactory {

    /**
     * The returned array is filled in a single native call, so its element class must match the
     * byte size that KstatType gives for the same type.
     */
    public static zbks_data[] getNativeArray(KstatType type, int count) {
        zbks_data[] ksd = null;

        // With no records, the method returns null instead of an empty array. readData then skips
        // the native read, because the byte size is zero.
        if (count == 0) {
            return ksd;
        }

        // Each case builds one unit of the record class and expands it with toArray to count
        // records of the same layout. The cast to the typed array ties the element class to the
        // type.
        switch (type) {
            case CPU_STAT:
                zbks_cpu_stat_t cpu_unit = new zbks_cpu_stat_t();
                ksd = (zbks_cpu_stat_t[]) cpu_unit.toArray(count);
                break;
            case MEM_STAT:
                zbks_mem_stat_t mem_unit = new zbks_mem_stat_t();
                ksd = (zbks_mem_stat_t[]) mem_unit.toArray(count);
                break;
            case SMB_STAT:
            case NFS_STAT:
            case NFS3_STAT:
            case NFS4_STAT:
            case NFS2_OP_STAT:
            case NFS3_OP_STAT:
            case NFS4_OP_STAT:
                // All share and NFS types use the same io-stat layout and differ only in which
                // kernel data the native side reads.
                zbks_io_stat_t io_unit = new zbks_io_stat_t();
                ksd = (zbks_io_stat_t[]) io_unit.toArray(count);
                break;
            case NIC_STAT:
            case IPMP_STAT:
                zbks_nic_stat_t nic_unit = new zbks_nic_stat_t();
                ksd = (zbks_nic_stat_t[]) nic_unit.toArray(count);
                break;
            case STMF_STAT:
                zbks_stmf_lu_t stmf_unit = new zbks_stmf_lu_t();
                ksd = (zbks_stmf_lu_t[]) stmf_unit.toArray(count);
                break;
            case ARC_STAT:
                zbks_arcstats_t arc_unit = new zbks_arcstats_t();
                ksd = (zbks_arcstats_t[]) arc_unit.toArray(count);
                break;
            case CPU_XSTAT:
                zbks_cpu_xstat_t cpu_xstat_unit = new zbks_cpu_xstat_t();
                ksd = (zbks_cpu_xstat_t[]) cpu_xstat_unit.toArray(count);
                break;
            case CPU_INFO:
                zbks_cpu_info_t cpu_info_unit = new zbks_cpu_info_t();
                ksd = (zbks_cpu_info_t[]) cpu_info_unit.toArray(count);
                break;
            case IOPS_STAT:
                zbks_iopattern_t iop_unit = new zbks_iopattern_t();
                ksd = (zbks_iopattern_t[]) iop_unit.toArray(count);
                break;
            case STMF_IO_STAT:
                zbks_stmf_itl_io_t stmf_iostat_unit = new zbks_stmf_itl_io_t();
                ksd = (zbks_stmf_itl_io_t[]) stmf_iostat_unit.toArray(count);
                break;
            // Any KstatType not listed here, including new enum constants, is rejected before
            // native memory is allocated.
            default:
                throw new KstatException(KstatException.KstatErr.TYPE_NOT_SUPPORTED);
        }
        return ksd;
    }

    /**
     * Can return null when zbksData is not of the record class that matches type, because each
     * wrap method checks with instanceof.
     */
    public static KstatData getKstatData(KstatType type, zbks_data zbksData) {
        KstatData ksd = null;

        switch (type) {
            case CPU_STAT:
                ksd = CpuStatData.wrap(zbksData);
                break;
            case MEM_STAT:
                ksd = MemStatData.wrap(zbksData);
                break;
            case SMB_STAT:
            case NFS_STAT:
            case NFS3_STAT:
            case NFS4_STAT:
            case NFS2_OP_STAT:
            case NFS3_OP_STAT:
            case NFS4_OP_STAT:
                // The type is passed on so IOStatData can label the share group it reports.
                ksd = IOStatData.wrap(zbksData, type);
                break;
            case NIC_STAT:
            case IPMP_STAT:
                ksd = NicStatData.wrap(zbksData);
                break;
            case STMF_STAT:
                ksd = StmfStatData.wrap(zbksData);
                break;
            case ARC_STAT:
                ksd = ArcStatData.wrap(zbksData);
                break;
            case CPU_XSTAT:
                ksd = CpuXStatData.wrap(zbksData);
                break;
            case CPU_INFO:
                ksd = CpuInfoData.wrap(zbksData);
                break;
            case IOPS_STAT:
                ksd = IOPatternData.wrap(zbksData);
                break;
            case STMF_IO_STAT:
                ksd = StmfXStatData.wrap(zbksData);
                break;
            default:
                throw new KstatException(KstatException.KstatErr.TYPE_NOT_SUPPORTED);
        }
        return ksd;
    }

}
