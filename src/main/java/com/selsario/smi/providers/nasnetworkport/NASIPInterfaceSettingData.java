/*
 * Carries the values of one SELSARIO_NASIPInterfaceSetting instance from
 * NASIPInterfaceSettingProvider's enumeration to its instance building, and InstanceID alone is
 * the key. The AddressType and IPv6PrefixLength setters convert on entry, to UnsignedInteger16 and
 * UnsignedInteger8, so bad input fails at the setter call.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;

/**
 * Instrumentation data class for SELSARIO_NASIPInterfaceSetting
 */
public class NASIPInterfaceSettingData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	protected String mIPAddress;
	protected UnsignedInteger16 mAddressType;
	protected String mSubnetMask;
	protected UnsignedInteger8 mIPv6PrefixLength;
	public NASIPInterfaceSettingData(String[] pPropertyList) {
		super(pPropertyList);
	}
	public String getInstanceID() {
		return mInstanceID;
	}
	public String getElementName() {
		return mElementName;
	}
	public String getIPAddress() {
		return mIPAddress;
	}
	public UnsignedInteger16 getAddressType() {
		return mAddressType;
	}
	public String getSubnetMask() {
		return mSubnetMask;
	}
	public UnsignedInteger8 getIPv6PrefixLength() {
		return mIPv6PrefixLength;
	}
	public void setInstanceID(String instanceID) {
		this.mInstanceID=instanceID;
	}
	public void setElementName(String elementName) {
		this.mElementName=elementName;
	}
	public void setIPAddress(String iPAddress) {
		this.mIPAddress=iPAddress;
	}
	public void setAddressType(int addressType) {
		this.mAddressType=new UnsignedInteger16(addressType);
	}
	
	public void setSubnetMask(String subnetMask) {
		this.mSubnetMask=subnetMask;
	}
	
	/**
	 * Parses the decimal string, so "64" becomes 64. A non-numeric string or a value outside 0 to
	 * 255 throws NumberFormatException here.
	 */
	public void setIPv6PrefixLength(String iPv6PrefixLength) {
		this.mIPv6PrefixLength=new UnsignedInteger8(iPv6PrefixLength);
	}
	
	
	
}
