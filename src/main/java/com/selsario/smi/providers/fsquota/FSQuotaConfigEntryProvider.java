/*
 * Lists one quota configuration entry for each share that has both SMB and quota enabled, and
 * turns each entry into a CIM instance. initialize must run first, because it looks up the pool
 * and sub-project services that getInstrumentationData uses to list the shares.
 * getInstrumentationData adds one FSQuotaConfigEntryData per qualifying share to the iterator.
 * generateInstance then builds each instance keyed by InstanceID alone, carrying the hard limit,
 * resource and quota types, and the ZFS dataset name as both tree and file system.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * One quota entry for each SMB share whose quota is enabled. The InstanceID is the share's display
 * name, which is how FSQuotaAppliesToShareProvider pairs the entry with its share.
 */
public class FSQuotaConfigEntryProvider extends BaseProvider<FSQuotaConfigEntryData> {

    /**
     * Both services are looked up in initialize and stay null until then; getInstrumentationData
     * passes them to StorageVolumeLibrary.getAllShares.
     */
    private PoolService poolService;
    private SubProjectService subProjectService;

    @Override
    public void initialize(ProviderHandle pHandle) throws WBEMException {
        super.initialize(pHandle);
        try {
            this.poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            this.subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
        } catch (Throwable t) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t,
                    "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSQuotaConfigEntryData data) throws WBEMException {
        try {
            // InstanceID is the only key, and the path built from it keeps the caller's scheme,
            // host, port and namespace but uses this provider's class name.
            CIMProperty<?>[] keys = new CIMProperty[] {
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, data.getInstanceID(), true) };
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            // keys[0] is reused as the first property, so the instance's InstanceID is the same
            // object that is in its path.
            CIMProperty<?>[] props = new CIMProperty[] {
                    keys[0],
                    new CIMProperty("ElementName", CIMDataType.STRING_T, data.getElementName()),
                    new CIMProperty("HardLimit", CIMDataType.UINT64_ARRAY_T, data.getHardLimit()),
                    new CIMProperty("Monitor", CIMDataType.BOOLEAN_T, data.getMonitor()),
                    new CIMProperty("ResourceType", CIMDataType.UINT16_ARRAY_T, data.getResourceType()),
                    new CIMProperty("QuotaType", CIMDataType.UINT16_T, data.getQuotaType()),
                    new CIMProperty("TreeName", CIMDataType.STRING_T, data.getTreeName()),
                    new CIMProperty("FileSystem", CIMDataType.STRING_T, data.getFileSystem()),
                    new CIMProperty("Default", CIMDataType.BOOLEAN_T, data.getDefault()) };
            return new CIMInstance(op, props);
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSQuotaConfigEntryData> pIter,
            String[] pPropertyList) throws WBEMException {
        try {
            // getAllShares yields SubProject objects and each one is cast to Share, so an element
            // of another type throws and ends the whole enumeration through the catch below.
            for (SubProject subProject : StorageVolumeLibrary.getAllShares(poolService, subProjectService)) {
                Share share = (Share) subProject;
                // A share that lacks either flag gets no entry; for example, an SMB share with
                // quota turned off is skipped.
                if (share.isSMBEnabled() && share.isQuotaEnabled()) {
                    FSQuotaConfigEntryData data = new FSQuotaConfigEntryData(pPropertyList);
                    data.setInstanceID(share.getCifsDisplayName());
                    data.setElementName(share.getCifsDisplayName());
                    // HardLimit is set only when quotaInByte is non-null, as a one-element array
                    // holding its decimal text: a quota of 1073741824 becomes {"1073741824"}.
                    if (null != share.quotaInByte) {
                        data.setHardLimit(new String[] { share.quotaInByte.toString() });
                    }
                    // the types the FSQMServiceCapabilities report as supported
                    data.setResourceType(new int[] { 5 });
                    data.setQuotaType(1);
                    // The tree name and the file system are both the share's ZFS dataset name.
                    data.setTreeName(share.getZfsDataSetName());
                    data.setFileSystem(share.getZfsDataSetName());
                    pIter.add(data);
                }
            }
        } catch (Throwable e) {
            // The failure is logged and rethrown as an other-failure; entries already added to the
            // iterator stay there.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), e);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_FSQuotaConfigEntry"), e, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() runs in finally, so the iterator is closed after success and after failure
            // alike.
            pIter.done();
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSQuotaConfigEntry";
    }
}
