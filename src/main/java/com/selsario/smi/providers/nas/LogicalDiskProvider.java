/*
 * Publishes one LogicalDisk instance for each storage pool. initialize must run first, because it
 * looks up the cluster and pool services from the Spring context. getInstrumentationData then
 * turns each pool into a LogicalDiskData and pushes it into the iterator, and generateInstance
 * turns each data object into a CIMInstance with four key properties and five non-key ones.
 * DeviceID and Name both take the form management address, underscore, pool name, and
 * getPoolFromDeviceID reverses that so the pool association provider can match a disk to its pool.
 */
package com.selsario.smi.providers.nas;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for LogicalDisk. This class exposes one logical disk per pool on
 * the array.
 */

public class LogicalDiskProvider extends BaseProvider<LogicalDiskData>
{
    // =============================================================================
    // Instance Variables
    private ClusterService clusterService;
    /**
     * Both service fields stay null until initialize succeeds, so no other method here can run
     * before it.
     */
    private PoolService poolService;
    
    // =============================================================================
    // initialize method
    
    /**
     * Called to initialize the provider.
     * 
     * @param ph The provider handle.
     * @throws javax.wbem.WBEMException  If an error occurs.
     */
    @Override
    public void initialize(ProviderHandle ph) throws WBEMException
    {
        // Call the base first.
        super.initialize(ph);
        
        // Any failure in either lookup, such as a missing bean or a ClassCastException, is logged
        // and turned into an other-failure WBEMException, so the provider never continues with a
        // null service.
        try 
        {
            // Initialize instrumentation that we needed,
            
            // Cluster
            clusterService = (ClusterService) SpringApplicationContext
                    .getBean("clusterService");
            
            poolService = (PoolService) SpringApplicationContext
                    .getBean("poolService");
        }
        catch (Throwable th) 
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_LogicalDisk"), th,
              WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
    } // initialize
    
    /**
     * Utility to generate an instance.
     * 
     * @param pOP
     *           The parent class path.
     * @throws javax.wbem.WBEMException
     *            If something bad happens.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, LogicalDiskData logicalDiskData) 
                throws WBEMException
    {
        // Stays null only if building fails, and in that case the catch block throws, so a null is
        // never returned.
        CIMInstance ci = null; // The instance to return.
                
        try
        {
            // Generate keys.
            CIMProperty<?>[] keys = getKeys(logicalDiskData);
            // The new path keeps the scheme, host, port and namespace of the parent path but swaps
            // in this provider's class name and the four keys.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                                   pOP.getPort(), pOP.getNamespace(),
                                   mClassName, keys);
            
            // Now the properties.
            CIMProperty<?>[] props = getProperties(logicalDiskData, keys);
            
            // Create the instance.
            ci = new CIMInstance(op, props);
        }
        catch(Throwable th)
        {
            // Every failure, including a null pointer while building properties, becomes
            // CIM_ERR_FAILED carrying only the original message text.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.getMessage());
        }
        
        return ci;
    }
    
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<LogicalDiskData> pIter,
            String[] pPropertyList) throws WBEMException
    {
        try 
        {
            // One data object is created for each pool; an empty pool list adds nothing, and the
            // iterator is still closed in the finally block.
            for (Pool pool : poolService.getLightPoolList(false)) {
                LogicalDiskData logicalDiskData = new LogicalDiskData(pPropertyList);
                
                // CreationClassName matches getClassName, so it always reads SELSARIO_LogicalDisk.
                logicalDiskData.setCreationClassName(getClassName());
                
                logicalDiskData.setSystemCreationClassName(StorageArrayLibrary
                        .getNASScopingSystemClass(SMIConst.SystemScope
                                .EntireArray));
                
                // The system scope is the whole array, so SystemName is the same for every pool
                // and only DeviceID tells the disks apart.
                logicalDiskData.setSystemName(StorageArrayLibrary.getScopingSystemName(
                        clusterService, SMIConst.SystemScope.EntireArray));
                
                // For management address A and pool tank_1 this gives A_tank_1;
                // getPoolFromDeviceID splits at the first underscore, so pool names may contain
                // underscores but the address must not.
                logicalDiskData.setDeviceID(String.format("%s_%s",
                        clusterService.getArrayManagementAddress(), pool.getPoolName()));
                
                logicalDiskData.setExtentStatus(new int[] { 0x11 });
                
                // Name is built exactly the same way as DeviceID, so the two values are always
                // equal.
                logicalDiskData.setName(String.format("%s_%s",
                        clusterService.getArrayManagementAddress(), pool.getPoolName()));
                
                // The enum ordinal is sent as the CIM value, so the declaration order in
                // SMIConst.NameFormat fixes the number clients see; reordering the enum changes
                // it.
                logicalDiskData
                        .setNameFormat(SMIConst.NameFormat.Other.ordinal());
                
                // The same ordinal rule applies here: OperationalStatus is a one-element array
                // holding the ordinal of OK.
                logicalDiskData.setOperationalStatus(new int[] { SMIConst.OperationalStatus.OK.ordinal() });
                
                logicalDiskData.setPrimordial(false);
                
                pIter.add(logicalDiskData);
                
            }
        }
        catch (Throwable th) 
        {
            // A failure on any pool aborts the whole enumeration after logging; items already
            // added stay in the iterator.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()),
                    th);
            
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_LogicalDisk"), th,
              "EnumerateInstances", "GetInstrumentationData");
        } finally 
        {
            // done is called in finally so consumers of the iterator see its end whether
            // enumeration finished, found no pools or failed.
            pIter.done();
        }
    }
    
    /**
     * Utility function to return key properties of a LogicalDisk.
     * 
     * @param logicalDiskData The data object.
     * @return Returns the list of key values for the instance.
     */
    private CIMProperty<?>[] getKeys(LogicalDiskData logicalDiskData)
    {
        CIMProperty<?>[]        keys = null;
        
        // getProperties copies these by position, so this order of the four keys must be kept.
        keys = new CIMProperty<?>[] {            
            new CIMProperty<>("SystemCreationClassName",
                                    CIMDataType.STRING_T,
                                    logicalDiskData.getSystemCreationClassName(),
                                    true),
            new CIMProperty<>("SystemName",
                                    CIMDataType.STRING_T,
                                    logicalDiskData.getSystemName(),
                                    true),
            new CIMProperty<>("CreationClassName",
                                    CIMDataType.STRING_T,
                                    logicalDiskData.getCreationClassName(),
                                    true),
            new CIMProperty<>("DeviceID",
                                    CIMDataType.STRING_T,
                                    logicalDiskData.getDeviceID(),
                                    true)
        };
        
        return keys;
    }   
    
