// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.ReadOnlyInstanceProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The CIM_MethodResult instances of the registered jobs.
 */
public class JobServiceMethodResultProvider extends ReadOnlyInstanceProvider {

    public JobServiceMethodResultProvider() {
        super(JServerSettings.replaceSchemaClassName("CIM_MethodResult"));
    }

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, op, "EnumerateInstances");
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (JobImplementation job : JobService.getImplementations()) {
            CIMInstance ci = job.getMethodResult().getCIMInstance(op);
            if (null == fqlParser || fqlParser.evaluate(ci)) {
                result.add(ci.filterProperties(propertyList));
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }
}
