/*
 * Publishes one file export service instance scoped to the whole array and answers its extrinsic
 * methods. initialize must run first, because getInstrumentationData reads the cluster service
 * fetched there to derive SystemName. generateInstance turns the data into an instance with four
 * keys, and invokeMethod routes share operations by name to small handlers. Creation echoes its
 * Root argument, modify and release report not supported, and privilege assignment reports success
 * without acting on its arguments.
 */
package com.selsario.smi.providers.fileexportmanipulation;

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

/**
 * Selsario File Export Service provider that provides methods to export file system (for SharePrivileges etc.)
 */
public class FileExportServiceProvider 
       extends BaseProvider<FileExportServiceData>
{
	// Skywalk Cluster Service
	private ClusterService clusterService;
	
	/**
	 * Initializing the context for usage in methods
	 */
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		// The base setup runs before the bean lookup, so a failed lookup leaves the base
		// initialized but clusterService null.
		super.initialize(handle);
		try
		{
        	// The bean is looked up by name and cast; a missing bean or a wrong type lands in the
        	// catch below.
        	clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
		}
        catch(Throwable t)
        {
    		log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
        	// Errors here are reported against a SELSARIO_FileExportService path and tagged with
        	// the enumerate-instances operation.
        	throw WBEMOperationErrors.getOtherFailureException(
        			new CIMObjectPath("SELSARIO_FileExportService"), 
        			t,
        			WBEMOperation.ENUMERATEINSTANCES,
        			"GetInstrumentationData");
        }
	}
	
	/**
	 * Any Throwable becomes CIM_ERR_FAILED and carries only its message.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FileExportServiceData oData) throws WBEMException {
		try
		{
			final CIMProperty<?> keys[] = getKeys(oData);
			CIMObjectPath op = new CIMObjectPath(
					pOP.getScheme(),
					pOP.getHost(),
					pOP.getPort(),
					pOP.getNamespace(),
					mClassName,
					keys);
			final CIMProperty<?> props[] = getProperties(oData, keys);
			return new CIMInstance(op, props);
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	/**
	 * Each call produces one instance, and its SystemName is derived from the clusterService that
	 * initialize sets.
	 */
	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FileExportServiceData> pIter, String[] pPropertyList)
		throws WBEMException
	{
		try
		{
			FileExportServiceData oData = new FileExportServiceData(pPropertyList);
			oData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
			oData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
			// CreationClassName and Name both take the bare class name, while ElementName adds the
			// schema in front; a schema of "X" gives "X:SELSARIO_FileExportService".
			oData.setCreationClassName(getClassName());
			oData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
    		oData.setName(getClassName());
			pIter.add(oData);
		}
		catch(Throwable t)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()),
					t);
    		throw WBEMOperationErrors.getOtherFailureException(
    				new CIMObjectPath("SELSARIO_FileExportService"), 
    				t,
    				WBEMOperation.ENUMERATEINSTANCES,
    				"GetInstrumentationData");
		}
		finally
		{
			// The iterator is marked done on both paths, including after the rethrow in the catch.
			pIter.done();
		}
	}
	
	/**
	 * Get Key Properties
	 */
	private CIMProperty<?>[] getKeys(FileExportServiceData oData) {
		// The four keys come in a fixed order, and getProperties copies them by index 0 to 3, so
		// reordering or adding keys must be mirrored there.
		return new CIMProperty<?>[] {
				new CIMProperty<>("SystemCreationClassName", CIMDataType.STRING_T, oData.getSystemCreationClassName(), true),
                new CIMProperty<>("SystemName", CIMDataType.STRING_T, oData.getSystemName(), true),
                new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, oData.getCreationClassName(), true),
                new CIMProperty<>("Name", CIMDataType.STRING_T, oData.getName(), true)
                };
	}

	/**
	 * Get Instance properties
	 */
	private CIMProperty<?>[] getProperties(FileExportServiceData oData, CIMProperty<?>[] keys) {
		return new CIMProperty<?>[] {
				keys[0], keys[1], keys[2], keys[3],
		        new CIMProperty<>("ElementName", CIMDataType.STRING_T, oData.getElementName())
		};
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FileExportService";
	}

	@Override
	public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		// CreateExportedShare and ModifyExportedShare also answer to their SNIA_-prefixed names,
		// while release and privilege assignment match only the plain name.
		switch(methodName)
		{
		case "CreateExportedShare":
		case "SNIA_CreateExportedShare":
			return CreateExportedShare(target, inArgs, outArgs);
		case "ModifyExportedShare":
		case "SNIA_ModifyExportedShare":
			return ModifyExportedShare(target, inArgs, outArgs);
		case "ReleaseExportedShare":
			return ReleaseExportedShare(target, inArgs, outArgs);
		case "AssignPrivilegeToExportedShare":
			return AssignPrivilegeToExportedShare(target, inArgs, outArgs);
			
		}
		
		// Perform default functionality for other methods.
		return super.invokeMethod(target, methodName, inArgs, outArgs);
	}
	
	/**
	 * Create Exported Share
	 */
	UnsignedInteger32 CreateExportedShare(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) 
			throws WBEMException {

		// The status starts as NotSupported and becomes CompletedOK only when a Root argument is
		// present.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.NotSupported;
		CIMArgument<?> inShare = null;
		// The loop has no break, so if Root appears more than once the last one wins.
		for (CIMArgument<?> inArg: inArgs)
		{
			if ("Root".equals(inArg.getName())) {
				inShare = inArg;
			}
		}
		
		if (null != inShare) {
			// The Root value is written back as TheShare and nothing is created. This needs
			// outArgs to have at least one slot and Root to hold an object path; otherwise an
			// array-index or class-cast exception reaches the caller.
			outArgs[0] = new CIMArgument<CIMObjectPath>("TheShare", new CIMDataType("SELSARIO_FileShare"), (CIMObjectPath) inShare.getValue());
			status = SMIConst.MethodStatus.CompletedOK;
		}
		
		return new UnsignedInteger32(status.getValue());
	}
	
	/**
	 * Modify Exported Share
	 */
	UnsignedInteger32 ModifyExportedShare(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
		// All arguments are ignored and NotSupported is always returned.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.NotSupported;
		return new UnsignedInteger32(status.getValue());
	}
	
	/**
	 * Release Exported Share
	 */
	UnsignedInteger32 ReleaseExportedShare(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
		// As with modify, the arguments are ignored and NotSupported is returned every time.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.NotSupported;
		return new UnsignedInteger32(status.getValue());
	}
	
	/**
	 * Assign Privilege To Exported Share
	 */
	UnsignedInteger32 AssignPrivilegeToExportedShare(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
		// Completing with default behavior for now
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		// CompletedOK is returned whatever the arguments, and outArgs is left untouched.
		return new UnsignedInteger32(status.getValue());
	}
}
