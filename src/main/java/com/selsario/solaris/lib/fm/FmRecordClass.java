/*
 * Catalogs fault-management event class strings and sorts each into a coarser category. The
 * constructor derives the category from the class string through an ordered series of prefix and
 * equality tests, and stores it as a TYPE constant name. fromClassName maps an incoming class
 * string back to its constant. getClassType then gives the category text, which TYPE.fromName can
 * turn back into a TYPE.
 */
package com.selsario.solaris.lib.fm;

public enum FmRecordClass {
	/* ZEBI error report classes */
	FM_EREPORT_ZFS_DEVICE_UNKNOWN("ereport.fs.zfs.vdev.unknown"),
	FM_EREPORT_ZFS_DEVICE_OPEN_FAILED("ereport.fs.zfs.vdev.open_failed"),
	FM_EREPORT_ZFS_DEVICE_CORRUPT_DATA("ereport.fs.zfs.vdev.corrupt_data"),
	FM_EREPORT_ZFS_DEVICE_NO_REPLICAS("ereport.fs.zfs.vdev.no_replicas"),
	FM_EREPORT_ZFS_DEVICE_BAD_GUID_SUM("ereport.fs.zfs.vdev.bad_guid_sum"),
	FM_EREPORT_ZFS_DEVICE_TOO_SMALL("ereport.fs.zfs.vdev.too_small"),
	FM_EREPORT_ZFS_DEVICE_BAD_LABEL("ereport.fs.zfs.vdev.bad_label"),
	FM_EREPORT_ZFS_PROBE_FAILURE("ereport.fs.zfs.probe_failure"),
	FM_EREPORT_FS_ZFS_DATA("ereport.fs.zfs.data"),
	FM_EREPORT_FS_ZFS_CHECKSUM("ereport.fs.zfs.checksum"),
	/**
	 * Classed COMPATIBILITY, since the string lacks "zfs" and matches the
	 * ereport.io.disk.compatibility prefix.
	 */
	FM_EREPORT_IO_DISK_COMPATIBILITY_FIPS("ereport.io.disk.compatibility.fips"),
	FM_EREPORT_IO_DISK_COMPATIBILITY_FORMAT("ereport.io.disk.compatibility.format"),
	FM_EREPORT_FS_ZFS_POOL_DEGRADED("ereport.fs.zfs.pool_degraded"),
	
	/**
	 * Not an ereport, but it contains "zfs" and so is classed DISK.
	 */
	FM_RESOURCE_SYSEVENT_ZFS_SPARE("resource.sysevent.EC_zfs.ESC_ZFS_vdev_spare"),
	
	/* CLUSTER error report classes */
	FM_EREPORT_SYS_CLUSTER_DISK_RETIRE("resource.sysevent.EC_Cluster.ESC_disk_retire"),
	
	/* SMB error report classes */
	FM_EREPORT_ZEBI_SMBD_NETWORK_SMB_SOCKET_FAILURE("ereport.zebi.SMBD.Network.SMB.socket.errors"),
	FM_EREPORT_ZEBI_SMBD_NETWORK_NETBIOS_SOCKET_FAILURE("ereport.zebi.SMBD.Network.NETBIOS.socket.errors"),
	FM_EREPORT_ZEBI_SMBD_AUTOHOME_LOGIN_FAILURE("ereport.zebi.SMBD.Autohome.Login.errors"),
	
	/* HA error report classes */
	FM_EREPORT_ZEBI_HA_SWITCH_OVER("ereport.zebi.HA.switchover"),
	FM_EREPORT_ZEBI_HA_SWITCH_BACK("ereport.zebi.HA.switchback"),
	FM_EREPORT_ZEBI_HA_TAKE_OVER("ereport.zebi.HA.takeover"),
	FM_EREPORT_ZEBI_HA_TAKE_BACK("ereport.zebi.HA.takeback"),
	FM_EREPORT_ZEBI_CLUSTER_NODE_REACHABLE("ereport.zebi.cluster.node.reachable"),
	FM_EREPORT_ZEBI_CLUSTER_NODE_UNREACHABLE("ereport.zebi.cluster.node.unreachable"),
	
	FM_EREPORT_IO_IPMI_THRESHOLD("ereport.io.ipmi.Threshold"),
	FM_EREPORT_IO_IPMI_POWER_SUPPLY("ereport.io.ipmi.Power_Supply"),
	FM_EREPORT_IO_IPMI_MEMORY("ereport.io.ipmi.Memory"),
	FM_EREPORT_IO_IPMI_CRITICAL_INTERRUPT("ereport.io.ipmi.Critical_Interrupt"),
	
	FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_UP("ereport.zebi.network.ipmp.group.up"),
	FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_DOWN("ereport.zebi.network.ipmp.group.down"),
	FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_ADD("ereport.zebi.network.ipmp.memberInterface.add"),
	FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_REMOVE("ereport.zebi.network.ipmp.memberInterface.remove"),
	FM_EREPORT_ZEBI_NETWORK_LINK_UP("ereport.zebi.network.link.up"),
	FM_EREPORT_ZEBI_NETWORK_LINK_DOWN("ereport.zebi.network.link.down"),
	
