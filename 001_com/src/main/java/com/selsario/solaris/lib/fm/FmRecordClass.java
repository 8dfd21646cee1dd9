/*
 * Maps fault-management record class names, such as "ereport.fs.zfs.checksum", to constants, and
 * gives each constant a category string chosen at construction by prefix and substring rules on
 * its name. fromClassName turns a class name read from a log record into a constant. getClassType
 * then yields a TYPE name like "DISK", which callers compare against TYPE.X.toString(). A name
 * with no matching constant yields null, and callers treat that as an unsupported record.
 */
package com.selsario.solaris.lib.fm;

public enum FmRecordClass {
    
    FM_EREPORT_ZFS_DEVICE_UNKNOWN ("ereport.fs.zfs.vdev.unknown"),
    FM_EREPORT_ZFS_DEVICE_OPEN_FAILED ("ereport.fs.zfs.vdev.open_failed"),
    FM_EREPORT_ZFS_DEVICE_CORRUPT_DATA ("ereport.fs.zfs.vdev.corrupt_data"),
    FM_EREPORT_ZFS_DEVICE_NO_REPLICAS ("ereport.fs.zfs.vdev.no_replicas"),
    FM_EREPORT_ZFS_DEVICE_BAD_GUID_SUM ("ereport.fs.zfs.vdev.bad_guid_sum"),
    FM_EREPORT_ZFS_DEVICE_TOO_SMALL ("ereport.fs.zfs.vdev.too_small"),
    FM_EREPORT_ZFS_DEVICE_BAD_LABEL ("ereport.fs.zfs.vdev.bad_label"),
    FM_EREPORT_ZFS_PROBE_FAILURE ("ereport.fs.zfs.probe_failure"),
    FM_EREPORT_FS_ZFS_DATA ("ereport.fs.zfs.data"),
    FM_EREPORT_FS_ZFS_CHECKSUM ("ereport.fs.zfs.checksum"),
    FM_EREPORT_FS_ZFS_POOL_DEGRADED ("ereport.fs.zfs.pool_degraded"),
    FM_RESOURCE_SYSEVENT_ZFS_SPARE ("resource.sysevent.EC_zfs.ESC_ZFS_vdev_spare"),
    FM_EREPORT_SYS_CLUSTER_DISK_RETIRE ("resource.sysevent.EC_Cluster.ESC_disk_retire"),
     
    FM_EREPORT_ZEBI_SMBD_NETWORK_SMB_SOCKET_FAILURE ("ereport.zebi.SMBD.Network.SMB.socket.errors"), 
    FM_EREPORT_ZEBI_SMBD_NETWORK_NETBIOS_SOCKET_FAILURE ("ereport.zebi.SMBD.Network.NETBIOS.socket.errors"), 
    FM_EREPORT_ZEBI_SMBD_AUTOHOME_LOGIN_FAILURE ( "ereport.zebi.SMBD.Autohome.Login.errors"), 
    
    FM_EREPORT_ZEBI_HA_SWITCH_OVER ("ereport.zebi.HA.switchover"), 
    FM_EREPORT_ZEBI_HA_SWITCH_BACK ("ereport.zebi.HA.switchback"), 
    FM_EREPORT_ZEBI_HA_TAKE_OVER ("ereport.zebi.HA.takeover"), 
    FM_EREPORT_ZEBI_HA_TAKE_BACK ("ereport.zebi.HA.takeback"), 
    
    FM_EREPORT_ZEBI_CLUSTER_NODE_REACHABLE ("ereport.zebi.cluster.node.reachable"), 
    FM_EREPORT_ZEBI_CLUSTER_NODE_UNREACHABLE ("ereport.zebi.cluster.node.unreachable"), 

    FM_EREPORT_IO_IPMI_THRESHOLD ("ereport.io.ipmi.Threshold"), 
    FM_EREPORT_IO_IPMI_POWER_SUPPLY ("ereport.io.ipmi.Power_Supply"),
    FM_EREPORT_IO_IPMI_MEMORY ("ereport.io.ipmi.Memory"),
    FM_EREPORT_IO_IPMI_CRITICAL_INTERRUPT ("ereport.io.ipmi.Critical_Interrupt"),
    
    FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_UP ("ereport.zebi.network.ipmp.group.up"), 
    FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_DOWN ("ereport.zebi.network.ipmp.group.down"), 
    FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_ADD ("ereport.zebi.network.ipmp.memberInterface.add"), 
    FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_REMOVE ("ereport.zebi.network.ipmp.memberInterface.remove"), 
    FM_EREPORT_ZEBI_NETWORK_LINK_UP ("ereport.zebi.network.link.up"), 
    FM_EREPORT_ZEBI_NETWORK_LINK_DOWN ("ereport.zebi.network.link.down"),
    
    FM_EREPORT_SENSOR_FAILURE ("ereport.sensor.failure"),
            
    FM_EREPORT_INTERCONNECT ("ereport.cpu.intel.quickpath.interconnect"), 
    FM_EREPORT_MEMORY_SPARE ("ereport.cpu.intel.quickpath.mem_spare"), 
    FM_EREPORT_MEMORY_UE ("ereport.cpu.intel.quickpath.mem_ue"), 
    FM_EREPORT_MEMORY_CE ("ereport.cpu.intel.quickpath.mem_ce"), 
    FM_EREPORT_MEMORY_PARITY ("ereport.cpu.intel.quickpath.mem_parity"), 
    FM_EREPORT_MEMORY_ADDRESS_PARITY ("ereport.cpu.intel.quickpath.mem_addr_parity"), 
    FM_EREPORT_MEMORY_REDUNDANT ("ereport.cpu.intel.quickpath.mem_redundant"), 
    FM_EREPORT_MEMORY_BAD_ADDRESS ("ereport.cpu.intel.quickpath.mem_bad_addr"), 
    FM_EREPORT_MEMORY_BAD_ID ("ereport.cpu.intel.quickpath.mem_bad_id"), 
    FM_EREPORT_MEMORY_UNKNOWN ("ereport.cpu.intel.quickpath.mem_unknown"), 
        
    FM_EREPORT_FC_PORT_OFFLINE ("ereport.zebi.fc.port.offline"), 
    FM_EREPORT_FC_PORT_ONLINE ("ereport.zebi.fc.port.online"), 
    FM_EREPORT_FC_PORT_ID_ACK_FAILURE ("ereport.zebi.fc.port.id_acq_failed"), 
    FM_EREPORT_DISK_ENCRYPTION_KEY_CHANGED("ereport.zebi.disk.encrypt.keyfile.changed"),
    
    FM_EREPORT_SCSI_CMD_DISK_SLOW_IO ("ereport.io.scsi.cmd.disk.slow-io"),

    FM_EREPORT_NVDIMM_FAIL_HARD_ERROR ("ereport.zebi.nvdimm.fail.hard_error"), 
    FM_EREPORT_NVDIMM_FAIL_SOFT_ERROR ("ereport.zebi.nvdimm.fail.soft_error"), 
    FM_EREPORT_NVDIMM_FAIL_CANNOT_ARM ("ereport.zebi.nvdimm.fail.cannot_arm"),

    FM_EREPORT_SPD_NVDIMM_FAULT ("ereport.zebi.spd.nvdimm.fault"),
    FM_EREPORT_SPD_DIMM_NOT_WRITE_PROTECTED ("ereport.zebi.spd.dimm.not_write_protected"),

    FM_EREPORT_LUN_ONLINE ("ereport.zebi.stmf.lu.online.auto"),
    FM_EREPORT_LUN_OFFLINE ("ereport.zebi.stmf.lu.offline.abt_tmo"),
    FM_EREPORT_LUN_MIGRATION ("ereport.zebi.stmf.lu.mig.internal_abort");
    
    /**
     * Exact class name as it appears in log records, and the key that fromClassName matches on.
     */
    private String eName;
    /**
     * Held as a string rather than a TYPE, so that a name matching no rule can store the raw class
     * name instead.
     */
    private String type;
    
