/*
 * Turns AccountSettingDataData into SELSARIO_AccountSettingData CIM instances. generateInstance
 * builds an object path from the location of the given path and the provider's class name, then
 * adds five policy properties read from the data object. Enumeration adds nothing, so an instance
 * is built only when a caller passes data to generateInstance. Failures while building are
 * rethrown as WBEMException with CIM_ERR_FAILED.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Builds SELSARIO_AccountSettingData instances. Enumeration adds nothing, so no instances are
 * listed.
 */
public class AccountSettingDataProvider
extends BaseProvider<AccountSettingDataData>
{
	/**
	 * Only the scheme, host, port and namespace of pOP are kept; the class name comes from
	 * mClassName and the keys from getKeys.
	 */
	@Override
  protected CIMInstance generateInstance(CIMObjectPath pOP, 
	                                         AccountSettingDataData accountSettingDataData) throws WBEMException
  {
    try
    {
      // Build the keys
      CIMProperty<?>[] keys = getKeys(accountSettingDataData);
  
      // Add the keys to the object path
      CIMObjectPath op = new CIMObjectPath(pOP.getScheme( ), 
                                           pOP.getHost( ), 
                                           pOP.getPort( ),
                                           pOP.getNamespace( ),
                                           mClassName,
                                           keys );
    
      // Generate the properties
      CIMProperty<?>[] props = getProperties( accountSettingDataData, keys );
    
      // Return the CIM Instance
      return new CIMInstance(op, props);
    }
    catch (Throwable th)
    {
      // Any throwable, runtime exceptions included, reaches the caller as CIM_ERR_FAILED carrying
      // only the original message.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                              th.getMessage( ));
    }
  }
	
	/**
	 * Marks the iterator done without adding any element, so enumerating this class returns an
	 * empty result.
	 */
	@Override
	protected void getInstrumentationData( CloseableAddableIterator<AccountSettingDataData> pIter,
			                                   String[] pPropertyList ) throws WBEMException 
	{
	  // There is no instrumentation data to provide (nothing is collected from the array)
	  
	  //--------------------
    // Close the iterator
    //--------------------
    pIter.done( );
	}
	
	/**
	 * Returns an empty array, so the path built in generateInstance carries the class name and no
	 * key properties.
	 */
	private CIMProperty<?>[] getKeys(AccountSettingDataData accountSettingDataData )
	{
    return new CIMProperty[] { };
	}
	
	/**
	 * The keys argument is not read. The result holds only the five policy properties, in a fixed
	 * order.
	 */
	private CIMProperty<?>[] getProperties(AccountSettingDataData accountSettingDataData,
			                                   CIMProperty<?>[] keys )
	{
    // A property gets a null value when its field was never set on the data object. For example,
    // ComplexPasswordRulesEnforced stays null if its setter only ever received null.
    return new CIMProperty[] { new CIMProperty<UnsignedInteger16[]>("ComplexPasswordRulesEnforced",
                                                 CIMDataType.UINT16_ARRAY_T,
                                                 accountSettingDataData.getComplexPasswordRulesEnforced()),
                               new CIMProperty<CIMDateTime>("InactivityTimeout",
                                                 CIMDataType.DATETIME_T,
                                                 accountSettingDataData.getInactivityTimeout()),
                               new CIMProperty<CIMDateTime>("MaximumPasswordExpiration",
                                                 CIMDataType.DATETIME_T,
                                                 accountSettingDataData.getMaximumPasswordExpiration()),
                               new CIMProperty<UnsignedInteger16>("MaximumSuccessiveLoginFailures",
                                                 CIMDataType.UINT16_T,
                                                 accountSettingDataData.getMaximumSuccessiveLoginFailures()),
                               new CIMProperty<UnsignedInteger16>("PasswordHistoryDepth",
                                                 CIMDataType.UINT16_T,
                                                 accountSettingDataData.getPasswordHistoryDepth()) };
	}

  @Override
  protected String getClassName() {
    return("SELSARIO_AccountSettingData");
  }
}
