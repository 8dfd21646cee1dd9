/*
 * Holds five strings for one service record. The constructor sets none of them, so each stays null
 * until its setter runs, and each getter returns the stored reference.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds the key and naming strings of one SELSARIO_FSConfigService instance.
 */
public class FSConfigServiceData extends BaseData {
	
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;
	protected String mElementName;
	
	public FSConfigServiceData(String[] pPropertyList) {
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

	public String getElementName() {
		return mElementName;
	}

	/**
	 * Setters store the argument without checks, so null and empty strings are kept as given.
	 */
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

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
}
