package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

/**
 * Binds the shared name-to-index mapping to snmp_pool_map.
 */
@Repository
public class JdbcSnmpPoolMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_pool_map";

	public JdbcSnmpPoolMapDao() {
		super(TABLE);
	}
}
