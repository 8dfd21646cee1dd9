/*
 * Variant of the Exchange 2007 template for Exchange 2010/2013. It keeps every parent default
 * except the LUN name, the type string and the purpose key.
 */
package com.selsario.skywalk.project.dto;

import java.util.HashMap;
import java.util.Map;

public class ExchangeServer20102013ProjectTemplate extends
		ExchangeServer2007ProjectTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * The parent constructor runs first and sets Exchange2007 names. This body then overwrites
	 * them.
	 */
	ExchangeServer20102013ProjectTemplate() {
		lunName = "Exchange2010";
		this.setType("ExchangeServer20102013");
	}

	ExchangeServer20102013ProjectTemplate(Map<String, HashMap<String, String>> summaryPageHiddenProperties) {
		super(summaryPageHiddenProperties);
		lunName = "Exchange2010";
		this.setType("ExchangeServer20102013");
	}

	@Override
	public String projectPurpose() {
		return "exchange_2010_server";
	}

	/**
	 * Behaves exactly like the inherited getter and setter, reading and writing the same protected
	 * field.
	 */
	@Override
	public String getLunName() {
		return lunName;
	}

	@Override
	public void setLunName(String lunName) {
		this.lunName = lunName;
	}

}
