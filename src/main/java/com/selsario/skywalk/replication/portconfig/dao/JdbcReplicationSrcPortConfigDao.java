/*
 * Keeps one source-port replication setting in the replication_srcport_config table, built on the
 * generic JDBC base DAO. The constructor gives the base class the entity class and table name,
 * then puts a mapper into the inherited rowMapper field. update works as an upsert: it inserts
 * when loadAll finds no rows and otherwise overwrites every row. getSrcPortConfig reads the first
 * loaded row, or returns a blank object when the table is empty.
 */
package com.selsario.skywalk.replication.portconfig.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationSrcPortConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationSrcPortConfigDao extends JdbcBaseDao<ReplicationSrcPortConfig> implements ReplicationSrcPortConfigDao{

	private static final String TABLE = "replication_srcport_config";
	
	public JdbcReplicationSrcPortConfigDao() {
		super(ReplicationSrcPortConfig.class, TABLE);
		// The mapper fills only id, ports and enabled, so portList stays null on loaded objects.
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<ReplicationSrcPortConfig> {
        public ReplicationSrcPortConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
        	ReplicationSrcPortConfig  config = new ReplicationSrcPortConfig();
        	config.setId(rs.getLong("id"));
        	config.setPorts(rs.getString("port_list"));
        	config.setEnabled(rs.getBoolean("enabled"));
        	return config;
        }        
  }

	public ReplicationSrcPortConfig update(ReplicationSrcPortConfig config){
		List<ReplicationSrcPortConfig> srcPortConfigList = loadAll();
		
		if( srcPortConfigList.isEmpty()) {
			// The first save goes through insert, so the returned config carries the generated id.
			return insert( config );
		}
		
		// There is no WHERE clause, so every row gets the same port_list and enabled; the config's
		// id is neither used nor changed.
		String sql = "UPDATE " +  TABLE + " SET port_list = ?, enabled = ?";
		Object[] args = new Object[]{config.getPorts(),config.isEnabled()};
		getSimpleJdbcTemplate().update( sql,args );
		return config;
	}

	

	public ReplicationSrcPortConfig insert(ReplicationSrcPortConfig config) {
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("port_list", config.getPorts())
						.addValue("enabled", config.isEnabled()));
		// The generated key is written back onto the caller's object, which is also returned.
		config.setId( key.longValue() );
		return config;
	}

	@Override
	public ReplicationSrcPortConfig getSrcPortConfig(){
		List<ReplicationSrcPortConfig> srcPortConfigList = loadAll();
		
		if( srcPortConfigList.isEmpty()){
			// A blank object has null ports and portList and enabled false.
			return new ReplicationSrcPortConfig();
		}
		
		return srcPortConfigList.get(0);
	}
	
}
