/*
 * Publishes file server capabilities through the base provider's enumeration path.
 * getInstrumentationData builds one FileServerCapabilitiesData with hard-coded flags and adds it
 * to the iterator. generateInstance then turns that record into a CIMInstance keyed only by
 * InstanceID. invokeMethod routes extrinsic calls by method name and passes unknown names to the
 * base class. There is no initialize override and no backend lookup, so the reported values never
 * depend on the system's state.
 */
package com.selsario.smi.providers.fservermanipulation;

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

/**
 * Provider that reports exactly one SELSARIO_FileServerCapabilities instance with fixed values. Of
 * its extrinsic methods, it answers only CreateGoalSettings, and always as not supported.
 */
public class FileServerCapabilitiesProvider extends BaseProvider<FileServerCapabilitiesData>  {

    /**
     * The path reuses the caller's scheme, host, port and namespace with this provider's class
     * name, and the same keys array feeds both the path and the property list. Any throwable is
     * reported as CIM_ERR_FAILED with its message.
     */
    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP, final FileServerCapabilitiesData fileServerCapabilitiesData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(fileServerCapabilitiesData);        
        
            CIMObjectPath op = new CIMObjectPath(
                                                 pOP.getScheme(),
                                                 pOP.getHost(),
                                                 pOP.getPort(),
                                                 pOP.getNamespace(),
                                                 mClassName,
                                                 keys);
            
            CIMProperty<?>[] props = getProperties(fileServerCapabilitiesData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }        
    }

    /**
     * Exactly one record is added per call, whatever property list is requested.
     */
    @Override
    protected void getInstrumentationData(final CloseableAddableIterator<FileServerCapabilitiesData> pIter, final String[] pPropertyList) throws WBEMException {
       // This outer try has no catch; it exists only so the finally block closes the iterator
       // after the inner catch rethrows.
       try {
            //a single capabilities instance
                try {
                    //create object to hold information
                    FileServerCapabilitiesData fileServerCapabilitiesData = new FileServerCapabilitiesData(pPropertyList);
                    
                    // InstanceID takes the form "schema:class", for example
                    // "<schema>:SELSARIO_FileServerCapabilities", so the single instance gets the
                    // same key on every enumeration. ElementName is given the same text.
                    fileServerCapabilitiesData.setInstanceID(String.format("%s:%s", getClassSchema(), getClassName()));
                    // ElementName is given the same schema:class text as the key.
                    fileServerCapabilitiesData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));                    
                    // Only settings, CIFS and NFS are reported as supported. The three false calls
                    // match the field defaults but make the answer explicit.
                    fileServerCapabilitiesData.setFileServerSettingsSupported(true);
                    fileServerCapabilitiesData.setCIFSSupported(true);
                    fileServerCapabilitiesData.setNFSSupported(true);
                    fileServerCapabilitiesData.setNISSupported(false);
                    fileServerCapabilitiesData.setDNSSupported(false);
                    fileServerCapabilitiesData.setNetworkVLANSupported(false);
                    
                    pIter.add(fileServerCapabilitiesData);
                } catch (Throwable th) {                    
                    String msg = String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
                    // Unlike the per-share handling elsewhere, there is nothing to skip here: with
                    // a single record, any failure is logged and rethrown as an EnumerateInstances
                    // other-failure exception.
                    throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerCapabilities"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");                    
                }            
        } 
        finally {
            // Runs after success and after the rethrow alike, so the iterator is always marked
            // done.
            pIter.done();            
        }        
    }
    
    /**
     * InstanceID is the only key, which matches the single entry that getProperties reads at index
     * 0.
     */
    private CIMProperty<?>[] getKeys(final FileServerCapabilitiesData fileServerCapabilitiesData){
        return new CIMProperty<?>[]{
                                    new CIMProperty<>("InstanceID", CIMDataType.STRING_T, fileServerCapabilitiesData.getInstanceID(), true)
            };

        }
    
    /**
     * keys[0] must be the InstanceID key from getKeys. The boolean getters are autoboxed to
     * Boolean to fit BOOLEAN_T.
     */
    private CIMProperty<?>[] getProperties(final FileServerCapabilitiesData fileServerCapabilitiesData, final CIMProperty<?>[] keys){
        return new CIMProperty<?>[]{
                                    keys[0],
                                    new CIMProperty<>("ElementName", CIMDataType.STRING_T, fileServerCapabilitiesData.getElementName()),
                                    new CIMProperty<>("FileServerSettingsSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getFileServerSettingsSupported()),
                                    new CIMProperty<>("CIFSSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getCIFSSupported()),
                                    new CIMProperty<>("NFSSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getNFSSupported()),
                                    new CIMProperty<>("NISSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getNISSupported()),
                                    new CIMProperty<>("DNSSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getDNSSupported()),
                                    new CIMProperty<>("NetworkVLANSupported", CIMDataType.BOOLEAN_T, fileServerCapabilitiesData.getNetworkVLANSupported())
                                    };
        }

    @Override
    protected String getClassName() {
        return "SELSARIO_FileServerCapabilities";
    }    
    
    /*************************************************************************
     * Extrinsics from here on down
     ************************************************************************/
    /**
     * Invoke method.
     *
     * This method is called when an extrinsic method is invoked.
     *
     * @param target  The target of the extrinsic method.
     * @param methodName  The name of the extrinsic method.
     * @param inArgs  The input arguments for the extrinsic method.
     * @param outArgs  The output arguments for the extrinsic method.
     *
     * @return  The CIM return value for the extrinsic method.
     */
    @Override
    public Object invokeMethod(final CIMObjectPath target,
            final String methodName,
            final CIMArgument<?>[] inArgs,
            final CIMArgument<?>[] outArgs)
    throws WBEMException {
        // A switch on a String matches exactly and is case-sensitive, and a null methodName throws
        // NullPointerException before any case is tried.
        switch (methodName) {
        case "CreateGoalSettings":
            return CreateGoalSettings(target, inArgs, outArgs);            
        default:
            // Every name other than CreateGoalSettings, including case variants of it, is left to
            // the base class.
            return super.invokeMethod(target, methodName, inArgs, outArgs);
		}		
	}

    /**
     * The target and input arguments are ignored and outArgs is never written. The result is the
     * NotSupported status code wrapped as a CIM uint32.
     */
    UnsignedInteger32 CreateGoalSettings(final CIMObjectPath target, final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs) {
		SMIConst.MethodStatus status = SMIConst.MethodStatus.NotSupported;
        return new UnsignedInteger32(status.getValue());     
	}

}
