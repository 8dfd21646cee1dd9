/*
 * Holds the five strings for one array product. ArrayProductProvider fills all of them from its
 * services, then reads Name, IdentifyingNumber, Vendor and Version back as the CIM keys and
 * ElementName as the only non-key property.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseData;

public class ArrayProductData extends BaseData {
	
		private String mName;
		private String mIdentifyingNumber;
		private String mVendor;
		private String mVersion;
		private String mElementName;
		
		
		
		/**
		 * Passes the requested property list of the enumeration straight to the base class.
		 */
		public ArrayProductData(String[] pPropertyList) {
			super(pPropertyList);
		}

		public String getName() {
			return mName;
		}
		public String getIdentifyingNumber() {
			return mIdentifyingNumber;
		}
		public String getVendor() {
			return mVendor;
		}
		public String getVersion() {
			return mVersion;
		}
		
		
		public String getElementName() {
			return mElementName;
		}
		
		
		
		public void setName(String name) {
			this.mName = name;
		}
		public void setIdentifyingNumber(String identifyingNumber) {
			this.mIdentifyingNumber = identifyingNumber;
		}
		public void setVendor(String vendor) {
			this.mVendor = vendor;
		}
		public void setVersion(String version) {
			this.mVersion = version;
		}
		
		
		
		
		public void setElementName(String elementName) {
			this.mElementName = elementName;
		}
		
}
