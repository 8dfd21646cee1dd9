/*
 * Reads and writes name-to-CRC mappings in a table with NAME and CRC columns. It passes its table
 * name and row mapper to a base DAO. An insert writes both columns, while update writes nothing.
 */
package com.selsario.skywalk.common.rrd.dsNameCache.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.rrd.dsNameCache.dto.RRDDSNameMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcRRDDSNameMappingDao extends JdbcBaseDao<RRDDSNameMapping> implements RRDDSNameMappingDao {

    public static final String TABLE = "rrd_ds_name_mapping";

    public JdbcRRDDSNameMappingDao() {
        super( RRDDSNameMapping.class, TABLE );
        this.rowMapper = new RRDDSNameMappingRowMapper();
    }

    class RRDDSNameMappingRowMapper implements RowMapper<RRDDSNameMapping> {

        @Override
        public RRDDSNameMapping mapRow( ResultSet rs, int rowNum )
                throws SQLException {
            RRDDSNameMapping d = new RRDDSNameMapping();
            d.setName( rs.getString( "NAME" ) );
            d.setCrc( rs.getString( "CRC" ) );
            return d;
        }
    }

    @Override
    public RRDDSNameMapping insert( RRDDSNameMapping d ) {
        // Both values are bound as parameters rather than joined into the SQL text, and the same
        // object is returned unchanged.
        String sql = "INSERT INTO " + TABLE + " (" + "NAME, CRC)" + " values(?,?)";
        Object[] args = { d.getName(), d.getCrc() };
        getSimpleJdbcTemplate().update( sql, args );

        return d;
    }

    @Override
    public RRDDSNameMapping update( RRDDSNameMapping entity ) {
        // Leaves the table untouched and hands back the entity exactly as given.
        return entity;
    }
}