     /**
     * Return the key and non-key properties for the instance.
     * 
     * @param logicalDiskData The instance.
     * @param keys The key array.
     * @return Array of properties. 
     */
    private CIMProperty<?>[] getProperties(LogicalDiskData logicalDiskData, CIMProperty<?>[] keys)
    {
        CIMProperty<?>[]        props;                     // The properties.
        
        // The non-key values come straight from the getters and may be null if the matching setter
        // was never called or was given null.
        props = new CIMProperty<?>[]{
                                    // The keys.
                                    keys[0],
                                    keys[1],
                                    keys[2],
                                    keys[3],
                                    
                                    // The non keys.
                                    new CIMProperty<>("OperationalStatus",
                                                     CIMDataType.UINT16_ARRAY_T,
                                                     logicalDiskData.getOperationalStatus()),
                                    
                                    new CIMProperty<>("NameFormat",
                                                     CIMDataType.UINT16_T,
                                                     logicalDiskData.getNameFormat()),
                                    
                                    new CIMProperty<>("Name",
                                                     CIMDataType.STRING_T,
                                                     logicalDiskData.getName()),
                                    
                                    new CIMProperty<>("ExtentStatus",
                                                     CIMDataType.UINT16_ARRAY_T,
                                                     logicalDiskData.getExtentStatus()),
                                    
                                    new CIMProperty<>("Primordial",
                                                     CIMDataType.BOOLEAN_T,
                                                     logicalDiskData.getPrimordial()),
                                 }; // props

        return props;
    }
    
    @Override
    protected String getClassName()
    {
        return "SELSARIO_LogicalDisk";
    }
    
    /**
     * Extracts the pool name from a device ID of the form "address_pool".
     */
    public static String getPoolFromDeviceID(String name)
    {
        // The limit of 2 splits only at the first underscore, so A_tank_1 gives A and tank_1. The
        // name must be non-null and contain an underscore; otherwise reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] split = name.split("_", 2);
        // LogicalDiskFromConcretePoolProvider compares this result with a pool's Name, ignoring
        // case, to pair each disk with its pool.
        return split[1];
    }
}
