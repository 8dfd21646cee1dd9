/*
 * Serves a single instance of SELSARIO_AccountManagementCapabilities. getInstrumentationData fills
 * one data object with fixed values and adds it to the iterator. generateInstance later turns that
 * object into a CIMInstance whose path carries InstanceID as its only key. Only InstanceID,
 * ElementName, OperationsSupported and MaximumAccountsSupported are sent, so the other capability
 * fields are never part of the instance.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class AccountManagementCapabilitiesProvider extends BaseProvider<AccountManagementCapabilitiesData> {
	 /**
	  * The new path reuses the scheme, host, port and namespace of the request path and adds this
	  * instance's key. Any failure is turned into CIM_ERR_FAILED, which carries only the message
	  * of the cause.
	  */
	 @Override protected CIMInstance generateInstance(CIMObjectPath pOP, AccountManagementCapabilitiesData accountManagementCapabilitiesData) throws WBEMException{
	  try {
	   CIMProperty<?>[] keys = getKeys(accountManagementCapabilitiesData);  //Get the keys
	   CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),pOP.getHost(),pOP.getPort(),pOP.getNamespace(),mClassName,keys);  //Generate the object path
	   CIMProperty<?>[] props = getProperties(accountManagementCapabilitiesData,keys);  //Get properties
	   return new CIMInstance(op,props);  //Return the instance
	  } catch(Throwable th) {
	   throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.getMessage());
	  }
	 }
	
	 @Override protected void getInstrumentationData(CloseableAddableIterator<AccountManagementCapabilitiesData> pIter, String[] pPropertyList) throws WBEMException {
	  //Get instance data
	  try {
	   AccountManagementCapabilitiesData accountManagementCapabilitiesData = new AccountManagementCapabilitiesData(pPropertyList); 
	   // InstanceID and ElementName both get the text
	   // "<schema>:SELSARIO_AccountManagementCapabilities", so the two always match.
	   accountManagementCapabilitiesData.setInstanceID(String.format("%s:%s",getClassSchema(),getClassName()));
	   accountManagementCapabilitiesData.setElementName(String.format("%s:%s",getClassSchema(),getClassName()));
	   // The seven codes are converted to UnsignedInteger16 by the setter, and they are the same
	   // on every call.
	   accountManagementCapabilitiesData.setOperationsSupported(new int[] {2,3,5,6,7,9,10});
	   accountManagementCapabilitiesData.setMaximumAccountsSupported(200);
	   // Exactly one instance is produced per enumeration.
	   pIter.add(accountManagementCapabilitiesData);  //Add this instance to the iterator
	  } catch (Throwable th) {
	   // Any error is logged and rethrown as an ENUMERATEINSTANCES failure on a path that names
	   // only the class.
	   log(GenericBaseProvider.SMI_LOG_LEVEL.error,String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData",getClassName()),th);
	   throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_AccountManagementCapabilities"), th, WBEMOperation.ENUMERATEINSTANCES,"GetInstrumentationData");
	  } finally {
	   // done() runs in finally, so the iterator is closed on both the success path and the
	   // failure path.
	   pIter.done();  //Finish work on iterator
	  }
	 }
	
	 /**
		* Builds the key properties of the instance
		*/
	 private CIMProperty<?>[] getKeys(AccountManagementCapabilitiesData accountManagementCapabilitiesData) {
	  // InstanceID is the only key, so two instances built by this provider would share the same
	  // path.
	  return new CIMProperty[] { 
	    new CIMProperty<String>("InstanceID",CIMDataType.STRING_T,accountManagementCapabilitiesData.getInstanceID())
	  };
	 }
	
	 /**
		* Builds the properties of the instance
		*/
	 private CIMProperty<?>[] getProperties(AccountManagementCapabilitiesData accountManagementCapabilitiesData,CIMProperty<?>[] keys) {
	  // keys[0] is reused so the InstanceID in the properties is the same object as the one in the
	  // object path.
	  return new CIMProperty[] {
	    keys[0],  //InstanceID
	    new CIMProperty<String>("ElementName",CIMDataType.STRING_T,accountManagementCapabilitiesData.getElementName()),
	    new CIMProperty<UnsignedInteger16[]>("OperationsSupported",CIMDataType.UINT16_ARRAY_T,accountManagementCapabilitiesData.getOperationsSupported()),
	    new CIMProperty<UnsignedInteger16>("MaximumAccountsSupported",CIMDataType.UINT16_T,accountManagementCapabilitiesData.getMaximumAccountsSupported())
	  };
	 }
	
	 @Override protected String getClassName() {
	  return "SELSARIO_AccountManagementCapabilities";
	 }
}
