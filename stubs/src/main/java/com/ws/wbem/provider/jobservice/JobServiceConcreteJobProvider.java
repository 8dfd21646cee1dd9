// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerSettings;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

/**
 * The indication side of the jobs: subscribers filter the creation, modification and deletion
 * indications of CIM_ConcreteJob instances that the {@link JobService} reports.
 */
public class JobServiceConcreteJobProvider implements IndicationProvider {
    private IndicationManager mIndicationManager;

    public void initialize(ProviderHandle handle) throws WBEMException {
        mIndicationManager = new IndicationManager(handle, JServerSettings.replaceSchemaClassName("CIM_ConcreteJob"),
                Logger.getLogger("com.ws.wbem.jserver"));
        mIndicationManager.registerSupportedFilterQueries(new String[] {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ConcreteJob",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ConcreteJob",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ConcreteJob"});
        JobService.addIndicationProvider(this);
    }

    public void close() throws WBEMException {
        JobService.removeIndicationProvider(this);
    }

    public void authorizeFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        mIndicationManager.authorizeFilter(filter);
    }

    public void activateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        mIndicationManager.activateFilter(filter, subscription);
    }

    public void deActivateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        mIndicationManager.deActivateFilter(filter);
    }

    void deliver(IndicationType type, CIMInstance job, CIMInstance previous) throws WBEMException {
        if (mIndicationManager.hasActiveSubscriptions(type)) {
            mIndicationManager.deliverInstanceIndication(type, job, previous);
        }
    }
}
