/*
 * Points the shared name to integer-index mapping at snmp_nfs_vm_map; all behavior is inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpNfsVmMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_nfs_vm_map";

	public JdbcSnmpNfsVmMapDao() {
		super(TABLE);
	}
}
