/*
 * Holds the identifying strings of a privilege management service: system creation class name,
 * system name, creation class name and name, plus a display element name. A provider fills them
 * through the Set methods and reads them through the getters. The property list goes straight to
 * the base data class, and each field stays null until it is set.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

public class PrivilegeManagementServiceData extends BaseData {
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;
	protected String mElementName;
	// Constructor
	public PrivilegeManagementServiceData(String[] pPropertyList) {
		super( pPropertyList );
	}
	// Getters
	public String getSystemCreationClassName( ) {
		return mSystemCreationClassName;
	}
	public String getSystemName( ) {
		return mSystemName;
	}
	public String getCreationClassName( ) {
		return mCreationClassName;
	}
	public String getName( ) {
		return mName;
	}
	public String getElementName( ) {
		return mElementName;
	}
	// Setters
	public void SetSystemCreationClassName( String systemCreationName ) {
		mSystemCreationClassName = systemCreationName;
	}
	public void SetSystemName( String systemName ) {
		mSystemName = systemName;
	}
	public void SetCreationClassName( String creationClassName ) {
		mCreationClassName = creationClassName;
	}
	public void SetName( String name ) {
		mName = name;
	}
	public void SetElementName( String elementName ) {
		mElementName = elementName;
	}
}
