/*
 * Lists customer and contact fields, including a separate set of FRU address fields, and maps a
 * name back to its constant.
 */
package com.selsario.skywalk.zebiInfo;

public enum CustomerInfoField {
	CUSTOMER_NAME,
	CUSTOMER_CITY,
	CUSTOMER_STATE,
	CUSTOMER_COUNTRY,
	CONTACT_NAME,
	CONTACT_PHONE,
	CONTACT_EMAIL,
	CUSTOMER_STREET,
	CUSTOMER_ZIPCODE,
	CUSTOMER_FRU_STREET,
	CUSTOMER_FRU_CITY,
	CUSTOMER_FRU_STATE,
	CUSTOMER_FRU_COUNTRY,
	CUSTOMER_FRU_ZIPCODE,
	CUSTOMER_FRU_ASSET_SYNC
	;
	
	/**
	 * Compares n exactly, case included, with each constant's name; unlike valueOf it returns null
	 * rather than throwing for an unknown or null name.
	 */
	public static CustomerInfoField fromName(String n) {
		for(CustomerInfoField f : CustomerInfoField.class.getEnumConstants()) {
			if (f.toString().equals(n)) return f;
		}
		
		return null;
	}
}
