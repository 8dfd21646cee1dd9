package com.selsario.smi.providers.nas;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.smi.providers.blockservices.ConcreteStoragePoolProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Associator for Logical Disk from a Concrete Storage Pool.
 */
public class LogicalDiskFromConcretePoolProvider extends BaseAssociationProvider
{
    private PoolService poolService;
    private SubProjectService subProjectService;
    /**
     * Constructor.
     */
    public LogicalDiskFromConcretePoolProvider()
    {
        // The Antecedent role is the concrete pool and the Dependent the logical disk;
        // isInstanceAssociated decides which pairs match.
        super("SELSARIO_ConcreteStoragePool", "SELSARIO_LogicalDisk","Antecedent",
                "Dependent", ConcreteStoragePoolProvider.class,
                LogicalDiskProvider.class);
    }

    /**
     * Return the name of the class.
     *
     * @return This function returns the association name.
     */
    @Override
    protected String getClassName()
    {
        return "SELSARIO_LogicalDiskFromConcretePool";
    }

    /**
     * Utility method to generate the space consumed property. 
     *
     * @param properties The association properties; the dependent path is at index 1.
     * @throws WBEMException on error. 
     */
    @Override
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException
    {
        // The dependent path is at index 1. Its DeviceID has the form "address_pool", from which
        // the pool name is taken.
        String deviceID = (String) ((CIMObjectPath) properties.get(1).getValue()).getKey("DeviceID").getValue();
        String poolName = LogicalDiskProvider.getPoolFromDeviceID(deviceID);
        long usedSpace = 0;
        
        try {
            // Pool names are compared case-sensitively here, and the first match wins.
            List<Pool> pools = poolService.getLightPoolList(false);
            Pool pool = null;
            for (Pool p : pools) {
                if (p.getPoolName().equals(poolName)) {
                    pool = p;
                    break;
                }
            }
            if (pool != null) {
                List<SubProject> subProjects = subProjectService.getShareList(pool);
                // SpaceConsumed is the sum of used space over every share in the pool, e.g. shares
                // using 100 and 250 give 350. With no matching pool it stays 0.
                for (SubProject subProject : subProjects) {
                    usedSpace += subProject.getSpaceInfo().getUsedSpace().longValue();
                }
            }
        } catch (Exception ex) {//ignore - space consumed falls back to what was summed so far
            
        }
        // The long is passed as its decimal string to build the unsigned 64-bit value.
        properties.add(new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T,
                new UnsignedInteger64(String
                        .valueOf(usedSpace))));
    }
    
    /**
     * Checks whether the antecedent and the dependent instances
     * are associated with each other. In this case the antecedent and
     * dependent must be a concrete pool and a logical disk respectively.
     * 
     * @param mOPTarget The object path.
     * @param instAntecedent The antecedent.
     * @param instDependent The dependent.
     * @return True if the antecedent and dependent are associated.
     */
    @Override
    protected boolean isInstanceAssociated(final CIMObjectPath mOPTarget,
                                           final CIMInstance instAntecedent,
                                           final CIMInstance instDependent)
    {
        boolean matched = true;
        try 
        {    
            // The pool's Name is matched case-insensitively against the pool part of the disk's
            // DeviceID.
            String propAntecedent = (String) instAntecedent.getProperty("Name").getValue();
            String propDependent = (String) instDependent.getProperty("DeviceID").getValue();
            propDependent = LogicalDiskProvider.getPoolFromDeviceID(propDependent);
            matched = propAntecedent.equalsIgnoreCase(propDependent);
        }
        catch(Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("isInstanceAssociated exception, class:%s",
                                getClassName()), th);
        }
        
        return matched;
    }
    
    /**
     * Called to initialize the provider. This overridden version is
     * used to get pertinent instrumentation.
     * 
     * @param handle the provider handle.
     * 
     * @throws javax.wbem.WBEMException If an error occurs.
     */
    @Override
    public void initialize(final ProviderHandle handle) throws WBEMException
    {
        // Call the base first.
        super.initialize(handle);
        
        // Both services come from the Spring context by bean name. Failure is logged and rethrown,
        // so initialization fails instead of leaving null services.
        try 
        {
            poolService = (PoolService) SpringApplicationContext
                    .getBean("poolService");
            subProjectService = (SubProjectService) SpringApplicationContext
                    .getBean("subProjectService");
        } 
        catch (Throwable th) 
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
              WBEMOperation.ENUMERATEINSTANCES, "initialize");
        }
    } 
}