    // Record type categories derived from the class name
    public static enum TYPE {
        DISK,
        
        SMB,
        
        HA,
        
        NODE_STATUS,
        
        IPMI,
        
        NETWORK,
        
        SENSOR,
        
        MEMORY,
        
        FC,

        SED,
        
        SCSI,

        NVDIMM,
        
        LUN,

        POOL,
        
        LUN_MIGRATION;
        
        /**
         * Linear, case-sensitive search on constant names: "DISK" finds DISK, but "disk" or any
         * unknown name returns null.
         */
        public static TYPE fromName(String n) {
            for(TYPE t : TYPE.class.getEnumConstants()) {
                if(t.toString().equals(n)) {
                    return t;
                }
            }
            return null;
        }
    }
    
    /**
     * The rules run in order and the first match wins, so their order matters. The exact
     * pool_degraded check must come before the broader "zfs" test, or that record would be filed
     * as DISK. The "zfs" test checks for a substring, so
     * "resource.sysevent.EC_zfs.ESC_ZFS_vdev_spare" also becomes DISK.
     */
    private FmRecordClass(String t) {
        eName = t;
        
        if(eName.equals("ereport.fs.zfs.pool_degraded")) {
            type = TYPE.POOL.toString();
        }
        else if(eName.contains("zfs")) {
            type = TYPE.DISK.toString();
        }
        else if(eName.startsWith("ereport.zebi.SMBD")) {
            type = TYPE.SMB.toString();
        }
        else if(eName.startsWith("ereport.zebi.HA")) {
            type = TYPE.HA.toString();
        }
        else if(eName.startsWith("ereport.zebi.cluster.node")) {
            type = TYPE.NODE_STATUS.toString();
        }
        else if(eName.startsWith("ereport.io.ipmi")) {
            type = TYPE.IPMI.toString();
        }
        else if(eName.startsWith("ereport.zebi.network")) {
            type = TYPE.NETWORK.toString();
        }
        else if(eName.startsWith("ereport.sensor")) {
            type = TYPE.SENSOR.toString();
        }
        else if(eName.startsWith("ereport.cpu.intel.quickpath")) {
            type = TYPE.MEMORY.toString();
        }
        else if(eName.startsWith("ereport.zebi.fc")) {
            type = TYPE.FC.toString();
        }
        else if(eName.startsWith("ereport.zebi.disk.encrypt")) {
            type = TYPE.SED.toString();
        }
        else if(eName.startsWith("ereport.io.scsi.cmd.disk.slow-io") ||
                eName.equals("resource.sysevent.EC_Cluster.ESC_disk_retire")) {
            type = TYPE.SCSI.toString();
        }
        else if(eName.startsWith("ereport.zebi.nvdimm") ||
            eName.startsWith("ereport.zebi.spd")) {
            type = TYPE.NVDIMM.toString();
        }
        else if(eName.startsWith("ereport.zebi.stmf.lu.mig.internal_abort")) {
            type = TYPE.LUN_MIGRATION.toString();
        }
        else if(eName.startsWith("ereport.zebi.stmf.lu")) {
            type = TYPE.LUN.toString();
        }
        else {
            // A name matching no rule keeps its full class name as its category, and that string
            // equals no TYPE name.
            type = eName;
        }
    }

    public String getErrorName() {
        return eName;
    }
    
    /**
     * Returns a TYPE constant name such as "NVDIMM", or the raw class name in the fallback case.
     */
    public String getClassType() {
        return type;
    }

    /**
     * Exact, case-sensitive match on the class name across all constants. For example,
     * "ereport.zebi.HA.takeover" returns FM_EREPORT_ZEBI_HA_TAKE_OVER, while an unknown or null
     * name returns null.
     */
    public static FmRecordClass fromClassName(String cName) {
        for(FmRecordClass recClass : FmRecordClass.class.getEnumConstants()) {
            String recClassName = recClass.getErrorName();
            if(recClassName.equals(cName)) {
                return recClass;
            }
        }
        
        return null;
    }
}
