package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds the values for one SELSARIO_ExpansionShelfProduct instance. Name, IdentifyingNumber, Vendor
 * and Version become its keys. The property list is handed on to BaseData.
 */
public class ExpansionShelfProductData extends BaseData {

	private String name;
	private String identifyingNumber;
	private String vendor;
	private String version;
	private String elementName;

	public ExpansionShelfProductData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public String getName() {
		return this.name;
	}

	public String getIdentifyingNumber() {
		return this.identifyingNumber;
	}

	public String getVendor() {
		return this.vendor;
	}

	public String getVersion() {
		return this.version;
	}

	public String getElementName() {
		return this.elementName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIdentifyingNumber(String identifyingNumber) {
		this.identifyingNumber = identifyingNumber;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
}
