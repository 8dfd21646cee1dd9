/*
 * Holds one SATADOM boot device: the constructor fixes name, path, vendor, product and alias, and
 * smartOutput is the only field that can change later.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto;

/**
 * A SATADOM boot device as uploaded: its identity and the SMART output read from it.
 */
public class IC_Satadom {

	private String name;
	private String path;
	private String vendor;
	private String product;
	private String alias;
	private String smartOutput;

	public IC_Satadom(String name, String path, String vendor, String product, String alias) {
		this.name = name;
		this.path = path;
		this.vendor = vendor;
		this.product = product;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getVendor() {
		return vendor;
	}

	public String getProduct() {
		return product;
	}

	public String getAlias() {
		return alias;
	}

	public String getSmartOutput() {
		return smartOutput;
	}

	/**
	 * smartOutput stays null until this setter is called, because the constructor does not take
	 * it.
	 */
	public void setSmartOutput(String smartOutput) {
		this.smartOutput = smartOutput;
	}
}