	FM_EREPORT_SENSOR_FAILURE("ereport.sensor.failure"),
	
	/**
	 * This and the quickpath classes below share one prefix, so all of them, the interconnect one
	 * included, are classed MEMORY.
	 */
	FM_EREPORT_INTERCONNECT("ereport.cpu.intel.quickpath.interconnect"),
	FM_EREPORT_MEMORY_SPARE("ereport.cpu.intel.quickpath.mem_spare"),
	FM_EREPORT_MEMORY_UE("ereport.cpu.intel.quickpath.mem_ue"),
	FM_EREPORT_MEMORY_CE("ereport.cpu.intel.quickpath.mem_ce"),
	FM_EREPORT_MEMORY_PARITY("ereport.cpu.intel.quickpath.mem_parity"),
	FM_EREPORT_MEMORY_ADDRESS_PARITY("ereport.cpu.intel.quickpath.mem_addr_parity"),
	FM_EREPORT_MEMORY_REDUNDANT("ereport.cpu.intel.quickpath.mem_redundant"),
	FM_EREPORT_MEMORY_BAD_ADDRESS("ereport.cpu.intel.quickpath.mem_bad_addr"),
	FM_EREPORT_MEMORY_BAD_ID("ereport.cpu.intel.quickpath.mem_bad_id"),
	FM_EREPORT_MEMORY_UNKNOWN("ereport.cpu.intel.quickpath.mem_unknown"),
	
	FM_EREPORT_FC_PORT_OFFLINE("ereport.zebi.fc.port.offline"),
	FM_EREPORT_FC_PORT_ONLINE("ereport.zebi.fc.port.online"),
	
	
	FM_EREPORT_FC_PORT_ID_ACK_FAILURE("ereport.zebi.fc.port.id_acq_failed"),
	
	FM_EREPORT_DISK_ENCRYPTION_KEY_CHANGED("ereport.zebi.disk.encrypt.keyfile.changed"),
	
	FM_EREPORT_SCSI_CMD_DISK_SLOW_IO("ereport.io.scsi.cmd.disk.slow-io"),
	
	/* Firmware related error report classes */
	FM_EREPORT_FIRMWARE_UPGRADE_DISK_SUCCESS("ereport.zebi.firmware.upgrade.completed"),
	/**
	 * The pool encryption upgrade classes below contain "zfs", but the firmware test runs first,
	 * so they are classed FIRMWARE rather than DISK.
	 */
	FM_EREPORT_FIRMWARE_UPGRADE_DISK_FAILURE("ereport.zebi.firmware.upgrade.failed"),
	FM_EREPORT_FIRMWARE_ENCRYPT_UPGRADE_POOL_SUCCESS("ereport.fs.zfs.pool.encryption.upgrade.success"),
	FM_EREPORT_FIRMWARE_ENCRYPT_UPGRADE_POOL_FAILURE("ereport.fs.zfs.pool.encryption.upgrade.failure"),
	FM_EREPORT_FIRMWARE_UPGRADE_PROCESS_FAILURE("ereport.zebi.firmware.upgrade.failure"),
	
	FM_EREPORT_NVDIMM_FAIL_HARD_ERROR("ereport.zebi.nvdimm.fail.hard_error"),
	FM_EREPORT_NVDIMM_FAIL_SOFT_ERROR("ereport.zebi.nvdimm.fail.soft_error"),
	FM_EREPORT_NVDIMM_FAIL_CANNOT_ARM("ereport.zebi.nvdimm.fail.cannot_arm"),
	
	/**
	 * The spd classes share the NVDIMM category with the nvdimm ones, including the plain DIMM
	 * write-protect report.
	 */
	FM_EREPORT_SPD_NVDIMM_FAULT("ereport.zebi.spd.nvdimm.fault"),
	FM_EREPORT_SPD_DIMM_NOT_WRITE_PROTECTED("ereport.zebi.spd.dimm.not_write_protected"),
	
	FM_EREPORT_LUN_ONLINE("ereport.zebi.stmf.lu.online.auto"),
	FM_EREPORT_LUN_OFFLINE("ereport.zebi.stmf.lu.offline.abt_tmo"),
	/**
	 * Its class string is matched before the general stmf.lu prefix, so it gets LUN_MIGRATION
	 * rather than LUN.
	 */
	FM_EREPORT_LUN_MIGRATION("ereport.zebi.stmf.lu.mig.internal_abort"),
	
	FM_EREPORT_SAS_EXPANDER_FAIL("ereport.zebi.sas.expander.fail"),
	FM_EREPORT_SAS_EXPANDER_OFFLINE("ereport.zebi.sas.expander.offline"),
	FM_EREPORT_SAS_EXPANDER_ONLINE("ereport.zebi.sas.expander.online"),
	FM_EREPORT_SAS_CONNECTOR_OFFLINE("ereport.zebi.sas.connector.offline"),
	FM_EREPORT_SAS_CONNECTOR_ONLINE("ereport.zebi.sas.connector.online"),
	FM_EREPORT_SAS_PHY_OFFLINE("ereport.zebi.sas.phy.offline"),
	FM_EREPORT_SAS_PHY_ONLINE("ereport.zebi.sas.phy.online"),
	FM_EREPORT_SAS_PHY_WARNING("ereport.zebi.sas.phy.warning");
	
