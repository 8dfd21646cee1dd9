/*
 * Points the shared name to integer-index mapping at snmp_iscsi_target_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpIscsiTargetMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_iscsi_target_map";

	public JdbcSnmpIscsiTargetMapDao() {
		super(TABLE);
	}
}
