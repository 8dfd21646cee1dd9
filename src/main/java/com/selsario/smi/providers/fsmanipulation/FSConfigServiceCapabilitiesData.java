/*
 * Carries what FSConfigServiceCapabilitiesProvider sets for its single capabilities record and
 * reads back to build the CIM instance. The method and file system type lists arrive as int arrays
 * and are stored as CIM unsigned 16-bit arrays, and InitialAvailability is stored the same way as
 * a single value.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the values of the single SELSARIO_FSConfigServiceCapabilities instance; unset fields stay
 * null.
 */
public class FSConfigServiceCapabilitiesData extends BaseData {

	protected String mInstanceID;
	protected String mElementName;
	/**
	 * Stored already converted, so getProperties can pass the array straight into a UINT16 array
	 * property.
	 */
	protected UnsignedInteger16[] mSupportedActualFileSystemTypes;
	protected UnsignedInteger16[] mSupportedSynchronousMethods;
	protected UnsignedInteger16[] mSupportedAsynchronousMethods;
	/**
	 * Null until setInitialAvailability is called.
	 */
	protected UnsignedInteger16 mInitialAvailability;
	
	public FSConfigServiceCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16[] getSupportedActualFileSystemTypes() {
		return mSupportedActualFileSystemTypes;
	}

	public UnsignedInteger16[] getSupportedSynchronousMethods() {
		return mSupportedSynchronousMethods;
	}

	public UnsignedInteger16[] getSupportedAsynchronousMethods() {
		return mSupportedAsynchronousMethods;
	}

	public UnsignedInteger16 getInitialAvailability() {
		return mInitialAvailability;
	}

	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}

	/**
	 * Each list setter ignores a null array and keeps the earlier value. Otherwise it copies the
	 * ints in order into new UnsignedInteger16 objects, so an input such as {3, 4, 5, 6, 7} yields
	 * five elements.
	 */
	public void setSupportedActualFileSystemTypes(int[] supportedActualFileSystemTypes) {
		if (null != supportedActualFileSystemTypes) {
			this.mSupportedActualFileSystemTypes = new UnsignedInteger16[supportedActualFileSystemTypes.length];
			for (int i = 0; i < supportedActualFileSystemTypes.length; i++) {
				this.mSupportedActualFileSystemTypes[i] = new UnsignedInteger16(supportedActualFileSystemTypes[i]);
			}
		}
	}

	public void setSupportedSynchronousMethods(int[] supportedSynchronousMethods) {
		if (null != supportedSynchronousMethods) {
			this.mSupportedSynchronousMethods = new UnsignedInteger16[supportedSynchronousMethods.length];
			for (int i = 0; i < supportedSynchronousMethods.length; i++) {
				this.mSupportedSynchronousMethods[i] = new UnsignedInteger16(supportedSynchronousMethods[i]);
			}
		}
	}

	public void setSupportedAsynchronousMethods(int[] supportedAsynchronousMethods) {
		if (null != supportedAsynchronousMethods) {
			this.mSupportedAsynchronousMethods = new UnsignedInteger16[supportedAsynchronousMethods.length];
			for (int i = 0; i < supportedAsynchronousMethods.length; i++) {
				this.mSupportedAsynchronousMethods[i] = new UnsignedInteger16(supportedAsynchronousMethods[i]);
			}
		}		
	}

	/**
	 * The provider passes 0 here. UnsignedInteger16 accepts only 0 to 65535 and throws
	 * NumberFormatException outside that range.
	 */
	public void setInitialAvailability(int initialAvailability) {
		this.mInitialAvailability = new UnsignedInteger16(initialAvailability);
	}

}
