package com.selsario.skywalk.service.smb.service;

import java.util.List;

/**
 * SMB server settings of a node; the peer node is reached through this interface.
 */
public interface ISMBService {

    public List<String> getSMBConfiguredForbiddenIPs();

    public boolean deleteSMBConfiguredForbiddenIPs(List<String> ips);

    public boolean addSMBConfiguredForbiddenIPs(List<String> ips);

    public String getSMBProtocolMode();

    /**
     * Sets the protocol mode on this node only.
     */
    public void setSMBProtocol(String smbProtocolMode);

    public void enableRestrictAnonymous();

    public void disableRestrictAnonymous();

    public void enableRestrictGuest();

    public void disableRestrictGuest();

    public boolean isRestrictAnonymousEnabled();

    public boolean isRestrictGuestEnabled();
}
