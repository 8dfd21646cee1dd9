/*
 * Publishes SMB-enabled shares as CIM file-share instances. initialize looks up three Spring
 * services. getInstrumentationData then hands getShares to a background task. getShares reads
 * every share, fills one FileShareData per SMB-enabled share into the iterator, and closes the
 * iterator. generateInstance turns each filled object into a CIMInstance whose single key is the
 * InstanceID. The static encodeInstanceID and getZfsDataSetFromInstanceID share one string layout,
 * so any change to one must be matched in the other.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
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
 * Publishes each SMB-enabled share as one SELSARIO_FileShare instance. InstanceID is its only key,
 * and the share's dataset name can be recovered from it.
 */
public class FileShareProvider extends BaseProvider<FileShareData> {

    /**
     * These stay null until initialize runs, so getShares depends on initialize having completed
     * first.
     */
    private SubProjectService subProjectService;
    private PoolService poolService;
    private ClusterService clusterService;

    /**
     * The base initialize runs before the bean lookups. A missing bean or a failed cast is logged
     * and rethrown as a WBEMException, and any service not yet assigned stays null.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            subProjectService =
                    (SubProjectService) SpringApplicationContext.getBean("subProjectService");
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable e) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in " + getClassName() + " .", e);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()), e, "EnumerateInstances", "initialize");
        }
    }

    /**
     * The key array is built once and used for both the object path and the property list, so the
     * InstanceID in the path and in the properties cannot differ. Any Throwable becomes
     * CIM_ERR_FAILED carrying only its message.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FileShareData fileShareData)
            throws WBEMException {

        try {
            CIMProperty<?>[] CIMKeys = getKeys(fileShareData);

            // Scheme, host, port and namespace are copied from the requested path, while the class
            // comes from the base field mClassName.
            CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                            .getNamespace(), mClassName, CIMKeys);

            CIMProperty<?>[] CIMProperties = getProperties(fileShareData, CIMKeys);

            return new CIMInstance(op, CIMProperties);
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    /**
     * Runs inside a Runnable, whose run cannot throw a checked exception, so failures are handed
     * to the iterator through setException rather than thrown.
     */
    private void getShares(CloseableAddableIterator<FileShareData> pIter, String[] pPropertyList) {
        try {
            List<SubProject> subProjects =
                    StorageVolumeLibrary.getAllShares(poolService, subProjectService);

            // The address and schema are read once per enumeration, so every instance built in
            // this pass embeds the same values.
            String arrayMgmtIP = clusterService.getArrayManagementAddress();
            String schema = getClassSchema();
            for (SubProject subProject : subProjects) {
                // A ZebiException affects only the current share: it is logged and the loop moves
                // on. Any other Throwable, such as a ClassCastException from the Share cast,
                // escapes to the outer catch and ends the whole enumeration.
                try {
                    // Only SMB enabled shares are returned
                    if (((Share) subProject).isSMBEnabled()) {
                        FileShareData fileShareData = new FileShareData(pPropertyList);
                        fileShareData.setElementName(((Share) subProject).getCifsDisplayName());
                        // With schema s, address ip and dataset d this yields
                        // "s:SELSARIO_FileShare_ip_d". getZfsDataSetFromInstanceID depends on
                        // exactly this layout.
                        fileShareData.setInstanceID(encodeInstanceID(schema, getClassName(),
                                arrayMgmtIP, subProject.getZfsDataSetName()));
                        fileShareData.setName(subProject.getMountPoint());
                        // The stored value is the enum constant's ordinal, so it depends on the
                        // declaration order in SMIConst.OperationalStatus.
                        fileShareData.setOperationalStatus(new int[] {SMIConst.OperationalStatus.OK
                                .ordinal() });
                        fileShareData.setSharingDirectory(true);
                        pIter.add(fileShareData);
                    }
                } catch (ZebiException e) {
                    String msg =
                            String.format("Unexpected error enumerating %s data. msg:%s",
                                    getClassName(), e.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, e);
                }
            }
        } catch (Throwable t) {
            // Shares added before the failure stay in the iterator alongside the exception.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in " + getClassName() + " .", t);
            pIter.setException(GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), t, "EnumerateInstances",
                    "GetInstrumentationData"));
        } finally {
            // done runs on every path, so the consumer always sees the enumeration end, even after
            // an error.
            pIter.done();
        }
    }

    /**
     * Returns as soon as the task is handed to threadedExecTask. The results reach the caller only
     * through pIter.
     */
    @Override
    protected void getInstrumentationData(final CloseableAddableIterator<FileShareData> pIter,
            final String[] pPropertyList) throws WBEMException {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                getShares(pIter, pPropertyList);
            }
        };
        this.threadedExecTask(r);
    }

    /**
     * The final true argument marks InstanceID as the key property.
     */
    private CIMProperty<?>[] getKeys(FileShareData fileShareData) {
        return new CIMProperty[] {

        new CIMProperty("InstanceID", CIMDataType.STRING_T, fileShareData.getInstanceID(), true) };
    }

    /**
     * keys[0] is taken to be the InstanceID built by getKeys, so the two arrays must stay in step.
     */
    private CIMProperty<?>[] getProperties(FileShareData fileShareData, CIMProperty<?>[] keys) {
        return new CIMProperty[] {

        keys[0],
        new CIMProperty("ElementName", CIMDataType.STRING_T, fileShareData.getElementName()),
        new CIMProperty("SharingDirectory", CIMDataType.BOOLEAN_T, fileShareData.getSharingDirectory()),
        new CIMProperty("Name", CIMDataType.STRING_T, fileShareData.getName()),
        new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, fileShareData.getOperationalStatus()) };
    }

    @Override
    protected String getClassName() {
        // This name goes into the InstanceID. getZfsDataSetFromInstanceID reads index 3 because
        // the name holds exactly one underscore, so renaming it changes that index.
        return "SELSARIO_FileShare";
    }

    /*
     * Given the uniquely encoded instanceID, get the corresponding zfs dataset
     * name
     */
    public static String getZfsDataSetFromInstanceID(String instanceID) {
        // schema:classname_arrayMgmtIP_zfs_dataset_name
        String[] split = instanceID.split("_", 4);
        // Index 3 is correct only because the class name holds exactly one underscore and the
        // schema and address hold none. "s:SELSARIO_FileShare_ip_a_b" gives ["s:SELSARIO",
        // "FileShare", "ip", "a_b"]. The limit of 4 keeps underscores inside the dataset name.
        // With fewer than three underscores this throws ArrayIndexOutOfBoundsException.
        return split[3];
    }

    /*
     * Encodes the parameters in unique string
     */
    public static String encodeInstanceID(String schema, String className, String arrayMgmtIP,
            String datasetName) {
        // Nothing is escaped. An underscore in the schema or address would shift the fields that
        // getZfsDataSetFromInstanceID splits on.
        return String.format("%s:%s_%s_%s", schema, className, arrayMgmtIP, datasetName);
    }
}
