/*
 * Carries the network settings of two local hosts, named A and B, together with cluster management
 * name and address, resource groups and an NPIV port list, plus flags that travel with the data.
 * It is a getter/setter holder with no logic. The resource group list starts as an empty list and
 * every other field starts null or false.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.dto.ResourceGroup;

import java.util.ArrayList;
import java.util.List;

public class ArrayNetworkConfig extends BaseDomain{
    private static final long serialVersionUID = 1L;

    //local hosts
    private NetworkConfiguration networkConfigA;
    /**
     * Second host's configuration, paired with networkConfigA. The class never links or compares
     * the two.
     */
    private NetworkConfiguration networkConfigB;

    /**
     * Two separate flags. This class never derives one from the other, so callers must set each
     * one.
     */
    private boolean networkConfigSync;
    private boolean networkConfigSyncActualStatus;

    /**
     * Starts as an empty ArrayList, so the getter returns non-null unless setResourceGroupList is
     * given null. npivPortList, by contrast, starts null.
     */
    private List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

    //cluster
    private String arrayMgmtHostName;
    private String arrayMgmtAddress;

    //NPIV config
    private List<FcHbaPort> npivPortList;

    /**
     * Both flags default to false and are only stored here. Any decision to save network or NPIV
     * data is made by whoever reads them.
     */
    private boolean saveNetwork;
    private boolean saveNpiv;

    public NetworkConfiguration getNetworkConfigA() {
        return networkConfigA;
    }

    public void setNetworkConfigA(NetworkConfiguration networkConfigA) {
        this.networkConfigA = networkConfigA;
    }

    public NetworkConfiguration getNetworkConfigB() {
        return networkConfigB;
    }

    public void setNetworkConfigB(NetworkConfiguration networkConfigB) {
        this.networkConfigB = networkConfigB;
    }

    public boolean isNetworkConfigSync() {
        return networkConfigSync;
    }

    public void setNetworkConfigSync(boolean networkConfigSync) {
        this.networkConfigSync = networkConfigSync;
    }

    public boolean isNetworkConfigSyncActualStatus() {
        return networkConfigSyncActualStatus;
    }

    public void setNetworkConfigSyncActualStatus(boolean networkConfigSyncActualStatus) {
        this.networkConfigSyncActualStatus = networkConfigSyncActualStatus;
    }

    public List<ResourceGroup> getResourceGroupList() {
        return resourceGroupList;
    }

    public void setResourceGroupList(List<ResourceGroup> resourceGroupList) {
        this.resourceGroupList = resourceGroupList;
    }

    public String getArrayMgmtHostName() {
        return arrayMgmtHostName;
    }

    public void setArrayMgmtHostName(String arrayMgmtHostName) {
        this.arrayMgmtHostName = arrayMgmtHostName;
    }

    public String getArrayMgmtAddress() {
        return arrayMgmtAddress;
    }

    public void setArrayMgmtAddress(String arrayMgmtAddress) {
        this.arrayMgmtAddress = arrayMgmtAddress;
    }

    public List<FcHbaPort> getNpivPortList() {
        return npivPortList;
    }

    public void setNpivPortList(List<FcHbaPort> npivPortList) {
        this.npivPortList = npivPortList;
    }


    public boolean isSaveNetwork() {
        return saveNetwork;
    }

    public void setSaveNetwork(boolean saveNetwork) {
        this.saveNetwork = saveNetwork;
    }

    public boolean isSaveNpiv() {
        return saveNpiv;
    }

    public void setSaveNpiv(boolean saveNpiv) {
        this.saveNpiv = saveNpiv;
    }
}
