/*
 * Serves one SELSARIO_AccountManagementService instance whose scoping system comes from the
 * cluster service. The provider also handles extrinsic method calls that create or look up user
 * contacts. initialize must run first, because it fetches the clusterService bean that
 * getInstrumentationData needs for the system name. The method handlers hand the work to
 * UserContactProvider and IdentityProvider from ProviderRegistry, and they put the resulting
 * object paths into the caller's outArgs array.
 */
package com.selsario.smi.providers.sim;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class AccountManagementServiceProvider extends BaseProvider<AccountManagementServiceData> {

   /**
    * Set once in initialize. It stays null if initialize was not called or failed, so the
    * system-name lookup then gets null.
    */
   private ClusterService clusterService;

	 @Override
	 public void initialize(ProviderHandle handle) throws WBEMException {
	  super.initialize(handle);

	  // If the bean lookup fails, it is logged and reported as an ENUMERATEINSTANCES failure, even
	  // though this happens during initialization.
	  try {
	   clusterService = (ClusterService)
			   SpringApplicationContext.getBean("clusterService");
	  } catch (Throwable th){
	   log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
	   throw WBEMOperationErrors.getOtherFailureException(
			   new CIMObjectPath("SELSARIO_AccountManagementService"), th,
			   WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
	  }
	 }


	 /**
	  * The path takes scheme, host, port and namespace from the request and uses all four key
	  * properties.
	  */
	 @Override protected CIMInstance generateInstance(CIMObjectPath pOP, AccountManagementServiceData accountManagementServiceData) throws WBEMException {
	  try {
	   CIMProperty<?>[] keys = getKeys(accountManagementServiceData);  //Get the keys
	   CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),pOP.getHost(),pOP.getPort(),pOP.getNamespace(),mClassName,keys);  //Generate the object path
	   CIMProperty<?>[] props = getProperties(accountManagementServiceData,keys);  //Get properties
	   return new CIMInstance(op,props);  //Return the instance
	  } catch(Throwable th) {
	   throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.getMessage());
	  }
	 }
	
	 @Override protected void getInstrumentationData(CloseableAddableIterator<AccountManagementServiceData> pIter, String[] pPropertyList) throws WBEMException {
	  //Get instance data
	  try {
	   AccountManagementServiceData accountManagementServiceData = new AccountManagementServiceData(pPropertyList);  //Create the partial instance
	   // Both scoping values use the EntireArray scope, so the service is scoped to the whole
	   // array and not to a single node.
	   accountManagementServiceData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
	   accountManagementServiceData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.EntireArray));
	   accountManagementServiceData.setCreationClassName(getClassName());
	   // Name and ElementName get the same "<schema>:SELSARIO_AccountManagementService" text.
	   accountManagementServiceData.setName(String.format("%s:%s",getClassSchema(),getClassName()));
	   accountManagementServiceData.setElementName(String.format("%s:%s",getClassSchema(),getClassName()));
	   pIter.add(accountManagementServiceData);  //Add this instance to the iterator
	  } catch (Throwable th) {
	   log(GenericBaseProvider.SMI_LOG_LEVEL.error,String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData",getClassName()),th);
	   throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_AccountManagementService"), th, WBEMOperation.ENUMERATEINSTANCES,"GetInstrumentationData");
	  } finally {
	   // The iterator is closed in finally, so it is closed even when the scoping lookup throws.
	   pIter.done();  //Finish work on iterator
	  }
	 }
	
	 /**
		* Builds the key properties of the instance
		*/
	 private CIMProperty<?>[] getKeys(AccountManagementServiceData accountManagementServiceData) {
	  // The trailing true marks each of these four properties as a key, and getProperties reuses
	  // them so the path and the instance carry identical key values.
	  return new CIMProperty[] { 
	    new CIMProperty<String>("SystemCreationClassName",CIMDataType.STRING_T,accountManagementServiceData.getSystemCreationClassName(),true),
	    new CIMProperty<String>("SystemName",CIMDataType.STRING_T,accountManagementServiceData.getSystemName(),true),
	    new CIMProperty<String>("CreationClassName",CIMDataType.STRING_T,accountManagementServiceData.getCreationClassName(),true),
	    new CIMProperty<String>("Name",CIMDataType.STRING_T,accountManagementServiceData.getName(),true)
	  };
	 }
	
	 /**
		* Builds the properties of the instance
		*/
	 private CIMProperty<?>[] getProperties(AccountManagementServiceData accountManagementServiceData,CIMProperty<?>[] keys) {
	  return new CIMProperty[] {
	    keys[0],  //SystemCreationClassName
	    keys[1],  //SystemName
	    keys[2],  //CreationClassName
	    keys[3],  //Name
	    new CIMProperty<String>("ElementName",CIMDataType.STRING_T,accountManagementServiceData.getElementName())
	  };
	 }
	
	 @Override protected String getClassName() {
	  return "SELSARIO_AccountManagementService";
	 }

	 @Override
	 public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
		 // "GetUserContacts" and "GetUserContact" go to the same handler. Unknown method names are
		 // passed to the base class.
		 switch (methodName) {
			 case "CreateUserContact":
				 return CreateUserContact(target, inArgs, outArgs);
			 case "GetUserContacts":
			 case "GetUserContact":
				 return GetUserContact(target, inArgs, outArgs);
			 default:
				 return super.invokeMethod(target, methodName, inArgs, outArgs);
		 }
	 }

	 UnsignedInteger32 CreateUserContact(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			 throws WBEMException {

		 CIMInstance userContact = null;
		 // If several arguments are named UserContactTemplate, the last one wins. If none is,
		 // userContact stays null and null is passed to createInstance.
		 for (CIMArgument<?> inArg : inArgs) {
			 if ("UserContactTemplate".equals(inArg.getName())) {
				 userContact = ((CIMInstance) inArg.getValue());
			 }
		 }

		 UserContactProvider userContactProvider = (UserContactProvider) ProviderRegistry.getProvider(UserContactProvider.class);
		 IdentityProvider identityProvider = (IdentityProvider) ProviderRegistry.getProvider(IdentityProvider.class);
		 // The contact is created first, because its UserID is needed for both the identity and
		 // the addUserContact call below.
		 CIMInstance userContactInstance = userContactProvider.createInstance(target, userContact);

		 // outArgs must have at least two slots, since this method writes to index 0 and to index
		 // 1.
		 outArgs[0] = new CIMArgument<>("UserContact", new CIMDataType("SELSARIO_UserContact"), userContactInstance.getObjectPath());
		 IdentityProvider.addUserContact(userContactInstance.getProperty("UserID").getValue().toString());

		 // Identities is a one-element reference array holding the path of an identity created for
		 // the new contact's UserID.
		 outArgs[1] = new CIMArgument<>("Identities",
				 new CIMDataType("SELSARIO_Identity", 1),
				 new CIMObjectPath[]{
						 identityProvider.createInstance(target, (String)(userContactInstance.getProperty("UserID").getValue())).getObjectPath()
				 });
		 // CompletedOK is returned whenever no exception is thrown, and failures reach the caller
		 // as exceptions instead of as a status code.
		 SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		 return new UnsignedInteger32(status.getValue());
	 }


	 UnsignedInteger32 GetUserContact(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			 throws WBEMException {

		 String userID = null;
		 // A missing UserID argument leaves userID null, and it is passed on as null. A repeated
		 // one keeps the last value.
		 for (CIMArgument<?> inArg : inArgs) {
			 if ("UserID".equals(inArg.getName())) {
				 userID = ((String) inArg.getValue());
			 }
		 }

		 UserContactProvider userContactProvider = (UserContactProvider) ProviderRegistry.getProvider(UserContactProvider.class);
		 CIMInstance userContactInstance = userContactProvider.createInstanceFromUserID(target, userID);
		 IdentityProvider.addUserContact(userContactInstance.getProperty("UserID").getValue().toString());
		 // The result is always a one-element array, even though the output name is plural.
		 outArgs[0] = new CIMArgument<>("UserContacts",
				 new CIMDataType("SELSARIO_UserContact", 1),
				 new CIMObjectPath[]{userContactInstance.getObjectPath()});

		 SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		 return new UnsignedInteger32(status.getValue());
	 }
}
