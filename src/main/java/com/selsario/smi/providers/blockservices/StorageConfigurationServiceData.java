/*
 * Plain holder for four string identity values of a storage configuration service record, whose
 * setters store their arguments as given, null included.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

public class StorageConfigurationServiceData extends BaseData {
	/**
	 * These fields are protected, so subclasses can set them directly without the setters; all
	 * stay null until set.
	 */
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;

	/**
	 * Constructor.
	 * 
	 * @param pPropertyList
	 *            List of properties which the caller wants.
	 */
	public StorageConfigurationServiceData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public String getSystemCreationClassName() {
		return mSystemCreationClassName;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public String getCreationClassName() {
		return mCreationClassName;
	}

	public String getName() {
		return mName;
	}


	public void setSystemCreationClassName(String systemCreationClassName) {
		this.mSystemCreationClassName = systemCreationClassName;
	}

	public void setSystemName(String systemName) {
		this.mSystemName = systemName;
	}

	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName = creationClassName;
	}

	public void setName(String name) {
		this.mName = name;
	}
}
