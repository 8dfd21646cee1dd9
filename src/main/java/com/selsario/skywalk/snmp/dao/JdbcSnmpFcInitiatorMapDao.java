/*
 * Points the shared name to integer-index mapping at snmp_fc_initiator_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpFcInitiatorMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_fc_initiator_map";

	public JdbcSnmpFcInitiatorMapDao() {
		super(TABLE);
	}
}
