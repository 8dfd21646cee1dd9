/*
 * Points the shared name to integer-index mapping at snmp_interface_group_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpInterfaceGroupMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_interface_group_map";

	public JdbcSnmpInterfaceGroupMapDao() {
		super(TABLE);
	}
}
