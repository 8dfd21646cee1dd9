/*
 * Mutable holder for one package. It carries the key fields CreationClassName and Tag plus the
 * manufacturer, model and serial number. Each field stays null until its setter is called.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseData;

/**
 * Data holder for ArrayPackageProvider: the one package of the whole array, keyed by CreationClassName
 * and Tag.
 */
public class ArrayPackageData extends BaseData {

		/**
		 * The fields use an m prefix, but their getters and setters use the plain names.
		 */
		private String mCreationClassName;
		private String mTag;
		private String mManufacturer;
		private String mModel;
		private String mSerialNumber;

		/**
		 * The requested property list is handed to BaseData unchanged.
		 */
		public ArrayPackageData(String[] pPropertyList) {
			super(pPropertyList);
		}

		public String getCreationClassName() {
			return mCreationClassName;
		}
		public String getTag() {
			return mTag;
		}
		public String getManufacturer() {
			return mManufacturer;
		}
		public String getModel() {
			return mModel;
		}
		public String getSerialNumber() {
			return mSerialNumber;
		}

		public void setCreationClassName(String creationClassName) {
			this.mCreationClassName = creationClassName;
		}
		public void setTag(String tag) {
			this.mTag = tag;
		}
		public void setManufacturer(String manufacturer) {
			this.mManufacturer = manufacturer;
		}
		public void setModel(String model) {
			this.mModel = model;
		}
		public void setSerialNumber(String serialNumber) {
			this.mSerialNumber = serialNumber;
		}
}
