/*
 * Holds the five strings that describe a disk product, each read and set through its own accessor
 * pair.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseData;

public class DiskProductData extends BaseData {
	
		/**
		 * The fields have package access, so classes in this package can also reach them without
		 * the accessors.
		 */
		String name;
		String IdentifyingNumber;
		String Vendor;
		String Version;
		String ElementName;
		

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getIdentifyingNumber() {
			return IdentifyingNumber;
		}
		public void setIdentifyingNumber(String identifyingNumber) {
			this.IdentifyingNumber = identifyingNumber;
		}
		public String getVendor() {
			return Vendor;
		}
		public void setVendor(String vendor) {
			this.Vendor = vendor;
		}
		public String getVersion() {
			return Version;
		}
		public void setVersion(String version) {
			this.Version = version;
		}
		public String getElementName() {
			return ElementName;
		}
		public void setElementName(String elementName) {
			this.ElementName = elementName;
		}
		/**
		 * The constructor is protected, so only this package and subclasses can create one; it
		 * forwards the requested property list to the base class.
		 */
		protected DiskProductData(String[] pPropertyList) {
			super(pPropertyList);
		}
		
		
	
}
