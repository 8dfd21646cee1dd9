// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.ReadOnlyInstanceProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * CIM_AssociatedJobMethodResult: each registered job (role Job) with its method result (role
 * JobParameters).
 */
public class JobServiceAsssociatedJobMethodResultProvider extends ReadOnlyInstanceProvider implements PullAssociatorProvider {
    private static final String JOB = "Job";
    private static final String RESULT = "JobParameters";

    public JobServiceAsssociatedJobMethodResultProvider() {
        super(JServerSettings.replaceSchemaClassName("CIM_AssociatedJobMethodResult"));
    }

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        return select(op, null, null, propertyList, FQLParser.getFQLParser(filterQueryLanguage, filterQuery, op, "EnumerateInstances"), false);
    }

    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
            throws WBEMException {
        return select(target, target, role, propertyList, FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References"), false);
    }

    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target, String resultClass,
            String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError) throws WBEMException {
        return select(target, target, role, propertyList, FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators"), true);
    }

    /**
     * The associations (or, for associators, the instances at their other end) of every job, or
     * only of those where the target stands in the given role.
     */
    private CloseableIterator<CIMInstance> select(CIMObjectPath like, CIMObjectPath target, String role,
            String[] propertyList, FQLParser fqlParser, boolean otherEnd) throws WBEMException {
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (JobImplementation job : JobService.getImplementations()) {
            CIMObjectPath jobPath = job.getJob().getCIMObjectPath(like);
            CIMObjectPath resultPath = job.getMethodResult().getCIMObjectPath(like);
            boolean isJob = null != target && jobPath.equalsModelPath(target) && (null == role || JOB.equalsIgnoreCase(role));
            boolean isResult = null != target && resultPath.equalsModelPath(target) && (null == role || RESULT.equalsIgnoreCase(role));
            if (null != target && !isJob && !isResult) {
                continue;
            }
            CIMInstance ci;
            if (otherEnd) {
                ci = isJob ? job.getMethodResult().getCIMInstance(like) : job.getJob().getCIMInstance(like);
            } else {
                CIMProperty<?>[] keys = {
                    new CIMProperty<CIMObjectPath>(JOB, new CIMDataType(jobPath.getObjectName()), jobPath, true),
                    new CIMProperty<CIMObjectPath>(RESULT, new CIMDataType(resultPath.getObjectName()), resultPath, true)};
                ci = new CIMInstance(path(like, mClassName, keys), keys);
            }
            if (null == fqlParser || fqlParser.evaluate(ci)) {
                result.add(ci.filterProperties(propertyList));
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }
}
