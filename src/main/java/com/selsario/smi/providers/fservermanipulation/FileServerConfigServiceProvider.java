/*
 * Exposes one configuration-service instance scoped to the whole array and answers method calls on
 * it. initialize looks up the cluster service from the Spring context, and getInstrumentationData
 * needs that service to fill the SystemName key, so initialize must run first. generateInstance
 * turns the data object into a CIMInstance with four key properties plus ElementName, reusing the
 * key objects as the first four properties. invokeMethod sends six method names to handlers that
 * each return the NotSupported status; any other name goes to the base class.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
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

public class FileServerConfigServiceProvider extends BaseProvider<FileServerConfigServiceData> {
	
	/**
	 * Set only by initialize; it stays null if the lookup never ran.
	 */
	private ClusterService clusterService;
	
	@Override
	public void initialize(ProviderHandle pProvider) throws WBEMException {
		// super.initialize runs first; if it throws, the bean lookup is never attempted.
		super.initialize(pProvider);		
		try {
			// The bean name "clusterService" must exist in the Spring context. A missing bean or a
			// bean of the wrong type, which gives a ClassCastException, lands in the catch below.
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
		}
		catch(Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerConfigService"), t, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}
	
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FileServerConfigServiceData pInstrumentObj) throws WBEMException {
		try {
			CIMProperty<?>[] keys = getKeys(pInstrumentObj);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                    pOP.getNamespace(),
                    this.mClassName,
                    keys);

			// getProperties depends on keys already being built, since it copies them into its
			// first four slots.
			CIMProperty<?>[] props = getProperties(pInstrumentObj, keys);
			return new CIMInstance(op, props);
		} 
		catch(Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FileServerConfigServiceData> pIter, String[] pPropertyList) throws WBEMException {
		try {
			FileServerConfigServiceData fileServerConfigServiceData = new FileServerConfigServiceData(pPropertyList);
			
			// Both scoping values are computed for SystemScope.EntireArray, so the service is
			// scoped to the array as a whole.
			fileServerConfigServiceData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
			fileServerConfigServiceData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
			// CreationClassName is the provider's own class name, and Name and ElementName both
			// use 'schema:class', e.g. '<schema>:SELSARIO_FileServerConfigService'.
			fileServerConfigServiceData.setCreationClassName(getClassName());
			fileServerConfigServiceData.setName(String.format("%s:%s", getClassSchema(), getClassName()));
			fileServerConfigServiceData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
			
			// One instance is added per enumeration; the finally block then closes the iterator,
			// after success or failure alike.
			pIter.add(fileServerConfigServiceData);
		}
		catch(Throwable e) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), e);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerConfigService"), e, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
		finally {
			//This needs to be done no matter what. 
			pIter.done();
		}

	}

	/**
	 * The order here is the order of key bindings in the object path: system class, system name,
	 * creation class, name. All four carry the key flag.
	 */
	private CIMProperty<?>[] getKeys(FileServerConfigServiceData pInstrument) {
		CIMProperty<?>[] retVal = new CIMProperty<?>[4];

		retVal[0] = new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, pInstrument.getSystemCreationClassName(), true); 
		retVal[1] = new CIMProperty<String>("SystemName", CIMDataType.STRING_T, pInstrument.getSystemName(), true); 
		retVal[2] = new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, pInstrument.getCreationClassName(), true);
		retVal[3] = new CIMProperty<String>("Name", CIMDataType.STRING_T, pInstrument.getName(), true);

		return retVal;
	}

	private CIMProperty<?>[] getProperties(FileServerConfigServiceData pInstrument, CIMProperty<?>[] pKeys) {
		// There are five slots: the four key objects copied by index, then ElementName. pKeys must
		// have at least four entries, which getKeys guarantees.
		CIMProperty<?>[] retVal = new CIMProperty<?>[5];

		retVal[0] = pKeys[0]; //SystemCreationClassName. Need to get from keys
		retVal[1] = pKeys[1]; //SystemName. Need to get from keys
		retVal[2] = pKeys[2]; //CreationClassName. Need to get from keys
		retVal[3] = pKeys[3]; //Name. Need to get from keys
		retVal[4] = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, pInstrument.getElementName());

		return retVal;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FileServerConfigService";
	}
	
	@Override
    public Object invokeMethod(CIMObjectPath cop, String methodName, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) throws WBEMException {
        // Matching uses the exact, case-sensitive method name; a null methodName makes the string
        // switch throw NullPointerException.
        switch(methodName) {
        case "CreateFileServer":
            return CreateFileServer(cop, inParams, outParams);
        case "ModifyFileServer":
            return ModifyFileServer(cop, inParams, outParams);
        case "DeleteFileServer":
            return DeleteFileServer(cop, inParams, outParams);
        case "AddIPInterface":
            return AddIPInterface(cop, inParams, outParams);
        case "ModifyIPInterface":
            return ModifyIPInterface(cop, inParams, outParams);
        case "DeleteIPInterface":
            return DeleteIPInterface(cop, inParams, outParams);
        default:
            // Any name not listed above is handled by BaseProvider.invokeMethod.
            return super.invokeMethod(cop, methodName, inParams, outParams);
        }
    }
	
	/**
	 * Returns SMIConst.MethodStatus.NotSupported wrapped as a uint32. cop and inParams are not
	 * read, and nothing is written into outParams.
	 */
	UnsignedInteger32 CreateFileServer(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }

    /**
     * Gives the same response as CreateFileServer, as do the four handlers below: the NotSupported
     * status with the arguments unread.
     */
    UnsignedInteger32 ModifyFileServer(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }
    
    UnsignedInteger32 DeleteFileServer(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }
    
    UnsignedInteger32 AddIPInterface(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }
    
    UnsignedInteger32 ModifyIPInterface(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }
    
    UnsignedInteger32 DeleteIPInterface(CIMObjectPath cop, CIMArgument<?>[] inParams, CIMArgument<?>[] outParams) {
        return new UnsignedInteger32(SMIConst.MethodStatus.NotSupported.getValue());
    }

}
