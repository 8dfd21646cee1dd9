package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

/**
 * Binds the shared type/name/index mapping to snmp_physical_interfaces_map.
 */
@Repository
public class JdbcSnmpPhysicalInterfacesMapDao extends JdbcSnmpObjectIndexMapDao {

	private static final String TABLE = "snmp_physical_interfaces_map";

	public JdbcSnmpPhysicalInterfacesMapDao() {
		super(TABLE);
	}
}
