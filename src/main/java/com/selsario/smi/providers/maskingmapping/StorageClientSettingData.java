/*
 * Holds the values for one storage client setting: an InstanceID key, an element name, and the
 * client type codes with their descriptions. The two array fields start as empty arrays rather
 * than null, and the client types can be set either as UnsignedInteger16 values or converted from
 * plain ints.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class StorageClientSettingData extends BaseData {
    private String instanceID;
    private String elementName;
    /**
     * Protected and starts empty, so a setting whose types are never set still reports an empty
     * array.
     */
    protected UnsignedInteger16[] clientTypes = new UnsignedInteger16[0];
    private String[] otherClientTypeDescriptions = new String[0];

    public StorageClientSettingData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getElementName() {
        return elementName;
    }
    public UnsignedInteger16[] getClientTypes() {
        return clientTypes;
    }
    public String[] getOtherClientTypeDescriptions() {
        return otherClientTypeDescriptions;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
    public void setClientTypes(UnsignedInteger16[] clientTypes) {
        this.clientTypes = clientTypes;
    }
    /**
     * A null argument leaves the current array unchanged. Otherwise each int is wrapped in turn,
     * so {2, 3} becomes two UnsignedInteger16 values; a value outside 0 to 65535 is rejected by
     * the UnsignedInteger16 constructor.
     */
    public void setClientTypes(int[] client) {
        if(client != null)
        {
            clientTypes = new UnsignedInteger16[client.length];
            for(int i = 0; i < client.length; i++)
            {
                clientTypes[i] = new UnsignedInteger16(client[i]);
            }
        }
    }
    public void setOtherClientTypeDescriptions(String[] otherClientTypeDescriptions) {
        this.otherClientTypeDescriptions = otherClientTypeDescriptions;
    }
}
