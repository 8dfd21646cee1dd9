package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

/**
 * Binds the shared name-to-index mapping to snmp_smb_vm_map.
 */
@Repository
public class JdbcSnmpSmbVmMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_smb_vm_map";

	public JdbcSnmpSmbVmMapDao() {
		super(TABLE);
	}
}
