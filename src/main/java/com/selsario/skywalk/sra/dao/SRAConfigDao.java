/*
 * Finds, inserts and deletes SRAConfig records by replication config GUID.
 */
package com.selsario.skywalk.sra.dao;

import com.selsario.skywalk.sra.dto.SRAConfig;

public interface SRAConfigDao {
	SRAConfig findByConfigGuid(String configGuid);
	void insert(SRAConfig config);
	void deleteByConfigGuid(String replicationConfigGuid);
}
