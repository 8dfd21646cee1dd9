/*
 * Points the shared type-and-name to string-index mapping at snmp_data_object_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpDatasetObjectMapDao extends JdbcSnmpObjectIndexMapDao {

	private static final String TABLE = "snmp_data_object_map";

	public JdbcSnmpDatasetObjectMapDao() {
		super(TABLE);
	}
}
