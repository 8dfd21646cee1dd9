/*
 * Points the shared name to integer-index mapping at snmp_nic_map; all behavior is inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpNICMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_nic_map";

	public JdbcSnmpNICMapDao() {
		super(TABLE);
	}
}
