/*
 * Stores quorum witness settings for synchronous replication in syncrep_quorum. The injected
 * stringEncryptor encrypts the passphrase on every write and decrypts it in MyRowMapper on every
 * read, so callers handle plain passphrases while the table receives encrypted text.
 * editQuorumWitness and update change every row at once, and deleteSyncRepQuorum clears the table.
 * The code therefore treats the quorum as one shared setting, even though insert can add further
 * rows.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSyncRepQuorumDao extends JdbcBaseDao<SyncRepQuorumConfig> implements SyncRepQuorumDao {

	private class MyRowMapper implements RowMapper<SyncRepQuorumConfig> {

		@Override
		public SyncRepQuorumConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

			// The three empty strings only satisfy the constructor, and each is overwritten from
			// the row. The mapper reads the outer stringEncryptor field at the moment a row is
			// mapped, so that field must be injected before the first query.
			SyncRepQuorumConfig srQuorumWitness = new SyncRepQuorumConfig("", "", "");
			srQuorumWitness.setHostName(rs.getString("host_name"));
			srQuorumWitness.setPassPhrase(stringEncryptor.decrypt(rs.getString("pass_phrase")));
			srQuorumWitness.setDescription(rs.getString("description"));
			

			return srQuorumWitness;
		}
	}
	
	@Autowired
	@Qualifier("stringEncryptor")
	private StringEncryptor stringEncryptor;

	private static final String TABLE = "syncrep_quorum";

	public JdbcSyncRepQuorumDao() {
		super(SyncRepQuorumConfig.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	@Override
	public SyncRepQuorumConfig update(SyncRepQuorumConfig entity) {
		// Without a WHERE clause, every row in syncrep_quorum gets these values. Encryption or SQL
		// failures are logged and rethrown.
		final String sql = "UPDATE syncrep_quorum SET host_name=?, pass_phrase=?, description=? ";
		try {
			Object[] args = { entity.getHostName(), stringEncryptor.encrypt(entity.getPassPhrase()),
					entity.getDescription() };
			getSimpleJdbcTemplate().update(sql, args);
		} catch (Exception e) {
			logger.error("Unable to update the quorum details for config: {}. ", entity, e);
			// Catching Exception also covers checked errors from the encryptor. Runtime errors are
			// rethrown unchanged, and anything else is wrapped, so callers only ever see unchecked
			// exceptions.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException("Unable to update the quorum details.", e);
		}
		return entity;
	}

	@Override
	public SyncRepQuorumConfig insert(SyncRepQuorumConfig entity) {

		// The passphrase is encrypted before storage. Exceptions propagate.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("host_name", entity.getHostName())
						.addValue("pass_phrase", stringEncryptor.encrypt(entity.getPassPhrase()))
						.addValue("description", entity.getDescription()));

		entity.setId(key.longValue());
		return entity;
	}

	@Override
	public List<SyncRepQuorumConfig> getQuorumList() {
		return loadAll();
	}

	@Override
	public void addSyncRepQuorumWitness(SyncRepQuorumConfig syncRepQuorumConfig) {
		insert(syncRepQuorumConfig);
	}

	/**
	 * queryForObject needs exactly one matching row. None is caught and logged, giving null, while
	 * duplicate host names throw to the caller.
	 */
	@Override
	public SyncRepQuorumConfig findByHost(String partnerHostName) {
		final String sql = "SELECT * FROM syncrep_quorum WHERE host_name=?";
		Object[] args = { partnerHostName };
		SyncRepQuorumConfig quorumConfig = null;
		try {
			quorumConfig = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.error("Unable to find account for partner. host:{}, error:{}", partnerHostName, erdae.getMessage());
		}
		return quorumConfig;
	}

	@Override
	public void deleteSyncRepQuorum() {
		// Clears the whole table. Failures are logged and rethrown.
		final String sql = "DELETE FROM syncrep_quorum";
		try {
			getSimpleJdbcTemplate().update(sql);
		} catch (RuntimeException e) {
			logger.error("Unable to delete the quorum entry.", e);
			throw e;
		}
	}

	/**
	 * Delegates to update, so the given witness values overwrite every row, not one matched by
	 * host name.
	 */
	@Override
	public void editQuorumWitness(SyncRepQuorumConfig syncRepQuorumConfig) {
		update(syncRepQuorumConfig);

	}

}
