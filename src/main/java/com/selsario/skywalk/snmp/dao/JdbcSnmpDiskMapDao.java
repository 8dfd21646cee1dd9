/*
 * Points the shared type-and-name to string-index mapping at snmp_disk_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpDiskMapDao extends JdbcSnmpObjectIndexMapDao {

	private static final String TABLE = "snmp_disk_map";

	public JdbcSnmpDiskMapDao() {
		super(TABLE);
	}
}