	/**
	 * Full event class string, and the key that fromClassName matches against.
	 */
	private String eName;
	/**
	 * Category text: a TYPE constant name such as "HA", or the full class string when no rule
	 * matches.
	 */
	private String type;
	
	/**
	 * Categories a record class can fall into; getClassType returns their toString form.
	 */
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
		LUN_MIGRATION,
		COMPATIBILITY,
		FIRMWARE,
		SAS;
		
		
		/**
		 * Reverses getClassType text to a TYPE by case-sensitive comparison with each constant's
		 * name. It returns null when nothing matches, including for null input.
		 */
		public static TYPE fromName(String str) {
			TYPE t[] = TYPE.class.getEnumConstants();
			for (TYPE type : t) {
				if (type.toString().equals(str))
					return type;
			}
			return null;
			
		}
	}
	
	/**
	 * Computes the category once per constant when the enum is initialized; getClassType only
	 * returns the stored result.
	 */
	private FmRecordClass(String str) {
		
		eName = str;
		// The tests run in order and the first hit wins, so more specific patterns must stay ahead
		// of broader ones. The firmware prefixes and the exact pool_degraded class come before the
		// generic "zfs" substring test, so "ereport.fs.zfs.pool_degraded" gives POOL, not DISK.
		// The stmf.lu.mig prefix likewise comes before the stmf.lu prefix. The cluster disk-retire
		// class is grouped with SCSI, and a string matching no rule keeps the full class string as
		// its type.
		if (eName.startsWith("ereport.zebi.firmware") ||
				eName.startsWith("ereport.fs.zfs.pool.encryption.upgrade"))
			type = FmRecordClass.TYPE.FIRMWARE.toString();
		else if (eName.equals("ereport.fs.zfs.pool_degraded"))
			type = FmRecordClass.TYPE.POOL.toString();
		else if (eName.contains("zfs"))
			type = FmRecordClass.TYPE.DISK.toString();
		else if (eName.startsWith("ereport.zebi.SMBD"))
			type = FmRecordClass.TYPE.SMB.toString();
		else if (eName.startsWith("ereport.zebi.HA"))
			type = FmRecordClass.TYPE.HA.toString();
		else if (eName.startsWith("ereport.zebi.cluster.node"))
			type = FmRecordClass.TYPE.NODE_STATUS.toString();
		else if (eName.startsWith("ereport.io.ipmi"))
			type = FmRecordClass.TYPE.IPMI.toString();
		else if (eName.startsWith("ereport.zebi.network"))
			type = FmRecordClass.TYPE.NETWORK.toString();
		else if (eName.startsWith("ereport.sensor"))
			type = FmRecordClass.TYPE.SENSOR.toString();
		else if (eName.startsWith("ereport.cpu.intel.quickpath"))
			type = FmRecordClass.TYPE.MEMORY.toString();
		else if (eName.startsWith("ereport.zebi.fc"))
			type = FmRecordClass.TYPE.FC.toString();
		else if (eName.startsWith("ereport.zebi.disk.encrypt"))
			type = FmRecordClass.TYPE.SED.toString();
		else if (eName.startsWith("ereport.io.disk.compatibility"))
			type = FmRecordClass.TYPE.COMPATIBILITY.toString();
		else if (eName.startsWith("ereport.io.scsi.cmd.disk.slow-io"))
			type = FmRecordClass.TYPE.SCSI.toString();
		else if (eName.equals("resource.sysevent.EC_Cluster.ESC_disk_retire"))
			type = FmRecordClass.TYPE.SCSI.toString();
		else if (eName.startsWith("ereport.zebi.nvdimm") || eName.startsWith("ereport.zebi.spd"))
			type = FmRecordClass.TYPE.NVDIMM.toString();
		else if (eName.startsWith("ereport.zebi.stmf.lu.mig.internal_abort"))
			type = FmRecordClass.TYPE.LUN_MIGRATION.toString();
		else if (eName.startsWith("ereport.zebi.stmf.lu"))
			type = FmRecordClass.TYPE.LUN.toString();
		else if (eName.startsWith("ereport.zebi.sas"))
			type = FmRecordClass.TYPE.SAS.toString();
		else
			type = eName;
	}
	
	public String getErrorName() {
		return this.eName;
	}
	
	public String getClassType() {
		return this.type;
	}
	
	/**
	 * Linear scan over all constants comparing the exact, case-sensitive class string. For
	 * example, "ereport.zebi.HA.switchover" returns FM_EREPORT_ZEBI_HA_SWITCH_OVER, whose
	 * getClassType is "HA". Returns null for unknown or null input, so callers must check before
	 * use.
	 */
	public static FmRecordClass fromClassName(String cName) {
		
		FmRecordClass ary[] = FmRecordClass.class.getEnumConstants();
		for (FmRecordClass recClass : ary) {
			String recClassName = recClass.getErrorName();
			if (recClassName.equals(cName))
				return recClass;
		}
		
		return null;
	}
}
