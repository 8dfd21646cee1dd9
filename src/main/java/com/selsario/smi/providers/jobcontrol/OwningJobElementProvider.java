/*
 * Answers association, reference and enumeration requests that link each running
 * SELSARIO_ConcreteJob to the single element recorded as its owner in ConcreteJobData. Starting
 * from a job, the owner is fetched through mHandle. Starting from an element, every running job
 * whose owner path equals that element is built by ConcreteJobProvider. Results pass through the
 * FQL parser, and the iterator is finished in finally on every exit, including the early return
 * when the job is gone.
 */
package com.selsario.smi.providers.jobcontrol;

import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SelsarioSMIJobManager;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public class OwningJobElementProvider extends AbstractJobAssociationProvider {

    public OwningJobElementProvider() {
        // The job class is given first here, the reverse of AffectedJobElementProvider, so the
        // first branch below handles a job target.
        super("SELSARIO_ConcreteJob", "CIM_ManagedElement", "OwnedElement", "OwningElement");
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_OwningJobElement";
    }

    @Override
    protected void getAllAssociationInstances(CloseableAddableIterator<CIMInstance> mIter,
                                              CIMObjectPath mOPAssocName, String mResultClass,
                                              String mRole, String mResultRole,
                                              CIMObjectPath mOPTarget, String[] mPropertyList,
                                              FQLParser mFQLParser) {
        try {

            // Requests naming any other association class produce no results.
            if (SMIConst.isEqualiObject(mOPAssocName, mClassName)) {
                if (SMIConst.isEqualiObject(mOPTarget, mClassNameAntecedent) &&
                        SMIConst.isNullOrEquals(mRole, mPropertyNameAntecedent) &&
                        SMIConst.isNullOrEquals(mResultRole, mPropertyNameDependent)) {

                    /*If the target path is a ConcreteJob,
                     return the element that owns that job*/

                    ConcreteJobData associatedJob = SelsarioSMIJobManager.getRunningJobs().get(mOPTarget.getKeyValue("InstanceID"));
                    // An unknown InstanceID ends the request with no results, and the return still
                    // runs the finally block.
                    if (associatedJob == null)
                        return;
                    CIMObjectPath owningElement = associatedJob.getOwningElement();
                    // The owner is fetched by path with no property list, so one job yields at
                    // most one result.
                    CIMInstance owningElementInstance = mHandle.getInstance(owningElement, null);
                    if (mFQLParser.evaluate(owningElementInstance))
                        mIter.add(owningElementInstance);
                } else if (translateCIMObjectName(mClassNameDependent, mOPTarget.getObjectName()) &&
                        SMIConst.isNullOrEquals(mRole, mPropertyNameDependent) &&
                        SMIConst.isNullOrEquals(mResultRole, mPropertyNameAntecedent)) {

                    /*If the target path is a managed element,
                     return the running ConcreteJobs*/

                    for (ConcreteJobData concreteJobData : SelsarioSMIJobManager.getRunningJobs().values()) {
                        // Jobs are matched by full path equality with the target, so an element
                        // that owns two running jobs returns both.
                        if (!mOPTarget.equals(concreteJobData.getOwningElement()))
                            continue;
                        // The provider is looked up for each matching job, and job paths take
                        // scheme, host, port and namespace from the association name path.
                        ConcreteJobProvider concreteJobProvider = (ConcreteJobProvider) ProviderRegistry.getProvider(ConcreteJobProvider.class);
                        CIMInstance jobInstance = concreteJobProvider.generateInstance(mOPAssocName, concreteJobData);
                        if (mFQLParser.evaluate(jobInstance))
                            mIter.add(jobInstance);
                    }
                }
            }
        } catch (WBEMException e) {
            // Failures are logged, not rethrown, so results added before the error are kept.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Error looking for association for %s", mOPTarget), e);
        } finally {
            mIter.done();
        }
    }

    @Override
    protected void getAllEnumerationInstances(CloseableAddableIterator<CIMInstance> mIter, CIMObjectPath mOP,
                                              String[] mPropertyList, FQLParser mFQLParser,
                                              WBEMQuery mWbemQuery, boolean mEnumRequest) {
        ConcreteJobProvider concreteJobProvider = (ConcreteJobProvider) ProviderRegistry.getProvider(ConcreteJobProvider.class);
        try {
            // Each enumerated job that is still in the running map gives one association instance,
            // pairing the job path with its owning element.
            CloseableIterator<CIMInstance> jobInstances = concreteJobProvider.enumerateInstances(mOP, mPropertyList, null, null, false);
            while (!jobInstances.isClosed() && jobInstances.hasNext()) {
                CIMInstance currentJob = jobInstances.next();
                String instanceID = (String) currentJob.getPropertyValue("InstanceID");
                ConcreteJobData concreteJobData = SelsarioSMIJobManager.getRunningJobs().get(instanceID);
                if (concreteJobData == null)
                    continue;
                CIMObjectPath owningElement = concreteJobData.getOwningElement();
                // The job path is passed before the owning element, following this class's
                // constructor order.
                CIMInstance instAssoc = generateInstance(mOP, currentJob.getObjectPath(), owningElement);
                mIter.add(instAssoc);
            }
        } catch (WBEMException e) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Error enumerating instances for %s", getClassName()), e);
        } finally {
            mIter.done();
        }
    }

    @Override
    protected void getAllReferenceInstances(CloseableAddableIterator<CIMInstance> mIter,
                                            CIMObjectPath mOPAssocName, String mRole,
                                            CIMObjectPath mOPTarget, String[] mPropertyList,
                                            FQLParser mFQLParser) {
        // Reference requests reuse the association logic with the result class and result role
        // left null, leaving only the role to choose a branch.
        getAllAssociationInstances(mIter, mOPAssocName, null, mRole, null, mOPTarget, mPropertyList, mFQLParser);
    }
}
