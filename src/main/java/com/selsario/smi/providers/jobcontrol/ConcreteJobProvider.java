/*
 * Serves SELSARIO_ConcreteJob instances built from the running-job map of SelsarioSMIJobManager,
 * and implements GetErrors and GetError against each job's SelsarioSMIJob. Enumeration feeds the
 * ConcreteJobData entries to the base provider, and the association providers also call
 * generateInstance directly. Indication filter activation, authorization and deactivation are
 * handed to a JobServiceConcreteJobProvider created in initialize, so initialize must run before
 * any filter call.
 */
package com.selsario.smi.providers.jobcontrol;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SelsarioSMIJobManager;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.JobServiceConcreteJobProvider;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Exposes the manager's running jobs as SELSARIO_ConcreteJob instances. Indication filter calls are
 * forwarded to a job-service provider.
 */
public class ConcreteJobProvider extends BaseProvider<ConcreteJobData> {

    /**
     * Created and initialized with this provider's handle in initialize; it is null before that.
     */
    private JobServiceConcreteJobProvider jobServiceConcreteJobProvider;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        jobServiceConcreteJobProvider = new  JobServiceConcreteJobProvider();
        jobServiceConcreteJobProvider.initialize(handle);
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, ConcreteJobData concreteJob)
            throws WBEMException {
        try {
            // The key set is only the InstanceID, so two jobs with the same InstanceID produce the
            // same path.
            CIMProperty<?>[] keys = getKeys(concreteJob.getCimConcreteJob());
            // Scheme, host, port and namespace come from the caller's path, while the class name
            // is mClassName rather than the caller's class.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(concreteJob.getCimConcreteJob(), keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure, including runtime errors from the job getters, surfaces as
            // CIM_ERR_FAILED carrying only the original message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ConcreteJobData> pIter, String[] pPropertyList) throws WBEMException {
        try {
            //Iterate through the running jobs and add them to iterator.
            for (ConcreteJobData runningJob : SelsarioSMIJobManager.getRunningJobs().values()) {
                pIter.add(runningJob);
            }
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error, %s:getInstrumentationData", getClassName()), th);
            // Errors are logged and rethrown as a generic failure for EnumerateInstances, and the
            // iterator is still finished in the finally block.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ConcreteJob"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(CIM_ConcreteJob concreteJobData) {
        return new CIMProperty<?>[]{new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, concreteJobData.getInstanceID(), true)};
    }

    private CIMProperty<?>[] getProperties(CIM_ConcreteJob concreteJobData, CIMProperty<?>[] keys) {
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        // The key property is included again so that the instance carries InstanceID among its
        // properties.
        props.add(keys[0]);
        props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, concreteJobData.getName()));
        props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, concreteJobData.getOperationalStatus()));
        props.add(new CIMProperty("PercentComplete", CIMDataType.UINT16_T, concreteJobData.getPercentComplete()));
        // JobState is stored as its numeric value rather than as the enum object.
        props.add(new CIMProperty("JobState", CIMDataType.UINT16_T, concreteJobData.getJobState().getValue()));
        props.add(new CIMProperty<Boolean>("DeleteOnCompletion", CIMDataType.BOOLEAN_T, concreteJobData.getDeleteOnCompletion()));
        props.add(new CIMProperty("TimeBeforeRemoval", CIMDataType.DATETIME_T, concreteJobData.getTimeBeforeRemoval()));
        // Error properties are optional: with both absent the instance has seven properties, and
        // with both present it has nine.
        if (concreteJobData.getErrorDescription() != null)
            props.add(new CIMProperty<String>("ErrorDescription", CIMDataType.STRING_T, concreteJobData.getErrorDescription()));
        if (concreteJobData.getErrorCode() != null)
            props.add(new CIMProperty("ErrorCode", CIMDataType.UINT16_T, concreteJobData.getErrorCode()));

        return props.toArray(new CIMProperty<?>[props.size()]);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ConcreteJob";
    }

    @Override
    public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
        if ("GetErrors".equals(methodName)) {
            // GetErrors places every CIM_Error of the job in outArgs[0], so the caller must supply
            // an output array with at least one slot; the array type's size is the error count.
            String instanceID = (String) target.getKey("InstanceID").getValue();
            ConcreteJobData concreteJobData = SelsarioSMIJobManager.getRunningJobs().get(instanceID);
            CIMInstance[] cimErrors = concreteJobData.getSelsarioSMIJob().getCIMErrors();
            outArgs[0] = new CIMArgument<CIMInstance[]>("Errors", new CIMDataType("CIM_Error", cimErrors.length), cimErrors);
            return SMIConst.MethodStatus.CompletedOK.getValue();
        } else if ("GetError".equals(methodName)) {
            String instanceID = (String) target.getKey("InstanceID").getValue();
            ConcreteJobData concreteJobData = SelsarioSMIJobManager.getRunningJobs().get(instanceID);
            CIMInstance[] cimErrors =  concreteJobData.getSelsarioSMIJob().getCIMErrors();
            // GetError returns only the first error, or a null value when the job has none; for
            // example, two errors yield the first.
            CIMInstance cimErrorInstance = (cimErrors == null || cimErrors.length == 0) ? null : cimErrors[0];
           outArgs[0] = new CIMArgument<CIMInstance>("Error", new CIMDataType("CIM_Error"), cimErrorInstance);
            return SMIConst.MethodStatus.CompletedOK.getValue();
        }
        // Other method names fall through to the base provider.
        return super.invokeMethod(target, methodName, inArgs, outArgs);
    }

    @Override
    public void activateFilter(CIMInstance filter, CIMInstance destination, CIMInstance subscription) throws WBEMException {
        // All three filter calls pass straight through to the job-service provider.
        jobServiceConcreteJobProvider.activateFilter(filter, destination, subscription);
    }

    @Override
    public void authorizeFilter(CIMInstance filter, CIMInstance listener, CIMInstance subscription) throws WBEMException {
        jobServiceConcreteJobProvider.authorizeFilter(filter, listener, subscription);
    }

    @Override
    public void deActivateFilter(CIMInstance filter, CIMInstance destination, CIMInstance subscription) throws WBEMException {
        jobServiceConcreteJobProvider.deActivateFilter(filter, destination, subscription);
    }
}
