// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * A job that a provider runs for one of its methods, registered with the {@link JobService}.
 */
public interface JobImplementation {

    String getJobID();

    CIM_ConcreteJob getJob();

    CIM_MethodResult getMethodResult();

    /**
     * The service whose method started the job.
     */
    CIMObjectPath getOwningElement();

    CIMInstance[] getCIMErrors();
}
