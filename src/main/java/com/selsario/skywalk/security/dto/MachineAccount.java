/*
 * Record of a pairing with a peer host: local and peer host names, peer id, shared key, enabled
 * flag and peer details such as management IPs, serial key, model and version. equals treats two
 * accounts as equal when they are the same object or agree on the id and the host, key and peer
 * fields.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.ObjectUtil;

import java.util.List;

public class MachineAccount extends BaseDomain {

    private static final long serialVersionUID = -1164019225624462318L;
    private String peerHostName;
    private String peerHostId;
    private String myHostName;
    private String sharedKey;
    private String description;
    /**
     * Boxed, so it may be null; isEnabled and getEnabled both return it as is, and unboxing a null
     * in a caller throws NullPointerException.
     */
    private Boolean enabled;
    private String peerZebiName;
    private List<String> peerManagementIpList;
    private String peerZebiSerialKey;
    private String createdUser;
    private String modelNumber;
    private String zebiVersion;

    public String getPeerHostName() {
        return peerHostName;
    }

    public void setPeerHostName(String peerHostName) {
        this.peerHostName = peerHostName;
    }

    public String getMyHostName() {
        return myHostName;
    }

    public void setMyHostName(String myHostName) {
        this.myHostName = myHostName;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPeerHostId() {
        return peerHostId;
    }

    public void setPeerHostId(String peerHostId) {
        this.peerHostId = peerHostId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPeerZebiName() {
        return peerZebiName;
    }

    public void setPeerZebiName(String zebiHostname) {
        this.peerZebiName = zebiHostname;
    }

    public List<String> getPeerManagementIpList() {
        return peerManagementIpList;
    }

    public void setPeerManagementIpList(List<String> zebiManagementIpList) {
        this.peerManagementIpList = zebiManagementIpList;
    }

    public String getPeerZebiSerialKey() {
        return peerZebiSerialKey;
    }

    public void setPeerZebiSerialKey(String zebiSerialKey) {
        this.peerZebiSerialKey = zebiSerialKey;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getZebiVersion() {
        return zebiVersion;
    }

    public void setZebiVersion(String zebiVersion) {
        this.zebiVersion = zebiVersion;
    }

    /**
     * Compares the peer host name to a fixed marker string; peerHostName must be non-null since
     * equals is called on it.
     */
    public boolean isReservedAccount(){
        return getPeerHostName().equals("account_reserved_for_zebi_ha");
    }

    /**
     * Returns false for null or any non-MachineAccount. Compares the id plus peerHostName,
     * myHostName, sharedKey, peerHostId, enabled, peerZebiName, peerManagementIpList and
     * peerZebiSerialKey through ObjectUtil.equals2; description, createdUser, modelNumber and
     * zebiVersion do not affect the result.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MachineAccount)) {
            return false;
        }

        MachineAccount account = (MachineAccount) obj;

        return ((this == obj) ||
            (ObjectUtil.equals2(getId(), account.getId()) && ObjectUtil.equals2(peerHostName, account.peerHostName)&&ObjectUtil.equals2(myHostName, account.myHostName)&&
                ObjectUtil.equals2(sharedKey, account.sharedKey)&&ObjectUtil.equals2(peerHostId, account.peerHostId)&&ObjectUtil.equals2(enabled, account.enabled)&&
                ObjectUtil.equals2(peerZebiName, account.peerZebiName)&&ObjectUtil.equals2(peerManagementIpList, account.peerManagementIpList)&&
                ObjectUtil.equals2(peerZebiSerialKey, account.peerZebiSerialKey)));
    }

}
