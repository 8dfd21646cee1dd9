/*
 * Publishes one SELSARIO_FSStatisticalData CIM instance per share, carrying its latest NFS
 * throughput, operation and latency figures. initialize looks up four Spring beans into fields
 * that getInstrumentationData later reads, so it must run first. getInstrumentationData lists the
 * shares and maps each mount point to a dataset. It then reads that dataset's metrics from one
 * bulk analytics snapshot, fills an FSStatisticalDataData and adds it to the iterator.
 * generateInstance turns each data object into a CIMInstance through getKeys and getProperties,
 * and any failure during enumeration is logged, rethrown as a CIM failure, and still closes the
 * iterator.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * The statistics of the file system. This class is the data provider for the
 * table SELSARIO_FSStatisticalData.
 *
 */
public class FSStatisticalDataProvider extends BaseProvider<FSStatisticalDataData>
{
    /**
     * These service handles come from the Spring context in initialize; they stay null until it
     * has run and are then shared by every enumeration.
     */
    private SubProjectService subProjectService;
    private PoolService poolService;
    private ClusterService clusterService;
    /**
     * Source of the single bulk analytics read that each enumeration makes.
     */
    private ZebiAnalyticService zas;

    @Override
    public void initialize(ProviderHandle hdl) throws WBEMException
    {
        super.initialize(hdl);
        try
        {
            subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            zas = ((ZebiAnalyticService) SpringApplicationContext.getBean("zebiAnalyticService"));
        }
        catch (Throwable th)
        {
            // Any lookup failure, whether a missing bean or a failed cast, is logged and rethrown
            // as an other-failure exception tagged as an enumerate-instances operation, so the
            // provider never carries on with null services.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSStatisticalDataData fSStatisticalDataData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(fSStatisticalDataData);
            // The object path reuses the requester's scheme, host, port and namespace, and adds
            // this class name and the single InstanceID key.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            // The key array is passed in so that InstanceID also leads the property list.
            CIMProperty<?>[] props = getProperties(fSStatisticalDataData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Every error, checked or not, becomes CIM_ERR_FAILED carrying only its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Formats a metric as a whole number rounded up, without grouping separators, e.g. 1234567.2
     * gives "1234568" and 0.4 gives "1". Null input returns null, so the caller leaves that
     * property unset.
     */
    private String getRoundedStringData(Object data)
    {
        String s = null;
        if (data != null) {
            DecimalFormat df = new DecimalFormat("0");
            df.setRoundingMode(RoundingMode.CEILING);
            s = df.format(data);
        }
        return s;
    }

    @Override
    protected void getInstrumentationData( CloseableAddableIterator<FSStatisticalDataData> pIter, String[] pPropertyList) throws WBEMException {
        try {
            List<SubProject> subProjects = StorageVolumeLibrary.getAllShares(poolService, subProjectService);
            // Maps mount point to dataset name. A null map aborts the enumeration through the
            // catch below instead of yielding instances without metrics.
            HashMap<String, String> mountedShareMap = DataCollector.getMountedShareMap(true);
            if (mountedShareMap == null) {
                throw new ZebiException("SMI-S FSStatisticalDataProvider: mountedShareMap is null. ");
            }

            // One snapshot of the latest values is taken per enumeration, so every share is read
            // from the same sample. Its keys pair a '<entity>/<metric>' name with the DATASET
            // aggregation classifier.
            HashMap<AnalyticsKey, Double> analyticsData = zas.getUnifiedLatestAnalyticsValues("zebi-nfs-monitor");
            String aggrClassifier = UserDataAggregationType.DATASET.toString();

            // The management address and schema are the same for every share, so they are read
            // once outside the loop.
            String arrayMgmtIP = clusterService.getArrayManagementAddress();

            String schema = getClassSchema();

            for (SubProject subProject : subProjects)
            {
                // The cast requires each listed SubProject to be a Share; any other type throws
                // ClassCastException, and the outer catch turns that into a failure of the whole
                // enumeration.
                Share s = (Share) subProject;
                String mountpoint = subProject.getMountPoint();
                String datasetName = mountedShareMap.get(mountpoint);
                // The metric prefix comes from the dataset that the mount map gives for this
                // share's mount point, not from the Share's own dataset name used in InstanceID.
                String entityName = DataCollector.getFormattedDSName(datasetName);

                // When the snapshot is null, no instance is produced and one error line is logged
                // per share, so the enumeration finishes with no instances instead of failing.
                if (analyticsData != null)
                {
                    String readMBpsKey = entityName+"/"+"Read_MBps";
                    // A metric missing from the snapshot yields null, and the matching property is
                    // then left unset rather than reported as zero.
                    Double readMBps = analyticsData.get(new AnalyticsKey(readMBpsKey, aggrClassifier));

                    String writeMBpsKey = entityName+"/"+"Write_MBps";
                    Double writeMBps = analyticsData.get(new AnalyticsKey(writeMBpsKey, aggrClassifier));

                    String readOpsKey = entityName+"/"+"Read_Ops";
                    Double readOps = analyticsData.get(new AnalyticsKey(readOpsKey, aggrClassifier));

                    String writeOpsKey = entityName+"/"+"Write_Ops";
                    Double writeOps = analyticsData.get(new AnalyticsKey(writeOpsKey, aggrClassifier));

                    String readLatencyKey = entityName+"/"+"Read_Latency";
                    Double readLatency = analyticsData.get(new AnalyticsKey(readLatencyKey, aggrClassifier));

                    String writeLatencyKey = entityName+"/"+"Write_Latency";
                    Double writeLatency = analyticsData.get(new AnalyticsKey(writeLatencyKey, aggrClassifier));

                    FSStatisticalDataData fSStatisticalDataData = new FSStatisticalDataData(pPropertyList);

                    fSStatisticalDataData.setElementType(103);
                    // InstanceID is
                    // "<schema>:SELSARIO_FSStatisticalData_<mgmtIP>_<dataset>_<mountpoint>". It is
                    // the only key, so dataset and mount point together must tell the shares of
                    // one array apart. These names come from the Share, while the metrics are
                    // found through the mount map.
                    fSStatisticalDataData.setInstanceID(String.format("%s:%s_%s_%s_%s",
                            schema, getClassName(),
                            arrayMgmtIP, s.getZfsDataSetName(), s.getMountPoint()));
                    fSStatisticalDataData.setElementName(String.format("%s_%s_%s",
                            arrayMgmtIP, s.getZfsDataSetName(), s.getMountPoint()));
                    fSStatisticalDataData.setOtherElementTypeDescription(null);

                    if (readLatency != null) {
                        fSStatisticalDataData.setAverageReadResponseTime(getRoundedStringData(readLatency));
                    }
                    if (writeLatency != null) {
                        fSStatisticalDataData.setAverageWriteResponseTime(getRoundedStringData(writeLatency));
                    }
                    if (readMBps != null) {
                        // Megabytes per second become bytes per second before rounding up, e.g.
                        // 1.5 gives 1.5 * 1024 * 1024 = 1572864.0, formatted as "1572864".
                        fSStatisticalDataData.setBytesReadPerSec(getRoundedStringData(readMBps * 1024 * 1024));
                    }
                    if (writeMBps != null) {
                        fSStatisticalDataData.setBytesWrittenPerSec(getRoundedStringData(writeMBps * 1024 * 1024));
                    }
                    if (readOps != null) {
                        // The per-share operation figure is used as-is for ReadIOs; the same value
                        // also fills the read requests-per-second property below.
                        fSStatisticalDataData.setReadIOs(getRoundedStringData(readOps));
                    }
                    if (writeOps != null) {
                        fSStatisticalDataData.setWriteIOs(getRoundedStringData(writeOps));
                    }
                    if (readOps != null) {
                        // Same source as ReadIOs above, so the two properties always carry the
                        // same rounded value.
                        fSStatisticalDataData.setReadRequestsProcessedPerSec(getRoundedStringData(readOps));
                    }
                    if (writeOps != null) {
                        fSStatisticalDataData.setWriteRequestsProcessedPerSec(getRoundedStringData(writeOps));
                    }
                    // StatisticTime is the moment this instance is built, not the time the
                    // analytics sample was taken.
                    CIMDateTime now = new CIMDateTimeAbsolute();
                    fSStatisticalDataData.setStatisticTime(now);

                    // TotalIOs is set only when both counts exist. Each count goes through
                    // DataCollector.df and is parsed back to a Double before summing, and the sum
                    // is then rounded up like the other metrics.
                    if (readOps != null && writeOps != null) {
                        Double totalIOs = new Double(DataCollector.df.format(readOps));
                        totalIOs += new Double(DataCollector.df.format(writeOps));
                        fSStatisticalDataData.setTotalIOs(getRoundedStringData(totalIOs));
                    }
                    // One instance is added per share, and only while the snapshot is present.
                    pIter.add(fSStatisticalDataData);
                }
                else
                {
                    // Logs the formatted dataset name so the share can be identified from the log.
                    String msg = String.format("Error in %s: Performance data for share %s is null. ", getClassName(), entityName);
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, null);
                }
            }
        }
        catch (Throwable th)
        {
            // An error on any share ends the whole enumeration: it is logged with its cause and
            // rethrown as an other-failure exception.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method " +
                    "getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances",
                    "GetInstrumentationData");
        }
        finally
        {
            // done() runs on success and failure alike, so the iterator is always closed.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys( FSStatisticalDataData fSStatisticalDataData) {
        // InstanceID is the only key; the fourth argument marks it as a key property.
        return new CIMProperty<?>[] { new CIMProperty("InstanceID", CIMDataType.STRING_T, fSStatisticalDataData.getInstanceID(), true), };
    }

    private CIMProperty<?>[] getProperties( FSStatisticalDataData fSStatisticalDataData, CIMProperty<?>[] keys)
    {
        // The key from getKeys comes first, followed by the remaining properties with their CIM
        // types. The metric values set as rounded strings are declared here as UINT64 or UINT16.
        return  new CIMProperty<?>[] {
                keys[0],
                new CIMProperty("StatisticTime", CIMDataType.DATETIME_T, fSStatisticalDataData.getStatisticTime()),
                new CIMProperty("ElementType", CIMDataType.UINT16_T, fSStatisticalDataData.getElementType()),
                new CIMProperty("OtherElementTypeDescription", CIMDataType.STRING_T, fSStatisticalDataData.getOtherElementTypeDescription()),
                new CIMProperty("TotalIOs", CIMDataType.UINT64_T, fSStatisticalDataData.getTotalIOs()),
                new CIMProperty("TotalBytesTransferred", CIMDataType.UINT64_T, fSStatisticalDataData.getTotalBytesTransferred()),
                new CIMProperty("ReadIOs", CIMDataType.UINT64_T, fSStatisticalDataData.getReadIOs()),
                new CIMProperty("WriteIOs", CIMDataType.UINT64_T, fSStatisticalDataData.getWriteIOs()),
                new CIMProperty("OtherIOs", CIMDataType.UINT64_T, fSStatisticalDataData.getOtherIOs()),
                new CIMProperty("AverageReadResponseTime", CIMDataType.UINT16_T, fSStatisticalDataData.getAverageReadResponseTime()),
                new CIMProperty("AverageWriteResponseTime", CIMDataType.UINT16_T, fSStatisticalDataData.getAverageWriteResponseTime()),
                new CIMProperty("BytesReadPerSec", CIMDataType.UINT64_T, fSStatisticalDataData.getBytesReadPerSec()),
                new CIMProperty("BytesWrittenPerSec", CIMDataType.UINT64_T, fSStatisticalDataData.getBytesWrittenPerSec()),
                new CIMProperty("BytesRead", CIMDataType.UINT64_T, fSStatisticalDataData.getBytesRead()),
                new CIMProperty("BytesWritten", CIMDataType.UINT64_T, fSStatisticalDataData.getBytesWritten()),
                new CIMProperty("ReadRequestsProcessedPerSec", CIMDataType.UINT64_T, fSStatisticalDataData.getReadRequestsProcessedPerSec()),
                new CIMProperty("WriteRequestsProcessedPerSec", CIMDataType.UINT64_T, fSStatisticalDataData.getWriteRequestsProcessedPerSec()),
        };
    }

    @Override
    protected String getClassName() {
        // This name is embedded in every InstanceID and in the object paths of errors, so changing
        // it changes every instance key.
        return "SELSARIO_FSStatisticalData";
    }
}
