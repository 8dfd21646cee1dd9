/*
 * Holds the property values of one file export service configuration capabilities instance:
 * InstanceID, ElementName and three uint16 arrays, for the supported synchronous methods, the
 * supported asynchronous methods and the file sharing protocols. Each array setter takes plain
 * ints and converts them one by one into UnsignedInteger16. A null argument leaves the field
 * unchanged, which is null unless set before. The getters return the stored arrays directly.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FESConfigCapabilitiesData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	/**
	 * Unlike the single-protocol data classes, the file sharing protocol field here is an array,
	 * so one instance can report several protocols.
	 */
	protected UnsignedInteger16[] mSupportedSynchronousMethods;
	protected UnsignedInteger16[] mSupportedAsynchronousMethods;
	protected UnsignedInteger16[] mFileSharingProtocol;

	public FESConfigCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16[] getSupportedSynchronousMethods() {
		return mSupportedSynchronousMethods;
	}

	public UnsignedInteger16[] getSupportedAsynchronousMethods() {
		return mSupportedAsynchronousMethods;
	}

	public UnsignedInteger16[] getFileSharingProtocol() {
		return mFileSharingProtocol;
	}

	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}

	/**
	 * Converts element by element, so {x, y} becomes two UnsignedInteger16 values in the same
	 * order. An empty array gives an empty field, and any value outside 0 to 65535 makes the
	 * UnsignedInteger16 constructor throw.
	 */
	public void setSupportedSynchronousMethods(int[] supportedSynchronousMethods) {
		if (null != supportedSynchronousMethods) {
			this.mSupportedSynchronousMethods = new UnsignedInteger16[supportedSynchronousMethods.length];
			for (int i = 0; i < supportedSynchronousMethods.length; i++) {
				this.mSupportedSynchronousMethods[i] = new UnsignedInteger16(
						supportedSynchronousMethods[i]);
			}

		}
	}

	/**
	 * Follows the same rules as the synchronous setter: null leaves the field untouched, order is
	 * kept, and an out-of-range value throws.
	 */
	public void setSupportedAsynchronousMethods(
			int[] supportedAsynchronousMethods) {
		if (null != supportedAsynchronousMethods) {
			this.mSupportedAsynchronousMethods = new UnsignedInteger16[supportedAsynchronousMethods.length];
			for (int i = 0; i < supportedAsynchronousMethods.length; i++) {
				this.mSupportedAsynchronousMethods[i] = new UnsignedInteger16(
						supportedAsynchronousMethods[i]);
			}

		}
	}

	/**
	 * Each protocol code is checked against the uint16 range by the UnsignedInteger16 constructor.
	 * A null argument keeps the previous array.
	 */
	public void setFileSharingProtocol(int[] fileSharingProtocol) {
		if (null != fileSharingProtocol) {
			this.mFileSharingProtocol = new UnsignedInteger16[fileSharingProtocol.length];
			for (int i = 0; i < fileSharingProtocol.length; i++) {
				this.mFileSharingProtocol[i] = new UnsignedInteger16(
						fileSharingProtocol[i]);
			}

		}
	}
}
