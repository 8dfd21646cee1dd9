/*
 * Publishes one fixed capabilities instance that lists the file-server configuration methods
 * offered and the protocols that can be configured. getInstrumentationData builds one
 * FileServerConfigCapabilitiesData from hard-coded values and adds it to the iterator.
 * generateInstance turns such a data object into a CIMInstance whose path has InstanceID as its
 * only key. getKeys must run before getProperties, because the property array reuses the key
 * property as its first element. Errors in either stage are caught as Throwable and rethrown as
 * WBEMException.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class FileServerConfigCapabilitiesProvider extends BaseProvider<FileServerConfigCapabilitiesData> {
	
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FileServerConfigCapabilitiesData instrument) throws WBEMException {
		try {
			// The key is built first because both the object path and the property list take it.
			CIMProperty<?>[] keys = getKeys(instrument);
			// Scheme, host, port and namespace come from the requested path pOP, so the instance
			// is addressed where the client asked; only the class name and keys are set here.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                    pOP.getNamespace(),
                    this.mClassName,
                    keys);

			CIMProperty<?>[] props = getProperties(instrument, keys);
			return new CIMInstance(op, props);
		} 
		catch(Throwable t) {
			// Only the caught throwable's message is passed on, with CIM_ERR_FAILED as the status.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FileServerConfigCapabilitiesData> pIter,
			String[] pPropertyList) throws WBEMException {			
		try {			
			// pPropertyList goes to the data object unchanged; no filtering by property happens in
			// this method.
			FileServerConfigCapabilitiesData fileServerConfigCapabilitiesData = new FileServerConfigCapabilitiesData(pPropertyList);

			// InstanceID and ElementName get the same 'schema:class' string, e.g.
			// '<schema>:SELSARIO_FileServerConfigCapabilities'. The method adds one instance per
			// call, so this fixed ID does not collide with another instance from this method.
			fileServerConfigCapabilitiesData.setInstanceID(String.format("%s:%s", getClassSchema(), getClassName()));
			fileServerConfigCapabilitiesData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
			// The synchronous and asynchronous lists hold the same seven codes from
			// SMIConst.FileServerCapabilitiesMethods, so each method is reported as callable both
			// ways.
			fileServerConfigCapabilitiesData.setSynchronousMethodsSupported(new int[] {
					SMIConst.FileServerCapabilitiesMethods.CreateFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.ModifyFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.DeleteFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.AddIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.ModifyIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.DeleteIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.CreateGoalSettings.getValue()
			});
			fileServerConfigCapabilitiesData.setAsynchronousMethodsSupported(new int[] {
					SMIConst.FileServerCapabilitiesMethods.CreateFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.ModifyFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.DeleteFileServer.getValue(),
					SMIConst.FileServerCapabilitiesMethods.AddIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.ModifyIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.DeleteIPInterface.getValue(),
					SMIConst.FileServerCapabilitiesMethods.CreateGoalSettings.getValue()
			});
			// These flags are constants and are not read from the system: CIFS, NFS and NIS are
			// reported as configurable, and DNS and network VLAN are not.
			fileServerConfigCapabilitiesData.setCanConfigureCIFS(true);
			fileServerConfigCapabilitiesData.setCanConfigureNFS(true);
			fileServerConfigCapabilitiesData.setCanConfigureNIS(true);
			fileServerConfigCapabilitiesData.setCanConfigureDNS(false);
			fileServerConfigCapabilitiesData.setCanConfigureNetworkVLAN(false);

			pIter.add(fileServerConfigCapabilitiesData);						
		}
		catch(Throwable e) { 
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), e);			
			// The finally block still runs on this error path, so pIter.done() is called before
			// the exception leaves the method.
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerConfigCapabilities"), e, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
		finally {
			//This needs to be done no matter what. 
			pIter.done();
		}
	}


	/**
	 * Returns a one-element array; the true flag marks InstanceID as a key property.
	 */
	private CIMProperty<?>[] getKeys(FileServerConfigCapabilitiesData fileServerConfigCapabilitiesData) {
		CIMProperty<?>[] retVal = new CIMProperty<?>[1];

		retVal[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fileServerConfigCapabilitiesData.getInstanceID(), true);

		return retVal;
	}

	private CIMProperty<?>[] getProperties(FileServerConfigCapabilitiesData fileServerConfigCapabilitiesData, CIMProperty<?>[] keys) {
		// The nine slots are filled in a fixed order. Adding a property means raising this size as
		// well as assigning the new index, otherwise the assignment throws
		// ArrayIndexOutOfBoundsException.
		CIMProperty<?>[] retVal = new CIMProperty<?>[9];

		retVal[0] = keys[0]; //InstanceID. Need to get from key.
		retVal[1] = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fileServerConfigCapabilitiesData.getElementName());
		// The two method lists are declared to clients as uint16 arrays holding the enum codes set
		// in getInstrumentationData.
		retVal[2] = new CIMProperty<>("SynchronousMethodsSupported", CIMDataType.UINT16_ARRAY_T, fileServerConfigCapabilitiesData.getSynchronousMethodsSupported());
		retVal[3] = new CIMProperty<>("AsynchronousMethodsSupported", CIMDataType.UINT16_ARRAY_T, fileServerConfigCapabilitiesData.getAsynchronousMethodsSupported());		
		retVal[4] = new CIMProperty<Boolean>("CanConfigureCIFS", CIMDataType.BOOLEAN_T, fileServerConfigCapabilitiesData.getCanConfigureCIFS());
		retVal[5] = new CIMProperty<Boolean>("CanConfigureNFS", CIMDataType.BOOLEAN_T, fileServerConfigCapabilitiesData.getCanConfigureNFS()); 
		retVal[6] = new CIMProperty<Boolean>("CanConfigureNIS", CIMDataType.BOOLEAN_T, fileServerConfigCapabilitiesData.getCanConfigureNIS());
		retVal[7] = new CIMProperty<Boolean>("CanConfigureDNS", CIMDataType.BOOLEAN_T, fileServerConfigCapabilitiesData.getCanConfigureDNS());
		retVal[8] = new CIMProperty<Boolean>("CanConfigureNetworkVLAN", CIMDataType.BOOLEAN_T, fileServerConfigCapabilitiesData.getCanConfigureNetworkVLAN());

		return retVal;
	}

	@Override
	protected String getClassName() {
		// getInstrumentationData builds InstanceID, ElementName and its log text from this name,
		// while its error path builds the object path from a literal copy of the same string.
		return "SELSARIO_FileServerConfigCapabilities";
	}

}
