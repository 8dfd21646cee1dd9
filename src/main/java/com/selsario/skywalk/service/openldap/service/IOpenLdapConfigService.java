package com.selsario.skywalk.service.openldap.service;

import com.selsario.skywalk.service.openldap.dto.OpenLdapConfig;

/**
 * Interface for setting up and cleaning up open-ldap configuration.
 *
 */
public interface IOpenLdapConfigService {

    /**
     * Configure open-ldap on given node
     * @param oc LDAP configuration parameters
     */
    void setUpOpenLdap(OpenLdapConfig oc);

    /**
     * Unconfigure open-ldap on given node
     */
    void unInitOpenLdap();

}
