/*
 * Publishes every share as a local file-system instance. initialize looks up the cluster, pool and
 * sub-project services. getInstrumentationData then runs in the calling thread and fills one
 * LocalFSData per share into the iterator. generateInstance turns each object into a CIMInstance
 * with four keys. The Name key has the form "pool:dataset", and the static helpers at the end
 * split it back apart; FileStorageProvider depends on this to match file systems with logical
 * files. Unlike FileShareProvider, a failure on any share aborts the whole enumeration and is
 * thrown to the caller.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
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
 * Publishes every share as a SELSARIO_LocalFS, not only SMB-enabled ones as FileShareProvider does.
 * Instances are keyed by the system class, system name, class name and "pool:dataset" Name.
 */
public class LocalFSProvider extends BaseProvider<LocalFSData> {

    /**
     * These stay null until initialize runs, and getInstrumentationData dereferences all three.
     */
    private ClusterService clusterService;
    private PoolService poolService;
    private SubProjectService subProjectService;

    /**
     * The key array is shared between the object path and the property list, so both carry
     * identical keys. Any Throwable is reported as CIM_ERR_FAILED with only its message.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, LocalFSData localFSData)
            throws WBEMException {
        try {
            CIMProperty<?>[] CIMKeys = getKeys(localFSData);

            CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                            .getNamespace(), mClassName, CIMKeys);
            CIMProperty<?>[] CIMProperties = getProperties(localFSData, CIMKeys);

            return new CIMInstance(op, CIMProperties);
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    /**
     * There is no per-share catch inside the loop, so a single bad share ends the enumeration.
     */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<LocalFSData> pIter,
            String[] pPropertyList) throws WBEMException {

        try {
            clusterService.getArrayManagementAddress();
            getClassSchema();
            List<SubProject> subProjects =
                    StorageVolumeLibrary.getAllShares(poolService, subProjectService);

            for (SubProject subProject : subProjects) {
                LocalFSData localFSData = new LocalFSData(pPropertyList);
                // These scoping values are the same for every share, yet they are recomputed on
                // each pass of the loop.
                localFSData.setCSCreationClassName(StorageArrayLibrary
                        .getNASScopingSystemClass(SMIConst.SystemScope.LocalController));
                localFSData.setCSName(StorageArrayLibrary.getScopingSystemName(clusterService,
                        SMIConst.SystemScope.LocalController));
                localFSData.setCreationClassName(getClassName());
                // For pool "p" and dataset "d/e" this yields "p:d/e". getZfsDataSetFromName and
                // getPoolFromName split on the first colon only.
                localFSData.setName(String.format("%s:%s", subProject.getPoolName(),
                        subProject.getZfsDataSetName()));
                localFSData
                        .setOperationalStatus(new int[] {SMIConst.OperationalStatus.OK.ordinal() });
                localFSData.setLocalAccessDefinitionRequired(4);
                localFSData.setPathNameSeparatorString("/");

                // The number of files is not available, so zero is reported
                localFSData.setNumberOfFiles("0");

                // A zero quota falls back to available space: quota 0 with 500 available gives
                // "500", while quota 1000 gives "1000". The zero test uses doubleValue, but the
                // stored value uses longValue, which drops any fraction.
                ZfsObjectSpaceInfo spaceInfo = subProject.getSpaceInfo();
                localFSData.setFileSystemSize(String.valueOf((spaceInfo.getQuota().doubleValue() == 0.0) ? spaceInfo
                        .getAvailableSpace()
                        .longValue() : spaceInfo.getQuota().longValue()));
                // A null space info, quota or available value throws NullPointerException, which
                // the outer catch turns into a failure for the whole enumeration.
                localFSData.setAvailableSpace(String.valueOf(spaceInfo.getAvailableSpace()
                        .longValue()));
                pIter.add(localFSData);
            }
        } catch (Throwable t) {
            // Instances added before the failure remain in the iterator. The error path names the
            // class with a literal that equals getClassName.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), t);

            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    "SELSARIO_LocalFS"), t, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done runs even when the exception is rethrown, so the iterator is always closed.
            pIter.done();
        }
    }

    /**
     * The four keys come in a fixed order, and getProperties copies them by index 0 to 3.
     */
    private CIMProperty<?>[] getKeys(LocalFSData localFSData) {
        return new CIMProperty[] {

        new CIMProperty("CSCreationClassName", CIMDataType.STRING_T, localFSData
                .getCSCreationClassName(), true),
                new CIMProperty("CSName", CIMDataType.STRING_T, localFSData.getCSName(), true),
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, localFSData
                        .getCreationClassName(), true),
                new CIMProperty("Name", CIMDataType.STRING_T, localFSData.getName(), true) };
    }

    /**
     * Caption reuses the Name value, so it has the same "pool:dataset" form.
     */
    private CIMProperty<?>[] getProperties(LocalFSData localFSData, CIMProperty<?>[] keys) {
        return new CIMProperty[] {

        keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, localFSData
                        .getOperationalStatus()),
                new CIMProperty("LocalAccessDefinitionRequired", CIMDataType.UINT16_T, localFSData
                        .getLocalAccessDefinitionRequired()),
                new CIMProperty("PathNameSeparatorString", CIMDataType.STRING_T, localFSData
                        .getPathNameSeparatorString()),
                new CIMProperty("NumberOfFiles", CIMDataType.UINT64_T, localFSData.getNumberOfFiles()),
                new CIMProperty("FileSystemSize", CIMDataType.UINT64_T, localFSData.getFileSystemSize()),
                new CIMProperty("AvailableSpace", CIMDataType.UINT64_T, localFSData.getAvailableSpace()),
                new CIMProperty("FileSystemType", CIMDataType.STRING_T, "NTFS"),
                new CIMProperty("Caption", CIMDataType.STRING_T, localFSData.getName()) };
    }

    @Override
    protected String getClassName() {
        // This value must match the literal "SELSARIO_LocalFS" passed to the FileStorageProvider
        // and LocalAccessAvailableProvider constructors, and it also serves as the
        // CreationClassName key.
        return "SELSARIO_LocalFS";
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // The base initialize runs first. A missing bean or a failed cast is logged and rethrown,
        // leaving any service not yet assigned null.
        super.initialize(handle);

        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            subProjectService =
                    (SubProjectService) SpringApplicationContext.getBean("subProjectService");
        } catch (Throwable e) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", e);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()), e, "EnumerateInstances", "initialize");
        }
    }

    /**
     * The limit of 2 keeps later colons inside the dataset: "p:d:x" gives "d:x". A name with no
     * colon throws ArrayIndexOutOfBoundsException.
     */
    public static String getZfsDataSetFromName(String name) {
        // Name: pool:zfs dataset
        String[] split = name.split(":", 2);
        return split[1];
    }

    /**
     * A name with no colon returns the whole string, because split then yields a single element.
     */
    public static String getPoolFromName(String name) {
        // Name: pool:zfs dataset
        String[] split = name.split(":", 2);
        return split[0];
    }
}
