/*
 * Holds CHAP credentials and an alias for an iSCSI initiator, on top of the fields shared through
 * BaseInitiator; the constructor stamps a subclass type string so generic initiator handling can
 * tell this kind apart.
 */
package com.selsario.skywalk.iscsi.dto;

import com.selsario.skywalk.project.dto.BaseInitiator;

public class IscsiInitiator extends BaseInitiator {

    private static final long serialVersionUID = -6223325967000002141L;

    private String chapUserName;
    private String chapSecret;
    private String alias;

    public IscsiInitiator() {
        // Set in the no-argument constructor so every instance carries its type tag, including
        // ones a framework builds reflectively.
        setSubclassType("iscsiInitiator");
    }

    public String getChapUserName() {
        return chapUserName;
    }

    public void setChapUserName(String chapUserName) {
        this.chapUserName = chapUserName;
    }

    public String getChapSecret() {
        return chapSecret;
    }

    public void setChapSecret(String chapSecret) {
        this.chapSecret = chapSecret;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
