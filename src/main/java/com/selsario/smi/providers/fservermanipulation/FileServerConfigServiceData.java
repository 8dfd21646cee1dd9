package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds the four key values and the ElementName of the file server configuration service. Each
 * field stays null until its setter runs, so all four keys must be set before the provider builds
 * the instance.
 */
public class FileServerConfigServiceData extends BaseData {

	protected String mSystemCreationClassName;
//	-Key
//	-The scoping System's CreationClassName.
	
	protected String mSystemName;
//	-Key
//	-The scoping System's Name.
	
	protected String mCreationClassName;
//	-Key
//	-The CreationClassName indicates the name of the class or the subclass used in the creation of an instance. 
//	-When used with the other key properties of this class, this property allows all instances of this class and its subclasses to be uniquely identified.
	
	protected String mName;
//	-Key
//	-Name of the FileServer Configuration Service.
	
	protected String mElementName;
//	-Generic user friendly name of this Configuration Service.
	
	public FileServerConfigServiceData(String[] pPropertyList){
		// The property list is handed to BaseData unchanged.
		super(pPropertyList);
	}
	
	// Getters
	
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

	// Setters
	
	public void setSystemCreationClassName(String systemCreationClassName) {
		mSystemCreationClassName = systemCreationClassName;
	}

	public void setSystemName(String systemName) {
		mSystemName = systemName;
	}

	public void setCreationClassName(String creationClassName) {
		mCreationClassName = creationClassName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setElementName(String elementName) {
		mElementName = elementName;
	}
}
