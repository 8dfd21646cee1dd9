/*
 * Holds the values of a capabilities record: an identifier, a name, two lists of unsigned 16-bit
 * codes and a 64-bit clock tick interval. The array setters convert plain int arrays element by
 * element, and the interval setter parses a decimal string, so range errors surface when a value
 * is set.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class FSStatisticsServiceConfigCapabilitiesData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 [] mElementTypesSupported;
	protected UnsignedInteger16 [] mSynchronousMethodsSupported;
	protected UnsignedInteger64 mClockTickInterval;
	
	public FSStatisticsServiceConfigCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getInstanceID() {
		return mInstanceID;
	}
	
	public String getElementName() {
		return mElementName;
	}
	
	public UnsignedInteger16[] getElementTypesSupported() {
		return mElementTypesSupported;
	}
	
	public UnsignedInteger16[] getSynchronousMethodsSupported() {
		return mSynchronousMethodsSupported;
	}
	
	public UnsignedInteger64 getClockTickInterval() {
		return mClockTickInterval;
	}
	
	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}
	
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	
	/**
	 * A null array is ignored and leaves any earlier value in place, while an empty array yields
	 * an empty list. Each element is range-checked: {2, 70000} throws on the second element and
	 * leaves the field holding a new array whose index 1 is still null.
	 */
	public void setElementTypesSupported(int[] elementTypesSupported) {
		if (null != elementTypesSupported) {
			mElementTypesSupported = new UnsignedInteger16[elementTypesSupported.length];
			for (int i = 0; i < elementTypesSupported.length; i++) {
				mElementTypesSupported[i] = new UnsignedInteger16(elementTypesSupported[i]);
			}
		}
	}
	
	public void setSynchronousMethodsSupported(int[] synchronousMethodsSupported) {
		if (null != synchronousMethodsSupported) {
			mSynchronousMethodsSupported = new UnsignedInteger16[synchronousMethodsSupported.length];
			for (int i = 0; i < synchronousMethodsSupported.length; i++) {
				mSynchronousMethodsSupported[i] = new UnsignedInteger16(synchronousMethodsSupported[i]);
			}
		}
	}
	
	/**
	 * UnsignedInteger64 parses the string as a decimal number and throws NumberFormatException for
	 * text that is not a number or that lies outside 0 to 2^64-1.
	 */
	public void setClockTickInterval(String clockTickInterval) {
		this.mClockTickInterval = new UnsignedInteger64(clockTickInterval);
	}
}
