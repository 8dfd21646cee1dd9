/*
 * Points the shared name to integer-index mapping at snmp_link_aggregate_map; all behavior is
 * inherited.
 */
package com.selsario.skywalk.snmp.dao;

import org.springframework.stereotype.Repository;

@Repository
public class JdbcSnmpLinkAggregateMapDao extends JdbcSnmpObjectMapDao {

	private static final String TABLE = "snmp_link_aggregate_map";

	public JdbcSnmpLinkAggregateMapDao() {
		super(TABLE);
	}
}
