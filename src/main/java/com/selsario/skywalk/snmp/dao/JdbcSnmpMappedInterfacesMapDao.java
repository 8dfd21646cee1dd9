/*
 * Points the shared type-and-name to string-index mapping at snmp_mapped_interfaces_map; all
 * behavior is inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpMappedInterfacesMapDao extends JdbcSnmpObjectIndexMapDao {

	private static final String TABLE = "snmp_mapped_interfaces_map";

	public JdbcSnmpMappedInterfacesMapDao() {
		super(TABLE);
	}
}
