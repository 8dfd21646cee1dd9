/*
 * Holds one running job's state as the job-control providers see it: the CIM_ConcreteJob view used
 * to build instances, the SelsarioSMIJob that supplies affected elements and errors, and the path
 * of the element that owns the job.
 */
package com.selsario.smi.providers.jobcontrol;

import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.SelsarioSMIJob;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import javax.cim.CIMObjectPath;

public class ConcreteJobData extends BaseData {
    /**
     * Source of the key and properties for the SELSARIO_ConcreteJob instance; it is null until
     * setCimConcreteJob is called.
     */
    private CIM_ConcreteJob cimConcreteJob;
    private SelsarioSMIJob selsarioSMIJob;
    /**
     * Read by the owning-element association; it is null until setOwningElement is called.
     */
    private CIMObjectPath owningElement;

    public ConcreteJobData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public CIM_ConcreteJob getCimConcreteJob() {
        return cimConcreteJob;
    }

    public void setCimConcreteJob(CIM_ConcreteJob cimConcreteJob) {
        this.cimConcreteJob = cimConcreteJob;
    }

    public CIMObjectPath getOwningElement() {
        return owningElement;
    }

    public void setOwningElement(CIMObjectPath owningElement) {
        this.owningElement = owningElement;
    }

    public void setSelsarioSMIJob(SelsarioSMIJob selsarioSMIJob) {
        this.selsarioSMIJob = selsarioSMIJob;
    }

    public SelsarioSMIJob getSelsarioSMIJob() {
        return selsarioSMIJob;
    }

    /**
     * Delegates to the wrapped job, so setSelsarioSMIJob must have been called first.
     */
    public CIMObjectPath[] getAffectedElements() {
        return selsarioSMIJob.getAffectedElements();
    }
}
