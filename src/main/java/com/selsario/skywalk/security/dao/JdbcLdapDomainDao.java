/*
 * Persists LDAP domain settings in the ldap_domain table through Spring JDBC, with one row mapper
 * turning every result row into an LdapDomain. Inserts copy the generated id back onto the object.
 * Updates rewrite a row by id and keep the stored admin password when the object carries none.
 * Name lookups compare lowercased values, so matching ignores case, and single-row lookups turn an
 * empty result into null.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.LdapDomain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcLdapDomainDao extends JdbcBaseDao<LdapDomain> implements LdapDomainDao {
    private static final String TABLE = "ldap_domain";

    public JdbcLdapDomainDao() {
        super(LdapDomain.class, TABLE);
        rowMapper = new RoleRowMapper();
    }

    /**
     * Copies every column, including the stored admin password, into a new LdapDomain. A SQL NULL
     * in a boolean or int column comes back as false or 0 through the JDBC getters.
     */
    class RoleRowMapper implements RowMapper<LdapDomain> {
        @Override
        public LdapDomain mapRow(ResultSet rs, int rowNum) throws SQLException {
            LdapDomain ldapDomain = new LdapDomain();
            ldapDomain.setId(rs.getLong("id"));
            ldapDomain.setDomain(rs.getString("domain"));
            ldapDomain.setNetbios(rs.getString("netbios_name"));
            ldapDomain.setAdminUsername(rs.getString("admin_username"));
            ldapDomain.setAdminPassword(rs.getString("admin_password"));
            
            ldapDomain.setRootDn(rs.getString("root_dn"));
            ldapDomain.setAutoDiscoverUrl(rs.getBoolean("auto_discover_url"));
            ldapDomain.setLdapServerUrl(rs.getString("ldap_server_url"));
            ldapDomain.setUserSearchFilter(rs.getString("user_search_filter"));
            ldapDomain.setUserSearchBase(rs.getString("user_search_base"));
            ldapDomain.setGroupSearchFilter(rs.getString("group_search_filter"));
            ldapDomain.setGroupSearchBase(rs.getString("group_search_base"));
            ldapDomain.setGroupMembershipType(rs.getInt("group_membership_type"));
            ldapDomain.setGroupMembershipAttribute(rs.getString("group_membership_attribute"));
            ldapDomain.setGroupMembershipFilter(rs.getString("group_membership_filter"));

            ldapDomain.setTlsRequired(rs.getBoolean("tls_required"));
            ldapDomain.setSchema(rs.getString("schema"));
            ldapDomain.setEnabled(rs.getBoolean("enabled"));

            return ldapDomain;
        }
    }

    @Override
    public LdapDomain update(LdapDomain ldapDomain) {
        // Null password = don't change
        String sql;
        Object[] args;
        // The two statements differ only in the admin_password column. In each one, the args array
        // must follow the exact placeholder order and end with the id for WHERE, so a new column
        // has to be added to both statements and both arrays.
        if (ldapDomain.getAdminPassword() != null) {
            sql = "UPDATE ldap_domain SET domain=?, admin_username=?, admin_password=?, root_dn=?," +
            		" ldap_server_url=?, user_search_filter=?, group_search_filter=?," +
                    " tls_required=?, schema=?, enabled=?, user_search_base=?, group_search_base=?, " +
                    "group_membership_type=?, group_membership_attribute=?, group_membership_filter=?, netbios_name=?, auto_discover_url=? WHERE id=?";
            args = new Object[] { ldapDomain.getDomain(), ldapDomain.getAdminUsername(), ldapDomain.getAdminPassword(), ldapDomain.getRootDn(),
                    ldapDomain.getLdapServerUrl(), ldapDomain.getUserSearchFilter(), ldapDomain.getGroupSearchFilter(),
                    ldapDomain.isTlsRequired(), ldapDomain.getSchema(), ldapDomain.isEnabled(), ldapDomain.getUserSearchBase(),
                    ldapDomain.getGroupSearchBase(), ldapDomain.getGroupMembershipType(),
                    ldapDomain.getGroupMembershipAttribute(),ldapDomain.getGroupMembershipFilter(), ldapDomain.getNetbios(),ldapDomain.isAutoDiscoverUrl(), ldapDomain.getId() };
        } else {
            sql = "UPDATE ldap_domain SET domain=?, admin_username=?, root_dn=?," +
            		" ldap_server_url=?, user_search_filter=?, group_search_filter=?," +
                    " tls_required=?, schema=?, enabled=?, user_search_base=?, group_search_base=?," +
                    " group_membership_type=?, group_membership_attribute=?, group_membership_filter=?, netbios_name=?, auto_discover_url=? WHERE id=?";
            args = new Object[] { ldapDomain.getDomain(), ldapDomain.getAdminUsername(), ldapDomain.getRootDn(),
                    ldapDomain.getLdapServerUrl(), ldapDomain.getUserSearchFilter(),
                    ldapDomain.getGroupSearchFilter(), ldapDomain.isTlsRequired(), ldapDomain.getSchema(),
                    ldapDomain.isEnabled(), ldapDomain.getUserSearchBase(), ldapDomain.getGroupSearchBase(),
                    ldapDomain.getGroupMembershipType(),ldapDomain.getGroupMembershipAttribute(),
                    ldapDomain.getGroupMembershipFilter(),ldapDomain.getNetbios(),ldapDomain.isAutoDiscoverUrl(), ldapDomain.getId() };
        }

        // The update count is not checked: an id with no row changes nothing, and the argument is
        // still returned.
        this.getSimpleJdbcTemplate().update(sql, args);
        return ldapDomain;
    }

    @Override
    public LdapDomain insert(LdapDomain ldapDomain) {
        // Keys must match the ldap_domain column names. The id is left out so the database
        // generates it, and the admin password is written as given, null included.
        Number key = this
                .getSimpleJdbcInsert()
                .executeAndReturnKey(
                        new MapSqlParameterSource()
                                .addValue("domain", ldapDomain.getDomain())
                                .addValue("netbios_name",ldapDomain.getNetbios())
                                .addValue("admin_username", ldapDomain.getAdminUsername())
                                .addValue("admin_password", ldapDomain.getAdminPassword())
                                .addValue("root_dn", ldapDomain.getRootDn())
                                .addValue("auto_discover_url", ldapDomain.isAutoDiscoverUrl())
                                .addValue("ldap_server_url", ldapDomain.getLdapServerUrl())
                                .addValue("user_search_filter", ldapDomain.getUserSearchFilter())
                                .addValue("user_search_base", ldapDomain.getUserSearchBase())
                                .addValue("group_search_filter", ldapDomain.getGroupSearchFilter())
                                .addValue("group_search_base", ldapDomain.getGroupSearchBase())
                                .addValue("group_membership_type", ldapDomain.getGroupMembershipType())
                                .addValue("group_membership_attribute", ldapDomain.getGroupMembershipAttribute())
                                .addValue("group_membership_filter", ldapDomain.getGroupMembershipFilter())
                                .addValue("tls_required", ldapDomain.isTlsRequired())
                                .addValue("schema", ldapDomain.getSchema())
                                .addValue("enabled", ldapDomain.isEnabled()));
        
        // The generated key goes onto the same object that is returned.
        ldapDomain.setId(key.longValue());

        return ldapDomain;
    }

    @Override
    public void delete(LdapDomain ldapDomain) {
        // Only the id matters here; the object's other fields play no part in the delete.
        Long entityId = ldapDomain.getId();
        deleteById(entityId);
    }

    @Override
    public LdapDomain findByDomainName(String domain) {
        // Lowercasing both the column and the argument makes the match case-insensitive, so
        // "Corp.Example" finds a row stored as "corp.example". A null argument fails on
        // toLowerCase before the query runs.
        String sql = "SELECT * FROM ldap_domain WHERE LOWER(domain)=?";
        Object[] args = new Object[] { domain.toLowerCase() };
        LdapDomain ldapDomain = null;

        try {
            // queryForObject expects exactly one row. Zero rows raise
            // EmptyResultDataAccessException, which is handled below; more than one match raises a
            // different exception that propagates.
            ldapDomain = this.getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            // No match is an ordinary outcome: it is logged at debug level and null is returned.
            logger.debug(erdae.getMessage());
        }
        return ldapDomain;
    }
    
    @Override
    public LdapDomain findByNetbiosName(String netbios) {
        // Same case-insensitive single-row lookup as findByDomainName, against the netbios_name
        // column.
        String sql = "SELECT * FROM ldap_domain WHERE LOWER(netbios_name)=?";
        Object[] args = new Object[] { netbios.toLowerCase() };
        LdapDomain ldapDomain = null;
        
        try {
            ldapDomain = this.getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            logger.debug(erdae.getMessage());
        }
        return ldapDomain;
    }
    
    @Override
    public List<LdapDomain> findByDomainNameStartsWith(String domain) {
        String sql = "SELECT * FROM ldap_domain WHERE LOWER(domain) LIKE ?";
        // Appending % builds a lowercase prefix pattern, so "corp" matches "corp",
        // "corporate.example" and so on.
        Object[] args = new Object[] { domain.toLowerCase()+'%' };
        List<LdapDomain> ldapDomains = null;

        try {
            // query returns a list, which is empty when nothing matches.
            ldapDomains = this.getSimpleJdbcTemplate().query(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            logger.debug(erdae.getMessage());
        }
        return ldapDomains;
    }

    @Override
    public List<LdapDomain> loadAll() {
        // Ordering by id keeps the result order stable between calls, and the empty Object array
        // means no bound parameters.
        String sql = "SELECT * FROM ldap_domain ORDER BY id";
        List<LdapDomain> ldapDomainList = this.getSimpleJdbcTemplate().query(
                sql, rowMapper, new Object[0]);
        return ldapDomainList;
    }

    @Override
    public List<LdapDomain> loadAllEnabled() {
        // Same as loadAll, but limited to rows whose enabled flag is true.
        String sql = "SELECT * FROM ldap_domain WHERE enabled=true ORDER BY id";
        List<LdapDomain> ldapDomainList = this.getSimpleJdbcTemplate().query(
                sql, rowMapper, new Object[0]);
        return ldapDomainList;
    }


}
