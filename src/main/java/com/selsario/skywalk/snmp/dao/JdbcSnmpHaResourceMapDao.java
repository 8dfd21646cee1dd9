/*
 * Points the shared name to integer-index mapping at snmp_ha_resource_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpHaResourceMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_ha_resource_map";

	public JdbcSnmpHaResourceMapDao() {
		super(TABLE);
	}
}
