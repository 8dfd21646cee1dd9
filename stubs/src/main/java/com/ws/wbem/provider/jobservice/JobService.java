// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.IndicationType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * Keeps the jobs of the process and their implementations, and reports each change of a job as
 * an instance indication (creation, modification, deletion on completion) to the job indication
 * providers.
 */
public class JobService {
    private static final Set<JobImplementation> IMPLEMENTATIONS = new CopyOnWriteArraySet<JobImplementation>();
    private static final Map<String, CIMInstance> JOBS = new ConcurrentHashMap<String, CIMInstance>();
    private static final Set<JobServiceConcreteJobProvider> INDICATION_PROVIDERS =
            new CopyOnWriteArraySet<JobServiceConcreteJobProvider>();

    static Set<JobImplementation> getImplementations() {
        return IMPLEMENTATIONS;
    }

    static void addIndicationProvider(JobServiceConcreteJobProvider provider) {
        INDICATION_PROVIDERS.add(provider);
    }

    static void removeIndicationProvider(JobServiceConcreteJobProvider provider) {
        INDICATION_PROVIDERS.remove(provider);
    }

    public void registerImplementation(String className, String namespace, JobImplementation implementation) {
        IMPLEMENTATIONS.add(implementation);
    }

    public void unregisterImplementation(String className, String namespace, JobImplementation implementation) {
        IMPLEMENTATIONS.remove(implementation);
    }

    public void createJob(CIMInstance job) throws WBEMException {
        JOBS.put(key(job), job);
        deliver(IndicationType.InstanceCreation, job, null);
    }

    public void updateJob(CIMInstance job) throws WBEMException {
        deliver(IndicationType.InstanceModification, job, JOBS.put(key(job), job));
    }

    public void completeJob(CIMInstance job) throws WBEMException {
        JOBS.remove(key(job));
        deliver(IndicationType.InstanceDeletion, job, null);
    }

    private static String key(CIMInstance job) {
        return String.valueOf(job.getPropertyValue("InstanceID"));
    }

    private static void deliver(IndicationType type, CIMInstance job, CIMInstance previous) throws WBEMException {
        for (JobServiceConcreteJobProvider p : INDICATION_PROVIDERS) {
            p.deliver(type, job, previous);
        }
    }
}
