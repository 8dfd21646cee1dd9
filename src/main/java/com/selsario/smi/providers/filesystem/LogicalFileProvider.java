/*
 * Builds SELSARIO_LogicalFile instances from the storage backend's shares. getInstrumentationData
 * fills one LogicalFileData per share, using share fields and cluster scoping names, and adds each
 * to the iterator it is given. generateInstance then turns each record into a CIMInstance whose
 * path carries six string keys and whose properties are those keys plus ElementName. initialize
 * must run before enumeration, because enumeration reads all three service fields. A ZebiException
 * raised while filling one share skips only that share; any other failure ends the whole
 * enumeration.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_LogicalFile instances, one per share returned by
 * StorageVolumeLibrary.getAllShares. The backend services below stay null until initialize has
 * run.
 */
public class LogicalFileProvider extends BaseProvider<LogicalFileData> {
    /**
     * Read by getScopingSystemName for both the CSName and FSName keys; it is never used for the
     * share list itself.
     */
    private ClusterService clusterService;
    /**
     * Passed with poolService to StorageVolumeLibrary.getAllShares, which yields the list that
     * getInstrumentationData walks.
     */
    private SubProjectService subProjectService;
    private PoolService poolService;
    
    /**
     * Initialize method.
     *
     * @param handle ProviderHandle.
     *
     * @throws WBEMException
     */
    @Override
    public void initialize(final ProviderHandle handle) throws WBEMException {
        // The base class initializes before the lookups, so the lookups below run only if the base
        // step returned without throwing.
        super.initialize(handle);
        
        try {
            //get backend services
            clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
            subProjectService = (SubProjectService)SpringApplicationContext.getBean("subProjectService");
            poolService = (PoolService)SpringApplicationContext.getBean("poolService");
        } catch (Throwable th) {
            // Catching Throwable also covers a ClassCastException from a bean of another type, not
            // only a missing bean. The failure is logged and turned into a CIM other-failure
            // exception, so initialize fails instead of returning with a service left null.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    /**
     * The new path copies scheme, host, port and namespace from the caller's path, and the same
     * keys array becomes the first six properties, so the path keys and the instance properties
     * always agree. Any throwable is reported as CIM_ERR_FAILED carrying only its message.
     */
    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP, final LogicalFileData logicalFileData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(logicalFileData);        
        
            CIMObjectPath op = new CIMObjectPath(
                                                 pOP.getScheme(),
                                                 pOP.getHost(),
                                                 pOP.getPort(),
                                                 pOP.getNamespace(),
                                                 mClassName,
                                                 keys);
            
            CIMProperty<?>[] props = getProperties(logicalFileData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }        
    }

    @Override
    protected void getInstrumentationData(final CloseableAddableIterator<LogicalFileData> pIter, final String[] pPropertyList) throws WBEMException {
        try {
            // Any exception from fetching the list is not a per-share error; it reaches the outer
            // catch and stops the enumeration.
            List<SubProject> subProjects = StorageVolumeLibrary.getAllShares(poolService, subProjectService);
                        
            for (SubProject subProject : subProjects) {
                try {
                    LogicalFileData logicalFileData = new LogicalFileData(pPropertyList);
                                 
                    // For a given call, every key except Name is computed without the share, so
                    // Name is the only key that tells shares apart.
                    logicalFileData.setCreationClassName(getClassName());
                    // The computer-system keys use EntireArray scope, while the file-system keys
                    // below use LocalController scope. Mixing up the two scopes would change the
                    // keys that clients match on.
                    logicalFileData.setCSCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
                    logicalFileData.setCSName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
                    // Each SubProject is cast to Share to read its CIFS display name. An element
                    // that is not a Share throws ClassCastException, which the ZebiException catch
                    // does not handle, so the whole enumeration stops at that element.
                    logicalFileData.setElementName(((Share)subProject).getCifsDisplayName());
                    logicalFileData.setFSCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.LocalController));
                    logicalFileData.setFSName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController));
                    // The ZFS dataset name becomes the Name key.
                    logicalFileData.setName(subProject.getZfsDataSetName());
                    
                    pIter.add(logicalFileData);
                } catch (ZebiException ex) {
                    // Only ZebiException is caught here: the share is logged and left out, and the
                    // loop moves on to the next one.
                    String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            } 
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th);
            // The class name is written out literally here, while the other messages call
            // getClassName.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_LogicalFile"), th, "EnumerateInstances", "GetInstrumentationData");
        } 
        finally {
            // done() runs on every path, so the consumer always sees the end of the stream, even
            // after a failure. Records added before a failure stay in the iterator.
            pIter.done();            
        }
    }

    /**
     * The order here is a contract: getProperties copies these six entries by index, so reordering
     * or removing a key changes the properties it emits.
     */
    private CIMProperty<?>[] getKeys(LogicalFileData logicalFileData){
        return new CIMProperty<?>[]{
                                    new CIMProperty<>("CSCreationClassName", CIMDataType.STRING_T, logicalFileData.getCSCreationClassName(), true),
                                    new CIMProperty<>("CSName", CIMDataType.STRING_T, logicalFileData.getCSName(), true),
                                    new CIMProperty<>("FSCreationClassName", CIMDataType.STRING_T, logicalFileData.getFSCreationClassName(), true),
                                    new CIMProperty<>("FSName", CIMDataType.STRING_T, logicalFileData.getFSName(), true),
                                    new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, logicalFileData.getCreationClassName(), true),
                                    new CIMProperty<>("Name", CIMDataType.STRING_T, logicalFileData.getName(), true)
            };
        }
    
    /**
     * Needs the six-entry array from getKeys, because indexes 0 to 5 are read directly.
     * ElementName is built without the key flag, so it is an ordinary property and not part of the
     * path.
     */
    private CIMProperty<?>[] getProperties(final LogicalFileData logicalFileData, final CIMProperty<?>[] keys) {
        return new CIMProperty<?>[]{
                                  // keys
                                  keys[0],
                                  keys[1],
                                  keys[2],
                                  keys[3],
                                  keys[4],
                                  keys[5],
                                  
                                  new CIMProperty<>("ElementName", CIMDataType.STRING_T, logicalFileData.getElementName())};
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_LogicalFile";
    }
}
