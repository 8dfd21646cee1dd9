/*
 * Stores migration peer hosts in the migration_partner table, each a hostname paired with an array
 * guid. Rows are written through SimpleJdbcInsert and read back by the inner row mapper. Partners
 * can be looked up by hostname or by array guid. The array guid is changed through
 * updateMigrationPartner, which uses the hostname as its key. Delete and update errors are logged
 * and then rethrown rather than swallowed.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.MigrationPartner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcMigrationPartnerDao extends JdbcBaseDao<MigrationPartner> implements MigrationPartnerDao {

    private static final String TABLE = "migration_partner";

    public JdbcMigrationPartnerDao() {
        super(MigrationPartner.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    /**
     * Fills only hostname and array_guid from the row; the id column is not read into the object.
     */
    private class MyRowMapper implements RowMapper<MigrationPartner> {
        @Override
        public MigrationPartner mapRow(ResultSet rs, int rowNum) throws SQLException {
            MigrationPartner mp = new MigrationPartner("", "");
            mp.setHostname(rs.getString("hostname"));
            mp.setArray_guid(rs.getString("array_guid"));
            return mp;
        }
    }

    /**
     * Inserts the pair and copies the generated key into the entity's id.
     */
    @Override
    public MigrationPartner insert(MigrationPartner entity) {
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource()
                        .addValue("hostname", entity.getHostname())
                        .addValue("array_guid", entity.getArray_guid()));
        entity.setId(key.longValue());
        return entity;
    }

    /**
     * Returns every row with no ordering, using the table name held by the base class.
     */
    @Override
    public List<MigrationPartner> loadAll() {
        String sql = "SELECT * FROM " + tableName;
        return getSimpleJdbcTemplate().query(sql, rowMapper);
    }

    /**
     * Returns null, after logging, when no row has this hostname; if several rows share it,
     * queryForObject throws an exception that is not caught here.
     */
    @Override
    public MigrationPartner findByPeer(String peerHostName) {
        String sql = "SELECT * FROM " + TABLE + " WHERE hostname=?";
        Object[] args = new Object[]{peerHostName};
        MigrationPartner account = null;
        try {
            account = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae){
            logger.error("Unable to find account for peer host:{}, error:{}",peerHostName, erdae.getMessage());
        }
        return account;
    }

    @Override
    public void addMigrationPartner(MigrationPartner migrationPartner) {
        insert(migrationPartner);
    }

    /**
     * The OR removes every row whose hostname or array guid matches, so one call can delete
     * several partners; failures are logged and rethrown.
     */
    @Override
    public void deleteMigrationPartner(String hostname, String arrayGuid) {
        String sql = "DELETE FROM " + TABLE + " WHERE hostname = ? OR array_guid = ?";
        Object params[] = {hostname, arrayGuid};
        try {
            getSimpleJdbcTemplate().update(sql, params);
        } catch (RuntimeException e) {
            logger.error("Unable to delete the peer host entry.", e);
            throw e;
        }
    }

    @Override
    public List<MigrationPartner> listMigrationPartner() {
        return loadAll();
    }

    /**
     * The hostname is the match key, so this method cannot rename a partner, and a hostname with
     * no row changes nothing; failures are rethrown.
     */
    @Override   //Update arrayGuid in MigrationPartner
    public MigrationPartner updateMigrationPartner(MigrationPartner entity) {
        String sql = "UPDATE " + TABLE +" SET array_guid=? WHERE hostname = ? ";
        try{
            Object[] args = new Object[] {
                    entity.getArray_guid(),
                    entity.getHostname()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (RuntimeException e){
            logger.error("Unable to update the array guid for hostname {}. ",entity.getHostname(),e);
            throw e;
        }
        return entity;
    }

    /**
     * Uses a list query instead of queryForObject, so duplicate guids return the first row in
     * database order rather than throwing. No match is logged and returns null.
     */
    @Override
    public MigrationPartner findByPeerHostId(String peerHostId){
        String sql = "SELECT * FROM " + TABLE + " WHERE array_guid=?";
        Object[] args = new Object[]{peerHostId};
        List<MigrationPartner> accounts;
        accounts = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if(accounts!=null && accounts.size()>0)
            return accounts.get(0);
        else {
            logger.error("Unable to find peer host account for Array GUID:{}", peerHostId);
            return null;
        }
    }

    @Override
    public MigrationPartner update(MigrationPartner entity) {
        return null;
    }
}
