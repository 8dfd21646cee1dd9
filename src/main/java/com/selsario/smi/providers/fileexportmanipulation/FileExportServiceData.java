package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds one SELSARIO_FileExportService instance: four key values plus ElementName. Fields stay null
 * until their setters are called, and the constructor hands the requested property list to
 * BaseData.
 */
public class FileExportServiceData 
       extends BaseData 
{
	/**
	 * These four fields become the object path keys, in the order SystemCreationClassName,
	 * SystemName, CreationClassName, Name.
	 */
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;
	protected String mElementName;
	
	/**
	 * Constructor
	 * @param pPropertyList array of property names
	 */
	public FileExportServiceData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	/**
	 * @return the mSystemCreationClassName
	 */
	public String getSystemCreationClassName() {
		return mSystemCreationClassName;
	}

	/**
	 * @return the mSystemName
	 */
	public String getSystemName() {
		return mSystemName;
	}

	/**
	 * @return the mCreationClassName
	 */
	public String getCreationClassName() {
		return mCreationClassName;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mElementName
	 */
	public String getElementName() {
		return mElementName;
	}

	/**
	 * @param systemCreationClassName the mSystemCreationClassName to set
	 */
	public void setSystemCreationClassName(String systemCreationClassName) {
		this.mSystemCreationClassName = systemCreationClassName;
	}

	/**
	 * @param systemName the mSystemName to set
	 */
	public void setSystemName(String systemName) {
		this.mSystemName = systemName;
	}

	/**
	 * @param creationClassName the mCreationClassName to set
	 */
	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName = creationClassName;
	}

	/**
	 * @param name the mName to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @param elementName the mElementName to set
	 */
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
}
