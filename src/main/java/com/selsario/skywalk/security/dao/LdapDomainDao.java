/*
 * Declares LDAP domain lookups on top of the generic BaseDao operations: by domain name, by
 * NetBIOS name, by domain-name prefix, and loading all domains or only enabled ones.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.security.dto.LdapDomain;

import java.util.List;

public interface LdapDomainDao extends BaseDao<LdapDomain> {
    LdapDomain findByDomainName(String domainName);

    LdapDomain findByNetbiosName(String netbiosName);

    List<LdapDomain> findByDomainNameStartsWith(String prefix);

    @Override
    List<LdapDomain> loadAll();

    List<LdapDomain> loadAllEnabled();
}
