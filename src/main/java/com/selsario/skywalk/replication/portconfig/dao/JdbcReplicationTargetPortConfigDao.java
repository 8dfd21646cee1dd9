/*
 * Keeps per-machine target-port replication settings, one logical row per zebi_machine_id, in
 * replication_targetport_config. update looks up the machine id and either inserts or rewrites the
 * matching rows. The read methods getTargetPortConfig, filterPortConfig and loadAll parse each
 * loaded port_list string into a port set through ReplicationPortConfigService.populatePortList.
 * The row mapper on its own leaves that set null. Both list reads return only rows whose enabled
 * column is true.
 */
package com.selsario.skywalk.replication.portconfig.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationTargetPortConfigDao extends JdbcBaseDao<ReplicationTargetPortConfig> implements ReplicationTargetPortConfigDao{

	private static final String TABLE = "replication_targetport_config";
	
	public JdbcReplicationTargetPortConfigDao() {
		super(ReplicationTargetPortConfig.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<ReplicationTargetPortConfig> {
        public ReplicationTargetPortConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
        	ReplicationTargetPortConfig  config = new ReplicationTargetPortConfig();
        	config.setId(rs.getLong("id"));
        	config.setMachineId(rs.getString("zebi_machine_id"));
        	config.setPorts(rs.getString("port_list"));
        	config.setEnabled(rs.getBoolean("enabled"));
        	return config;
        }        
  }

	public ReplicationTargetPortConfig update(ReplicationTargetPortConfig config){
		String sql = "SELECT * FROM " +  TABLE + " WHERE zebi_machine_id = ? ";
		Object[] args = new Object[]{config.getMachineId()};
		// This query only tests whether the machine already has a row; the mapped results are not
		// reused.
		List<ReplicationTargetPortConfig> targetPortConfig = getSimpleJdbcTemplate().query( sql,rowMapper,args);
		if(targetPortConfig.isEmpty() ){
			return insert(config);
		}
		
		// All rows for the machine id are updated and the id column is left alone, so the returned
		// config keeps whatever id the caller set.
		sql = "UPDATE " +  TABLE + " SET port_list = ?, enabled = ? WHERE zebi_machine_id = ?";
		args = new Object[]{config.getPorts(),config.isEnabled(),config.getMachineId()};
		getSimpleJdbcTemplate().update( sql,args );
		return config;
	}

	

	public ReplicationTargetPortConfig insert(ReplicationTargetPortConfig config) {
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("zebi_machine_id", config.getMachineId()).addValue("port_list", config.getPorts())
						.addValue("enabled", config.isEnabled()));
		config.setId( key.longValue() );
		return config;
	}

	@Override
	public ReplicationTargetPortConfig getTargetPortConfig(String zebiId){
		String sql = "SELECT * FROM " +  TABLE + " WHERE zebi_machine_id = ? ";
		Object[] args = null;
		args = new Object[]{zebiId};
		
		// This lookup does not filter on enabled, so a disabled machine's config is still
		// returned.
		List<ReplicationTargetPortConfig> targetPortConfig = getSimpleJdbcTemplate().query( sql,rowMapper,args);
		if(targetPortConfig != null && targetPortConfig.isEmpty() ){
			// The returned blank object has null machine id, ports and portList and enabled false.
			return new ReplicationTargetPortConfig();
		}
		
		// When several rows share the machine id, only the first one is parsed and returned.
		targetPortConfig.get(0).setPortList(ReplicationPortConfigService.populatePortList(targetPortConfig.get(0).getPorts()));
		return targetPortConfig.get(0);
	}
	
	/**
	 * Passed nodes will be filtered out
	 * @param machineId
	 */
	public List<ReplicationTargetPortConfig> filterPortConfig(List<String> machineId){
		// The enabled flag comes first in params because its placeholder comes first in the SQL.
		// Each machine id then adds one placeholder, for example ["a","b"] gives "... WHERE
		// enabled = ? AND zebi_machine_id not in ( ?, ?)" with args [true, "a", "b"].
		String sql = "SELECT * FROM " +  TABLE + " WHERE enabled = ?";
		String clause = "";
		List<Object> params = new ArrayList<Object>();
		params.add(true);
		for( String mId : machineId){
			if(clause.length() > 0){
				clause += ", ?";
			}else{
				clause = "( ?";
			}
			params.add(mId);
		}
		// With an empty list no NOT IN part is added, and the result equals loadAll.
		if ( clause.length() > 0){
			clause += ")";
			sql += " AND zebi_machine_id not in " + clause;
		}
		Object[] args = params.toArray();
		List<ReplicationTargetPortConfig> l = getSimpleJdbcTemplate().query( sql ,rowMapper, args);
		for( ReplicationTargetPortConfig cfg : l){
		  cfg.setPortList(ReplicationPortConfigService.populatePortList(cfg.getPorts()));
		}
		return l;
	}
	
	/**
	 * This overrides the base loadAll, so callers of loadAll on this DAO never see disabled rows.
	 */
	@Override
	public List<ReplicationTargetPortConfig>  loadAll(){
		String sql = "SELECT * FROM " +  TABLE + " WHERE enabled = ?";
		
		Object[] args = new Object[]{true};
		List<ReplicationTargetPortConfig> l = getSimpleJdbcTemplate().query( sql ,rowMapper, args);
		for( ReplicationTargetPortConfig cfg : l){
		  cfg.setPortList(ReplicationPortConfigService.populatePortList(cfg.getPorts()));
		}
		return l;
	}
	
	
}
