/*
 * Publishes two capabilities instances, one for CIFS and one for NFS, and both list
 * DefaultReadWrite and DefaultExecute as supported properties. Enumeration here runs on the
 * calling thread: records are added straight to the iterator, and generateInstance converts each
 * record into a CIMInstance keyed by InstanceID. invokeMethod handles two extrinsic methods and
 * passes any other name to the base class. CreateGoal always reports NotSupported.
 * CreateGoalSettings enumerates CIM_ExportedFileShareSetting instances through the provider handle
 * and returns them in the first output argument.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class ExportedFileShareCapabilitiesProvider extends
		BaseProvider<ExportedFileShareCapabilitiesData> {
	/**
	 * Builds the path from the request's scheme, host, port and namespace, plus the class name and
	 * InstanceID key. Any failure becomes CIM_ERR_FAILED with only its message.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP,
			ExportedFileShareCapabilitiesData pData) throws WBEMException {
		CIMInstance instance = null;

		try {
			final CIMProperty<?>[] keys = getKeys(pData);
			final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
					pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);
			final CIMProperty<?>[] props = getProperties(pData, keys);

			instance = new CIMInstance(op, props);
		} catch (Throwable pT) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					pT.getMessage());
		}

		return instance;
	}

	/**
	 * Runs synchronously. On error it logs, then throws to the caller, and done() in finally still
	 * ends the enumeration. If the NFS step fails, the CIFS record has already been added.
	 */
	@Override
	protected void getInstrumentationData(
			final CloseableAddableIterator<ExportedFileShareCapabilitiesData> pIter,
			final String[] pPropertyList) throws WBEMException {
		try {
			ExportedFileShareCapabilitiesData fileShareAdministrationCapabilitiesData = new ExportedFileShareCapabilitiesData(
					pPropertyList);

			// With schema S this gives "S:SELSARIO_ExportedFileShareCapabilities_CIFS". Here
			// ElementName is given the identical string, schema prefix included.
			fileShareAdministrationCapabilitiesData.setInstanceID(String
					.format("%s:%s_%s", getClassSchema(), getClassName(),
							SMIConst.FileSharingProtocol.CIFS.name()));
			fileShareAdministrationCapabilitiesData.setElementName(String
					.format("%s:%s_%s", getClassSchema(), getClassName(),
							SMIConst.FileSharingProtocol.CIFS.name()));
			fileShareAdministrationCapabilitiesData
					.setFileSharingProtocol(SMIConst.FileSharingProtocol.CIFS
							.getValue());
			fileShareAdministrationCapabilitiesData
					.setSupportedProperties(new int[] {
							SMIConst.ExportedFileShareSupportedProperties.DefaultReadWrite
									.getValue(),
							SMIConst.ExportedFileShareSupportedProperties.DefaultExecute
									.getValue() });
			pIter.add(fileShareAdministrationCapabilitiesData);

			// For NFS
			fileShareAdministrationCapabilitiesData = new ExportedFileShareCapabilitiesData(
					pPropertyList);

			// The NFS InstanceID differs from the CIFS one only in its protocol suffix, and that
			// difference keeps the two keys distinct.
			fileShareAdministrationCapabilitiesData.setInstanceID(String
					.format("%s:%s_%s", getClassSchema(), getClassName(),
							SMIConst.FileSharingProtocol.NFS.name()));
			fileShareAdministrationCapabilitiesData.setElementName(String
					.format("%s:%s_%s", getClassSchema(), getClassName(),
							SMIConst.FileSharingProtocol.NFS.name()));
			fileShareAdministrationCapabilitiesData
					.setFileSharingProtocol(SMIConst.FileSharingProtocol.NFS
							.getValue());
			fileShareAdministrationCapabilitiesData
					.setSupportedProperties(new int[] {
							SMIConst.ExportedFileShareSupportedProperties.DefaultReadWrite
									.getValue(),
							SMIConst.ExportedFileShareSupportedProperties.DefaultExecute
									.getValue() });
			pIter.add(fileShareAdministrationCapabilitiesData);
		} catch (Throwable pT) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format(
							"Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()), pT);
			throw WBEMOperationErrors
					.getOtherFailureException(
							new CIMObjectPath(getClassName()),
							pT,
							WBEMOperation.ENUMERATEINSTANCES,
							"GetInstrumentationData");
		} finally {
			// Reached after the two adds or after the throw, so the iterator is always closed off.
			pIter.done();
		}
	}

	private CIMProperty<?>[] getKeys(
			ExportedFileShareCapabilitiesData pData) {
		return new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
						pData.getInstanceID(), true) };
	}

	private CIMProperty<?>[] getProperties(
			ExportedFileShareCapabilitiesData pData,
			CIMProperty<?>[] keys) {
		// keys[0] is reused so the InstanceID property and the path key match. The other
		// properties follow in a fixed order.
		return new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
						pData.getElementName()),
				new CIMProperty<UnsignedInteger16>("FileSharingProtocol",
						CIMDataType.UINT16_T, pData.getFileSharingProtocol()),
				new CIMProperty<UnsignedInteger16[]>("SupportedProperties",
						CIMDataType.UINT16_ARRAY_T,
						pData.getSupportedProperties()), };
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExportedFileShareCapabilities";
	}

	@Override
	public Object invokeMethod(CIMObjectPath target, String methodName,
			CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		// Matching is on the exact, case-sensitive method name.
		switch (methodName) {
		case "CreateGoal":
			return CreateGoal(target, inArgs, outArgs);
		case "CreateGoalSettings":
			return CreateGoalSettings(target, inArgs, outArgs);
		default:
			return super.invokeMethod(target, methodName, inArgs, outArgs);
		}
	}

	/**
	 * The arguments are ignored, and the NotSupported status code is returned as a uint32.
	 */
	UnsignedInteger32 CreateGoal(CIMObjectPath target, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) {
		SMIConst.MethodStatus status;
		
		status = SMIConst.MethodStatus.NotSupported;

		return new UnsignedInteger32(status.getValue());
	}

	/**
	 * The status stays CompletedOK unless the enumeration throws a WBEMException, in which case it
	 * becomes Failed.
	 */
	UnsignedInteger32 CreateGoalSettings(CIMObjectPath target,
			CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
		SMIConst.MethodStatus status;
		
		status = SMIConst.MethodStatus.CompletedOK;
		CIMInstance instance;
		CloseableIterator<CIMInstance> iter = null;
		try {
			ArrayList<CIMInstance> retarray = new ArrayList<CIMInstance>();
			// Every exported file share setting is offered as a supported goal
			iter = mHandle.enumerateInstances(new CIMObjectPath(target.getScheme(),target.getHost(),target.getPort(),target.getNamespace(),"CIM_ExportedFileShareSetting",null), null);
			while (iter.hasNext()) {
				instance = iter.next();
				retarray.add(instance);
			}
			// outArgs must have at least one slot. An empty enumeration still yields an empty
			// array rather than null.
			outArgs[0] = new CIMArgument<CIMInstance[]>("SupportedGoalSettings", CIMDataType.OBJECT_ARRAY_T, retarray.toArray(new CIMInstance[retarray.size()]));
		} catch (WBEMException e) {			
			e.printStackTrace();
			status = SMIConst.MethodStatus.Failed;
		} finally {
			// iter is still null if enumerateInstances threw, so it is closed only when it was
			// obtained.
			if (iter != null) {
				iter.close();
			}
		}

		return new UnsignedInteger32(status.getValue());
	}
}
