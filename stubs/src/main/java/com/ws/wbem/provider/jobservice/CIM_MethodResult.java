// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.jserver.JServerSettings;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * The CIM_MethodResult of a job: which method the job runs, keyed by the job's ID.
 */
public class CIM_MethodResult {
    private final String mMethodName;
    private final String mJobID;

    public CIM_MethodResult(String methodName, String jobID) {
        mMethodName = methodName;
        mJobID = jobID;
    }

    public CIMObjectPath getCIMObjectPath(CIMObjectPath like) {
        return new CIMObjectPath(like.getScheme(), like.getHost(), like.getPort(), like.getNamespace(),
                JServerSettings.replaceSchemaClassName("CIM_MethodResult"),
                new CIMProperty<?>[] {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mJobID, true)});
    }

    public CIMInstance getCIMInstance(CIMObjectPath like) {
        CIMObjectPath op = getCIMObjectPath(like);
        return new CIMInstance(op, new CIMProperty<?>[] {op.getKeys()[0],
            new CIMProperty<String>("Description", CIMDataType.STRING_T, mMethodName)});
    }
}
