/*
 * Answers CIM association, reference and enumeration requests that link running
 * SELSARIO_ConcreteJob instances to the elements each job affects, reading the live job map from
 * SelsarioSMIJobManager. Association lookups run one of two ways depending on the target: from an
 * element to every job listing it, or from a job to its affected elements. Job instances are built
 * by the registered ConcreteJobProvider and element instances are fetched through mHandle. Every
 * result is filtered by the FQL parser before being added, and each request finishes the iterator
 * with done() in a finally block.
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

/**
 * Association between running SELSARIO_ConcreteJob instances and the managed elements each job
 * affects.
 */
public class AffectedJobElementProvider extends AbstractJobAssociationProvider {

    public AffectedJobElementProvider() {
        super("CIM_ManagedElement", "SELSARIO_ConcreteJob", "AffectedElement", "AffectingElement");
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_AffectedJobElement";
    }


    @Override
    protected void getAllAssociationInstances(CloseableAddableIterator<CIMInstance> mIter,
                                              CIMObjectPath mOPAssocName, String mResultClass,
                                              String mRole, String mResultRole,
                                              CIMObjectPath mOPTarget, String[] mPropertyList,
                                              FQLParser mFQLParser) {
        try {

            // Requests naming a different association class produce no results, but the iterator
            // is still finished below.
            if (SMIConst.isEqualiObject(mOPAssocName, mClassName)) {
                ConcreteJobData associatedJob = null;

                // First branch: the target is an element, so every running job is scanned and the
                // cost grows with the number of jobs times their affected elements.
                if (translateCIMObjectName(mClassNameAntecedent, mOPTarget.getObjectName()) &&
                        SMIConst.isNullOrEquals(mRole, mPropertyNameAntecedent) &&
                        SMIConst.isNullOrEquals(mResultRole, mPropertyNameDependent)) {

                    /*If the target path is an affected element, locate all the running ConcreteJobs that affect it*/

                    for (ConcreteJobData runningJob : SelsarioSMIJobManager.getRunningJobs().values()) {
                        // Reset for each job so that a match found for an earlier job is not
                        // carried over and added again.
                        associatedJob = null;
                        CIMObjectPath[] affectedElements = runningJob.getAffectedElements();
                        for (CIMObjectPath affectedElement : affectedElements) {
                            if (affectedElement.equals(mOPTarget)) {
                                associatedJob = runningJob;
                                // Stop at the first match so that a job listing the same element
                                // twice is still added once.
                                break;
                            }
                        }

                        if (associatedJob != null) {
                            ConcreteJobProvider concreteJobProvider = (ConcreteJobProvider) ProviderRegistry.getProvider(ConcreteJobProvider.class);
                            // The job instance path takes scheme, host, port and namespace from
                            // the association name path, and uses the job's InstanceID as its key.
                            CIMInstance jobInstance = concreteJobProvider.generateInstance(mOPAssocName, associatedJob);
                            if (mFQLParser.evaluate(jobInstance))
                                mIter.add(jobInstance);
                        }
                    }

                } else if (SMIConst.isEqualiObject(mOPTarget, mClassNameDependent) &&
                        SMIConst.isNullOrEquals(mRole, mPropertyNameDependent) &&
                        SMIConst.isNullOrEquals(mResultRole, mPropertyNameAntecedent)) {

                    /*If the target path is a ConcreteJob,
                     return the elements affected by that job*/

                    associatedJob = SelsarioSMIJobManager.getRunningJobs().get((String) mOPTarget.getKeyValue("InstanceID"));
                    // A job that is missing from the running map yields no results rather than an
                    // error.
                    if (associatedJob != null) {
                        for (CIMObjectPath affectedElement : associatedJob.getAffectedElements()) {
                            String objectName = affectedElement.getObjectName();
                            // A null result class applies no class filter, so a job affecting
                            // three elements returns all three.
                            if (mResultClass == null || translateCIMObjectName(mResultClass, objectName)) {
                                // Each element is fetched with no property list; a WBEMException
                                // here skips the remaining elements and is logged below.
                                CIMInstance affectedElementInstance = mHandle.getInstance(affectedElement, null);
                                if (mFQLParser.evaluate(affectedElementInstance))
                                    mIter.add(affectedElementInstance);
                            }
                        }
                    }
                }

            }

        } catch (WBEMException e) {
            // Failures are logged rather than rethrown, so the caller keeps whatever was added
            // before the error.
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
            // Enumerates job instances through ConcreteJobProvider with the same path and property
            // list, then pairs each with its affected elements; a job with three affected elements
            // yields three association instances, and one with none yields nothing.
            CloseableIterator<CIMInstance> jobInstances = concreteJobProvider.enumerateInstances(mOP, mPropertyList, null, null, false);
            while (!jobInstances.isClosed() && jobInstances.hasNext()) {
                CIMInstance currentJob = jobInstances.next();
                String instanceID = (String) currentJob.getPropertyValue("InstanceID");
                ConcreteJobData concreteJobData = SelsarioSMIJobManager.getRunningJobs().get(instanceID);
                // An enumerated job that is missing from the running map is skipped.
                if (concreteJobData == null)
                    continue;
                CIMObjectPath[] affectedElements = concreteJobData.getAffectedElements();
                for (CIMObjectPath affectedElement : affectedElements) {
                    // The affected element is passed before the job path, which is the reverse of
                    // the order used for the owning association.
                    CIMInstance instAssoc = generateInstance(mOP, affectedElement, currentJob.getObjectPath());
                    mIter.add(instAssoc);
                }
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
        // left null, so only the role narrows the match.
        getAllAssociationInstances(mIter, mOPAssocName, null, mRole, null, mOPTarget, mPropertyList, mFQLParser);
    }
}
