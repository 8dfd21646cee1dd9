/*
 * Holds the customer address, the contact, a second FRU address and the mail server settings, with
 * accessors that do no checks. CustomerInfoService fills it from the cu.info properties file and
 * writes it back. On both read and save, that service copies the customer address over the FRU
 * fields when customerFRUAssetSync is true.
 */
package com.selsario.skywalk.zebiInfo;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;

/**
 * The customer and contact details of the array (kept in a properties file by CustomerInfoService), with the mail server settings used to reach the contact.
 */
public class CustomerInfo extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * saveCustomerInfo rejects a blank customerName or contactEmail, and custInfoPopulated reports
	 * the record as complete only when both are non-blank.
	 */
	private String customerName;
	private String customerStreet;
	private String customerCity;
	private String customerState;
	private String customerCountry;
	private String customerZipcode;
	private String contactName;
	private String contactPhone;
	private String contactEmail;
	/**
	 * Whenever customerFRUAssetSync is true, the five FRU fields are overwritten by the matching
	 * customer address fields, so values set here are lost.
	 */
	private String customerFRUStreet;
	private String customerFRUCity;
	private String customerFRUState;
	private String customerFRUCountry;
	private String customerFRUZipcode;
	/**
	 * Stored in the file as a quoted true or false and read back with Boolean.parseBoolean, so a
	 * missing entry leaves it false.
	 */
	private boolean customerFRUAssetSync;
	/**
	 * Not stored in cu.info: fetchCustomerInfo fills it from SMTPConfigService with the password
	 * replaced by asterisks, and saveCustomerInfo does not write it.
	 */
	private SMTPConfig smtpConfig;

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerStreet() {
		return customerStreet;
	}

	public void setCustomerStreet(String customerStreet) {
		this.customerStreet = customerStreet;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	public String getCustomerCountry() {
		return customerCountry;
	}

	public void setCustomerCountry(String customerCountry) {
		this.customerCountry = customerCountry;
	}

	public String getCustomerZipcode() {
		return customerZipcode;
	}

	public void setCustomerZipcode(String customerZipcode) {
		this.customerZipcode = customerZipcode;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getCustomerFRUStreet() {
		return customerFRUStreet;
	}

	public void setCustomerFRUStreet(String customerFRUStreet) {
		this.customerFRUStreet = customerFRUStreet;
	}

	public String getCustomerFRUCity() {
		return customerFRUCity;
	}

	public void setCustomerFRUCity(String customerFRUCity) {
		this.customerFRUCity = customerFRUCity;
	}

	public String getCustomerFRUState() {
		return customerFRUState;
	}

	public void setCustomerFRUState(String customerFRUState) {
		this.customerFRUState = customerFRUState;
	}

	public String getCustomerFRUCountry() {
		return customerFRUCountry;
	}

	public void setCustomerFRUCountry(String customerFRUCountry) {
		this.customerFRUCountry = customerFRUCountry;
	}

	public String getCustomerFRUZipcode() {
		return customerFRUZipcode;
	}

	public void setCustomerFRUZipcode(String customerFRUZipcode) {
		this.customerFRUZipcode = customerFRUZipcode;
	}

	public boolean isCustomerFRUAssetSync() {
		return customerFRUAssetSync;
	}

	/**
	 * saveCustomerInfo reads this flag before writing to decide whether to copy the address, so
	 * set it before saving.
	 */
	public void setCustomerFRUAssetSync(boolean customerFRUAssetSync) {
		this.customerFRUAssetSync = customerFRUAssetSync;
	}

	public SMTPConfig getSmtpConfig() {
		return smtpConfig;
	}

	public void setSmtpConfig(SMTPConfig smtpConfig) {
		this.smtpConfig = smtpConfig;
	}

}
