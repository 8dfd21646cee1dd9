/*
 * Turns AccountData into SELSARIO_Account CIM instances. generateInstance builds four key
 * properties and places them in a new object path that keeps the scheme, host, port and namespace
 * of the path passed in. It then builds the instance from those same keys followed by nineteen
 * more properties read from AccountData. Enumeration supplies no data, so instances come only from
 * createInstance, which fills the four keys for one user contact and hands the object to
 * generateInstance. Any error raised while building is rethrown as a WBEMException with
 * CIM_ERR_FAILED.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Builds SELSARIO_Account instances. Enumeration adds nothing, so instances only come from
 * createInstance.
 */
public class AccountProvider
extends BaseProvider<AccountData>
{
	/**
	 * Only the location of pOP (scheme, host, port, namespace) is used. Its class name and keys
	 * are replaced by mClassName and the keys built from accountData, so one pOP can serve every
	 * account.
	 */
	@Override
  protected CIMInstance generateInstance(CIMObjectPath pOP, 
	                                         AccountData accountData) throws WBEMException
  {
    // Everything thrown inside, including runtime exceptions from the getters or from building a
    // CIMProperty, falls into the catch below, so callers only ever see a WBEMException from this
    // method.
    try
    {
      // Build the keys
      CIMProperty<?>[] keys = getKeys(accountData);
  
      // Add the keys to the object path
      CIMObjectPath op = new CIMObjectPath(pOP.getScheme( ), 
                                           pOP.getHost( ), 
                                           pOP.getPort( ),
                                           pOP.getNamespace( ),
                                           mClassName,
                                           keys );
    
      // Generate the properties
      CIMProperty<?>[] props = getProperties( accountData, keys );
    
      // Return the CIM Instance
      return new CIMInstance(op, props);
    }
    catch (Throwable th)
    {
      // The caught throwable's message becomes the description and the code becomes
      // CIM_ERR_FAILED; the description is null when the throwable carried no message.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                              th.getMessage( ));
    }
  }
  
	/**
	 * Closes the iterator without adding any data, so enumerating SELSARIO_Account returns no
	 * instances.
	 */
	@Override
	protected void getInstrumentationData( CloseableAddableIterator<AccountData> pIter,
			                                   String[] pPropertyList ) throws WBEMException 
	{
	  // There is no instrumentation data to provide (nothing is collected from the array)
    
    //--------------------
    // Close the iterator
    //--------------------
    pIter.done( );
	}
	
	/**
	 * Returns SystemCreationClassName, SystemName, CreationClassName and Name in that order, each
	 * flagged as a key by the final true argument. getProperties copies them by index 0 to 3, so
	 * any change to the count or order here must be matched there.
	 */
	private CIMProperty<?>[] getKeys(AccountData accountData )
	{
    // Values are taken from accountData as they are; a key never set on the data object goes into
    // the path with whatever value AccountData holds for it.
    return new CIMProperty[] { new CIMProperty<String>("SystemCreationClassName",
                                                 CIMDataType.STRING_T,
                                                 accountData.getSystemCreationClassName(),
                                                 true),
                               new CIMProperty<String>("SystemName", 
                                                 CIMDataType.STRING_T,
                                                 accountData.getSystemName(),
                                                 true),
                               new CIMProperty<String>("CreationClassName", 
                                                 CIMDataType.STRING_T,
                                                 accountData.getCreationClassName(),
                                                 true),
                               new CIMProperty<String>("Name", 
                                                 CIMDataType.STRING_T,
                                                 accountData.getName(),
                                                 true) };
	}
	
	/**
	 * Builds the full property array with the keys first and the non-key account properties after
	 * them. The key objects are reused rather than rebuilt, so the instance properties and the
	 * path keys are the same objects and cannot disagree.
	 */
	private CIMProperty<?>[] getProperties(AccountData accountData,
			                                   CIMProperty<?>[] keys )
	{
    // Each CIMDataType states the CIM type of the value from the getter beside it, such as
    // UINT16_T for PasswordHistoryDepth and DATETIME_T for LastLogin. If a getter's return type
    // changes, the declared type next to it has to change too; any exception this raises surfaces
    // from generateInstance as CIM_ERR_FAILED.
    return new CIMProperty[] { keys[0],
                               keys[1],
                               keys[2],
                               keys[3],
                               new CIMProperty("UserID",
                                                 CIMDataType.STRING_T,
                                                 accountData.getUserID()),
                               new CIMProperty("ObjectClass",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getObjectClass()),
                               new CIMProperty("Descriptions",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getDescriptions()),
                               new CIMProperty("Host",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getHost()),
                               new CIMProperty("LocalityName",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getLocalityName()),
                               new CIMProperty("OrganizationName",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getOrganizationName()),
                               new CIMProperty("OU",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getOU()),
                               new CIMProperty("SeeAlso",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getSeeAlso()),
                               new CIMProperty("UserCertificate",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getUserCertificate()),
                               new CIMProperty("UserPassword",
                                                 CIMDataType.STRING_ARRAY_T,
                                                 accountData.getUserPassword()),
                               new CIMProperty("PasswordHistoryDepth",
                                                 CIMDataType.UINT16_T,
                                                 accountData.getPasswordHistoryDepth()),
                               new CIMProperty("PasswordExpiration",
                                                 CIMDataType.DATETIME_T,
                                                 accountData.getPasswordExpiration()),
                               new CIMProperty("ComplexPasswordRulesEnforced",
                                                 CIMDataType.UINT16_ARRAY_T,
                                                 accountData.getComplexPasswordRulesEnforced()),
                               new CIMProperty("InactivityTimeout",
                                                 CIMDataType.DATETIME_T,
                                                 accountData.getInactivityTimeout()),
                               new CIMProperty("MaximumSuccessiveLoginFailures",
                                                 CIMDataType.UINT16_T,
                                                 accountData.getMaximumSuccessiveLoginFailures()),
                               new CIMProperty("LastLogin",
                                                 CIMDataType.DATETIME_T,
                                                 accountData.getLastLogin()),
                               new CIMProperty("UserPasswordEncryptionAlgorithm",
                                                 CIMDataType.UINT16_T,
                                                 accountData.getUserPasswordEncryptionAlgorithm()),
                               new CIMProperty("OtherUserPasswordEncryptionAlgorithm",
                                                 CIMDataType.STRING_T,
                                                 accountData.getOtherUserPasswordEncryptionAlgorithm()),
                               new CIMProperty("UserPasswordEncoding",
                                                 CIMDataType.UINT32_T,
                                                 accountData.getUserPasswordEncoding())};
	}

  /**
   * Its value is also used by createInstance for three of the four keys.
   */
  @Override
  protected String getClassName() {
    return("SELSARIO_Account");
  }

  /**
   * Builds one account for a user contact. For ("bob") the result has CreationClassName,
   * SystemName and SystemCreationClassName all set to "SELSARIO_Account", and Name set to "bob". No
   * property list is passed, and only these four key fields are set.
   */
  public CIMInstance createInstance(CIMObjectPath pOP, String userContact)
      throws WBEMException
  {
    // Create an object from scratch
    AccountData accountData = new AccountData(null);

    // Update the object  (not real data here -- entries are theoretical)
    accountData.setCreationClassName(getClassName());
    // SystemName and SystemCreationClassName both reuse the class name. Every account built here
    // therefore shares its first three keys, accounts differ only by Name, and two calls with the
    // same userContact give equal object paths.
    accountData.setSystemName(getClassName());
    accountData.setSystemCreationClassName(getClassName());
    // userContact becomes the Name key unchanged; for "bob" the Name key is "bob".
    accountData.setName(userContact);

    // Only the four keys were set above, so the other nineteen properties take whatever
    // AccountData holds for fields that were never set.
    return generateInstance(pOP, accountData);
  }
}
