/*
 * Carries one disk's string values from PhysicalDiskProvider.getInstrumentationData to
 * generateInstance, which reads them back to build the key and non-key CIM properties. The
 * property list goes unchanged to BaseData, and no setter validates or transforms its input.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

/**
 * Per-disk values that PhysicalDiskProvider turns into a SELSARIO_PhysicalDisk instance.
 * CreationClassName and Tag are the key properties. Any field that is never set stays null.
 */
public class PhysicalDiskData extends BaseData
{
	protected String	mCreationClassName;
	/**
	 * Filled from the disk alias, and the association providers compare it with the Name of the
	 * location and drive instances.
	 */
	protected String	mTag;
	protected String	mManufacturer;
	protected String	mModel;
	/**
	 * Holds the combined id from PhysicalDiskProvider.encodeSerialId, not the raw disk serial.
	 */
	protected String	mSerialNumber;
	/**
	 * The provider puts the product string here as well as in mModel, so the two are normally
	 * equal.
	 */
	protected String	mPartNumber;
	protected String	mDescription;

	public PhysicalDiskData(String[] pPropertyList)
	{
		super(pPropertyList);
	}

	

	public String getCreationClassName()
	{
		return mCreationClassName;
	}

	public String getTag()
	{
		return mTag;
	}

	public String getManufacturer()
	{
		return mManufacturer;
	}

	public String getModel()
	{
		return mModel;
	}

	public String getSerialNumber()
	{
		return mSerialNumber;
	}

	public String getPartNumber()
	{
		return mPartNumber;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setCreationClassName(String creationClassName)
	{
		mCreationClassName = creationClassName;
	}

	public void setTag(String tag)
	{
		mTag = tag;
	}

	public void setManufacturer(String manufacturer)
	{
		mManufacturer = manufacturer;
	}

	public void setModel(String model)
	{
		mModel = model;
	}

	public void setSerialNumber(String serialNumber)
	{
		mSerialNumber = serialNumber;
	}

	public void setPartNumber(String partNumber)
	{
		mPartNumber = partNumber;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}
}
