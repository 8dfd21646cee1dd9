/*
 * Holds the values for one pool's storage capabilities: an ID, a display name and six lists of
 * codes for features, actions, element types and usage. The list setters take int arrays and
 * convert each entry to UnsignedInteger16, and the getters return the stored arrays themselves, so
 * callers share them.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ConcretePoolStorageCapabilitiesData extends BaseData 
{
	/**
	 * Every field stays null until its setter is called; the array getters can return null.
	 */
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16[] mSupportedStoragePoolFeatures;
	protected UnsignedInteger16[] mSupportedSynchronousActions;
	protected UnsignedInteger16[] mSupportedStorageElementTypes;
	protected UnsignedInteger16[] mSupportedAsynchronousActions;
	protected UnsignedInteger16[] mSupportedStorageElementFeatures;
	protected UnsignedInteger16[] mSupportedStoragePoolUsage;
	
	/**
	 * The property list goes to BaseData unchanged.
	 */
	public ConcretePoolStorageCapabilitiesData( final String[] pPropertyList )
	{
		super( pPropertyList );	
	}
	
	public String getInstanceID()
	{
		return mInstanceID;
	}

	public String getElementName()
	{
		return mElementName;
	}

	/**
	 * Returns the stored array, not a copy, so changes the caller makes are seen by this object.
	 */
	public UnsignedInteger16[] getSupportedStoragePoolFeatures()
	{
		return mSupportedStoragePoolFeatures;
	}

	public UnsignedInteger16[] getSupportedSynchronousActions()
	{
		return mSupportedSynchronousActions;
	}

	public UnsignedInteger16[] getSupportedStorageElementTypes()
	{
		return mSupportedStorageElementTypes;
	}

	public UnsignedInteger16[] getSupportedAsynchronousActions()
	{
		return mSupportedAsynchronousActions;
	}

	public UnsignedInteger16[] getSupportedStorageElementFeatures()
	{
		return mSupportedStorageElementFeatures;
	}

	public UnsignedInteger16[] getSupportedStoragePoolUsage()
	{
		return mSupportedStoragePoolUsage;
	}

	public void setInstanceID(String instanceID)
	{
		mInstanceID = instanceID;
	}

	public void setElementName(String elementName)
	{
		mElementName = elementName;
	}

	/**
	 * A null input leaves any earlier value in place. Otherwise the array is rebuilt entry by
	 * entry, so {4, 5} becomes two UnsignedInteger16 values. The UnsignedInteger16 constructor
	 * rejects values outside the unsigned 16-bit range.
	 */
	public void setSupportedAsynchronousActions( final int[] asyncActionsIn )
	{
		if ( null != asyncActionsIn)
		{
			mSupportedAsynchronousActions = new UnsignedInteger16[ asyncActionsIn.length ];
			for( int i = 0; i < asyncActionsIn.length; i ++ )
			{ 
				mSupportedAsynchronousActions[ i ] = new UnsignedInteger16( asyncActionsIn[ i ] );
			}
		}
	}

	/**
	 * Follows the same rules: a null input is ignored, and each value must fit in an unsigned 16
	 * bits.
	 */
	public void setSupportedStorageElementFeatures( final int[] elFeaturesIn )
	{
		if ( null != elFeaturesIn )
		{
			mSupportedStorageElementFeatures = new UnsignedInteger16[ elFeaturesIn.length];
			for( int i = 0; i < elFeaturesIn.length; i ++ )
			{
				mSupportedStorageElementFeatures[ i ] = new UnsignedInteger16( elFeaturesIn[ i ] );
			}
		}
	}

	public void setSupportedStorageElementTypes( final int[] elementTypesIn )
	{
		if ( null != elementTypesIn )
		{
			mSupportedStorageElementTypes = new UnsignedInteger16[ elementTypesIn.length ];
			for ( int i = 0; i < elementTypesIn.length; i++ )
			{
				mSupportedStorageElementTypes[ i ] = new UnsignedInteger16( elementTypesIn[i] );
			}
		}
	}

	public void setSupportedStoragePoolFeatures( final int[] featuresIn )
	{
		if ( null != featuresIn )
		{
			mSupportedStoragePoolFeatures = new UnsignedInteger16[ featuresIn.length ];
			for ( int i = 0; i < featuresIn.length; i++ )
			{
				mSupportedStoragePoolFeatures[ i ] = new UnsignedInteger16( featuresIn[i]);
			}
		}
	}

	/**
	 * A zero-length input stores an empty array, which differs from the null left by never calling
	 * the setter.
	 */
	public void setSupportedStoragePoolUsage( final int[] usagesIn )
	{
		if ( null != usagesIn)
		{
			mSupportedStoragePoolUsage = new UnsignedInteger16[ usagesIn.length ];
			for ( int i = 0; i < usagesIn.length; i++ )
			{
				mSupportedStoragePoolUsage[ i ] = new UnsignedInteger16( usagesIn[i] );
			}
		}
	}

	public void setSupportedSynchronousActions( final int[] syncActionsIn )
	{
		if ( null != syncActionsIn )
		{
			mSupportedSynchronousActions = new UnsignedInteger16[ syncActionsIn.length ];
			for ( int i = 0; i < syncActionsIn.length; i++ )
			{
				mSupportedSynchronousActions[ i ] = new UnsignedInteger16( syncActionsIn[i] );
			}
		}
	}
}
