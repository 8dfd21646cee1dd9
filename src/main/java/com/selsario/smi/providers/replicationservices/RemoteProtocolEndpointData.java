/*
 * Holds the values of one remote protocol endpoint: four identifying strings, an interface type, a
 * free-text type description and a status list, with setters converting plain ints into
 * UnsignedInteger16 values.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class RemoteProtocolEndpointData extends BaseData {
    
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;
	/**
	 * Null until setProtocolIFType is called.
	 */
	protected UnsignedInteger16 mProtocolIFType;
	protected String mOtherTypeDescription;
	/**
	 * Stays null when no status has been set or only null was passed.
	 */
	protected UnsignedInteger16[] mOperationalStatus;
	
	public RemoteProtocolEndpointData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getSystemCreationClassName() { return mSystemCreationClassName; }
	public String getSystemName() { return mSystemName; }
	public String getCreationClassName() { return mCreationClassName; }
	public String getName() { return mName; }
	public UnsignedInteger16 getProtocolIFType() { return mProtocolIFType; }
	public String getOtherTypeDescription() { return mOtherTypeDescription; }
	public UnsignedInteger16[] getOperationalStatus() { return mOperationalStatus; }
	
	public void setSystemCreationClassName(String systemCreationClassName) { mSystemCreationClassName = systemCreationClassName; }
	public void setSystemName(String systemName) { mSystemName = systemName; }
	public void setCreationClassName(String creationClassName) { mCreationClassName = creationClassName; }
	public void setName(String name) { mName = name; }
	/**
	 * The int is wrapped as UnsignedInteger16, so it must lie in 0 to 65535 or that constructor
	 * rejects it.
	 */
	public void setProtocolIFType(int protocolIFType) { mProtocolIFType = new UnsignedInteger16(protocolIFType); }
	public void setOtherTypeDescription(String otherTypeDescription) { mOtherTypeDescription = otherTypeDescription; }
	/**
	 * Converts element by element into a new array of the same length; for example {2, 6} becomes
	 * two UnsignedInteger16 values, 2 and 6.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
            // A null argument leaves the previous value in place instead of clearing it, while an
            // empty array stores an empty array.
            if (null != operationalStatus) {
                mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
                for (int i = 0; i < operationalStatus.length; i++) {
                    mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
                }
            }
        }
	

}
