/*
 * Stores accounts for peer hosts in the machine_account table through Spring JDBC. The injected
 * StringEncryptor encrypts the shared key on insert and update and decrypts it when rows are
 * mapped, so objects hold the plain key while the column holds the encrypted one. The peer
 * management IP list is flattened into one comma-separated column on write and split back on read.
 * Lookups by peer host name, peer host id, or both return one account (or null) or a list.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.util.StringEncryptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * JDBC implementation of MachineAccountDao which specifically supports
 * MachineAccounts.
 *
 */
@Repository 
public class JdbcMachineAccountDao extends
		JdbcBaseDao<MachineAccount> implements MachineAccountDao {

	private static final String TABLE = "machine_account";

	/**
	 * Shared by composeList and parseList; changing it would leave lists already stored unreadable
	 * by parseList.
	 */
	public static final String LIST_SEPARATOR = ",";
	
	/**
	 * Injected from the bean named stringEncryptor; it must be present before any row is mapped,
	 * inserted or updated.
	 */
	@Autowired
	@Qualifier("stringEncryptor")
	private StringEncryptor stringEncryptor;
	
	/**
	 * Filled from the zebi.guid property when Spring injects the bean.
	 */
	@Value("${zebi.guid}")
	public String zebiGuid;
	
	public JdbcMachineAccountDao() {
		super(MachineAccount.class, TABLE);
		rowMapper = new MyRowMapper();
	}
	
	private class MyRowMapper implements RowMapper<MachineAccount> {

		@Override
		public MachineAccount mapRow(ResultSet rs, int rowNum) throws SQLException {
			MachineAccount account = new MachineAccount();
			account.setId(rs.getLong("id"));
			account.setPeerHostName(rs.getString("peer_host_name"));
			account.setPeerHostId(rs.getString("peer_host_id"));
			account.setMyHostName(rs.getString("my_host_name"));
			// The column holds what stringEncryptor.encrypt produced in insert or update, so it is
			// decrypted back to the plain key here.
			account.setSharedKey(stringEncryptor.decrypt(rs.getString("shared_key")));
			account.setDescription(rs.getString("description"));
			account.setEnabled(rs.getBoolean("enable"));
			account.setPeerZebiName(rs.getString("peer_zebi_name"));
			account.setPeerManagementIpList(parseList(rs.getString("peer_mgmt_ip")));
			account.setPeerZebiSerialKey(rs.getString("peer_mgmt_key"));
			account.setCreatedUser(rs.getString("created_by"));
			account.setZebiVersion(rs.getString("zebi_version"));
			account.setModelNumber(rs.getString("zebi_model"));
			return account;
		}
		
	}

	@Override
	public MachineAccount insert(MachineAccount account) {
		Number key = this
				.getSimpleJdbcInsert()
				.executeAndReturnKey(
						new MapSqlParameterSource().addValue("peer_host_name",
								account.getPeerHostName())
								.addValue("peer_host_id", account.getPeerHostId())
								.addValue("my_host_name", account.getMyHostName())
								.addValue("shared_key", stringEncryptor.encrypt(account.getSharedKey()))
								.addValue("description",
										account.getDescription())
								.addValue("enable", account.isEnabled())
								.addValue("peer_zebi_name", account.getPeerZebiName())
								.addValue("peer_mgmt_ip", composeList(account.getPeerManagementIpList()))
								.addValue("peer_mgmt_key", account.getPeerZebiSerialKey())
								.addValue("created_by", account.getCreatedUser())
			                    .addValue("zebi_version", account.getZebiVersion())
			                    .addValue("zebi_model",account.getModelNumber()));
		account.setId(key.longValue());
		return account;
	}

	@Override
	public MachineAccount update(MachineAccount account) {

		String sql = "UPDATE machine_account SET peer_host_name=?, peer_host_id=?, enable=?, shared_key=?, "
				+ "my_host_name=?, "
				+ " description=?, peer_zebi_name=?, peer_mgmt_ip=?, peer_mgmt_key=?, created_by=?, "
				+ " zebi_version=?, zebi_model=? "
				+ " WHERE id=?";
		// Every column is rewritten, including shared_key, which is encrypted again from the
		// object's plain key. The values follow the placeholder order and end with the id.
		Object[] args = new Object[] { account.getPeerHostName(), account.getPeerHostId(), account.isEnabled(), stringEncryptor.encrypt(account.getSharedKey()),
				account.getMyHostName(), account.getDescription(), 
				account.getPeerZebiName(), composeList(account.getPeerManagementIpList()), account.getPeerZebiSerialKey(),
				account.getCreatedUser(), account.getZebiVersion(), account.getModelNumber(),  account.getId() };
		getSimpleJdbcTemplate().update(sql, args);
		return account;
		
	}

	@Override
	public MachineAccount findByPeer(String peerHostName) {
		
		String sql = "SELECT * FROM machine_account WHERE peer_host_name=?";
		Object[] args = new Object[] { peerHostName };

		MachineAccount account = null;

		try {
			// Zero rows are logged as an error and give null. More than one row with this name
			// raises a different exception, which is not caught.
			account = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.error("Unable to find account for peer host:{}, error:{}",peerHostName, erdae.getMessage());
		}
		return account;
	}

	@Override
    public MachineAccount findByPeerHostId(String peerHostId) {
        String sql = "SELECT * FROM machine_account WHERE peer_host_id=?";
        Object[] args = new Object[] { peerHostId };

        List<MachineAccount> accounts = null;

        accounts = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        // Several rows may share a peer host id; the first is returned. The query has no ORDER BY,
        // so the database decides which row comes first. No rows gives null after an error log.
        if( accounts != null && accounts.size() > 0) {
            return accounts.get(0);
        } else {
            logger.error("Unable to find peer host account for Array GUID:{}", peerHostId);
            return null;
        }
    }

	@Override
	public List<MachineAccount> loadByPeerId(String peerHostId) {
		// Returns every account for the peer host id, and an empty list when none match.
		String sql = "SELECT * FROM machine_account WHERE peer_host_id=?";
		Object[] args = new Object[] { peerHostId };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);

	}

	@Override
	public MachineAccount findByPeerIdandName(String peerHostId,
			String peerHostname) {
		String sql = "SELECT * FROM machine_account WHERE peer_host_id=? and peer_host_name=?";
		Object[] args = new Object[] { peerHostId, peerHostname };
		MachineAccount account = null;
		try {
			// Both id and name must match. A missing match is logged and yields null, while
			// several matches raise an exception that propagates.
			account = getSimpleJdbcTemplate().queryForObject(
					sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.error("Unable to find peer host account for host:{}, error:{}",peerHostname, erdae.getMessage());
		}
		return account;
	}

	
	// Parse a string for a comma separated list of tokens
	private List<String> parseList(String text) {
    	// The whole text is trimmed, but tokens keep their inner spaces, so "a, b," yields ["a", "
    	// b"]. Blank tokens are dropped, and null text gives an empty list.
    	List<String> list = new ArrayList<String>();
    	
    	if(null != text ) {
    		text = text.trim();
    		String[] strings = text.split(LIST_SEPARATOR);
    		for(String s : strings) {
    			if(s.trim().length() > 0) {
    			   list.add(s);
    			}
    		}
    	}
    	
    	return list;
    }
	
	// Compose list of comma separated strings into a single string
    private String composeList(List<String> dataSet) {
    	// A separator follows every item, so ["a", "b"] becomes "a,b,", and parseList drops the
    	// trailing empty token on read. A null or empty list gives an empty string, not null.
    	StringBuilder sb = new StringBuilder();
    			
    	if(null != dataSet && dataSet.size() > 0) {
    		for(String s : dataSet) {
    			sb.append(s);
    			sb.append(LIST_SEPARATOR);
    		}
    	}
    	
    	return sb.toString();
    }

}
