/*
 * Holds the property values of one primordial pool storage capabilities entry, passing the
 * property list on to BaseData. The array setters convert int arrays element by element into
 * UnsignedInteger16 arrays, which the getters return as stored; scalar values are stored and
 * returned unchanged.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

/**
 * A plain holder with no validation beyond the unsigned range check; fields never set stay null,
 * or false for the boolean.
 */
public class PrimordialPoolStorageCapabilitiesData extends BaseData
{
	/**
	 * @param pPropertyList properties to keep when the instance is filtered
	 */
	public PrimordialPoolStorageCapabilitiesData(String[] pPropertyList)
	{
		super(pPropertyList);
	}
	
	private String               		 mInstanceID;
	private String               		 mElementName;
	private UnsignedInteger16[]   		 mSupportedStoragePoolFeatures;
	private UnsignedInteger16[]   		 mSupportedSynchronousActions;
	private UnsignedInteger16[]   		 mSupportedStorageElementTypes;
	private UnsignedInteger16[]   		 mSupportedAsynchronousActions;
	private UnsignedInteger16[]   		 mSupportedStorageElementFeatures;
	private UnsignedInteger16[]   		 mSupportedStoragePoolUsage;
	private boolean               		 mThinProvisionedClientSettableReserve;
	private UnsignedInteger64          	 mThinProvisionedDefaultReserve;
	 
	// "BEGIN SETTERS\GETTERS"
	public void setInstanceID(String pVal)										{ mInstanceID = pVal;		}
	public void setElementName(String pVal)                                     { mElementName = pVal; 	}
	/**
	 * A null argument leaves the earlier array in place rather than clearing it, and an empty
	 * array stores an empty array. Each int goes through the UnsignedInteger16 constructor, which
	 * rejects values outside 0 to 65535: for input {2, 70000} index 0 converts, then index 1
	 * throws NumberFormatException, leaving the field holding the new array with a null at index
	 * 1.
	 */
	public void setSupportedStoragePoolFeatures(int[] pVal) 			  
	{ 
		if ( null != pVal )
		{
			mSupportedStoragePoolFeatures = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
				mSupportedStoragePoolFeatures[i]  = new UnsignedInteger16(pVal[i]);
		}
	}
	/**
	 * Same null rule and unsigned conversion as setSupportedStoragePoolFeatures.
	 */
	public void setSupportedSynchronousActions(int[] pVal) 				  
	{  
		if ( null != pVal )
		{
			mSupportedSynchronousActions = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
				mSupportedSynchronousActions[i] = new UnsignedInteger16(pVal[i]);
		}
	}
	/**
	 * Same null rule and unsigned conversion as the other array setters.
	 */
	public void setSupportedStorageElementTypes(int[] pVal) 	          
	{  
		if ( null != pVal )
		{
			mSupportedStorageElementTypes = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
			    mSupportedStorageElementTypes[i] = new UnsignedInteger16(pVal[i]);
		}
	}
	public void setSupportedAsynchronousActions(int[] pVal) 	          
	{   
		if ( null != pVal )
		{
			mSupportedAsynchronousActions = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
			    mSupportedAsynchronousActions[i] = new UnsignedInteger16(pVal[i]);
		}
	}
	public void setSupportedStorageElementFeatures(int[] pVal) 	          
	{   
		if ( null != pVal )
		{
			mSupportedStorageElementFeatures = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
			    mSupportedStorageElementFeatures[i] = new UnsignedInteger16(pVal[i]);
		}
	}
	/**
	 * Same null rule and unsigned conversion as the other array setters.
	 */
	public void setSupportedStoragePoolUsage(int[] pVal) 	
	{        
		if ( null != pVal )
		{
			mSupportedStoragePoolUsage = new UnsignedInteger16[pVal.length];
			
			for(int i=0; i < pVal.length; i++)
			    mSupportedStoragePoolUsage[i] = new UnsignedInteger16(pVal[i]);
		}
	}
	public void setThinProvisionedClientSettableReserve(boolean pVal)             { mThinProvisionedClientSettableReserve = pVal; 	}
	/**
	 * Stored as given, so null is kept.
	 */
	public void setThinProvisionedDefaultReserve(UnsignedInteger64 pVal)          { mThinProvisionedDefaultReserve = pVal;  	      }
	public String getInstanceID()                                                 { return mInstanceID;                       }
	public String getElementName()                                                { return mElementName;                      }
	/**
	 * The stored array itself is returned, so changes made by the caller alter this object's data.
	 */
	public UnsignedInteger16[] getSupportedStoragePoolFeatures()                  { return mSupportedStoragePoolFeatures;     }
	public UnsignedInteger16[] getSupportedSynchronousActions()                   { return mSupportedSynchronousActions;      }
	public UnsignedInteger16[] getSupportedStorageElementTypes()                  { return mSupportedStorageElementTypes;     }
	public UnsignedInteger16[] getSupportedAsynchronousActions()                  { return mSupportedAsynchronousActions;     }
	public UnsignedInteger16[] getSupportedStorageElementFeatures()               { return mSupportedStorageElementFeatures;  }
	public UnsignedInteger16[] getSupportedStoragePoolUsage()                     { return mSupportedStoragePoolUsage;        }
	/**
	 * Returns false if the setter was never called.
	 */
	public boolean getThinProvisionedClientSettableReserve()                      { return mThinProvisionedClientSettableReserve;    }
	public UnsignedInteger64 getThinProvisionedDefaultReserve()                   { return mThinProvisionedDefaultReserve;  }
}
