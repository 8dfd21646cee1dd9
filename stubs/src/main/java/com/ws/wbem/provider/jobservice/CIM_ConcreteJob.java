// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.provider.jobservice;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * The state of one CIM_ConcreteJob, kept as the properties of its instance (InstanceID is the
 * key).
 */
public class CIM_ConcreteJob {
    public static final UnsignedInteger16 OPSTATUS_OK = new UnsignedInteger16(2);
    public static final UnsignedInteger16 OPSTATUS_ERROR = new UnsignedInteger16(6);
    public static final UnsignedInteger16 OPSTATUS_DORMANT = new UnsignedInteger16(15);
    public static final UnsignedInteger16 OPSTATUS_COMPLETED = new UnsignedInteger16(17);

    /**
     * CIM_ConcreteJob.JobState with its CIM codes.
     */
    public enum JobState {
        New(2), Starting(3), Running(4), Suspended(5), ShuttingDown(6), Completed(7), Terminated(8), Killed(9),
        Exception(10), Service(11), QueryPending(12);

        private final UnsignedInteger16 mValue;

        private JobState(int value) {
            mValue = new UnsignedInteger16(value);
        }

        public UnsignedInteger16 getValue() {
            return mValue;
        }
    }

    private final String mClassName;
    private final Map<String, CIMProperty<?>> mProperties = new LinkedHashMap<String, CIMProperty<?>>();
    private JobState mJobState;

    public CIM_ConcreteJob(String className, String instanceID) {
        mClassName = className;
        set("InstanceID", CIMDataType.STRING_T, instanceID);
    }

    private synchronized <T> void set(String name, CIMDataType type, T value) {
        mProperties.put(name, new CIMProperty<T>(name, type, value, "InstanceID".equals(name)));
    }

    private synchronized Object get(String name) {
        CIMProperty<?> p = mProperties.get(name);
        return null == p ? null : p.getValue();
    }

    public String getInstanceID() {
        return (String) get("InstanceID");
    }

    public void setName(String name) {
        set("Name", CIMDataType.STRING_T, name);
    }

    public String getName() {
        return (String) get("Name");
    }

    public void setCaption(String caption) {
        set("Caption", CIMDataType.STRING_T, caption);
    }

    public void setDescription(String description) {
        set("Description", CIMDataType.STRING_T, description);
    }

    public void setElementName(String elementName) {
        set("ElementName", CIMDataType.STRING_T, elementName);
    }

    public void setOwner(String owner) {
        set("Owner", CIMDataType.STRING_T, owner);
    }

    public void setOperationalStatus(UnsignedInteger16[] status) {
        set("OperationalStatus", CIMDataType.UINT16_ARRAY_T, status);
    }

    public UnsignedInteger16[] getOperationalStatus() {
        return (UnsignedInteger16[]) get("OperationalStatus");
    }

    public void setHealthState(UnsignedInteger16 state) {
        set("HealthState", CIMDataType.UINT16_T, state);
    }

    public void setPercentComplete(UnsignedInteger16 percent) {
        set("PercentComplete", CIMDataType.UINT16_T, percent);
    }

    public UnsignedInteger16 getPercentComplete() {
        return (UnsignedInteger16) get("PercentComplete");
    }

    public synchronized void setJobState(JobState state) {
        mJobState = state;
        set("JobState", CIMDataType.UINT16_T, state.getValue());
    }

    public synchronized JobState getJobState() {
        return mJobState;
    }

    public void setJobStatus(String status) {
        set("JobStatus", CIMDataType.STRING_T, status);
    }

    public void setTimeSubmitted(CIMDateTime time) {
        set("TimeSubmitted", CIMDataType.DATETIME_T, time);
    }

    public void setStartTime(CIMDateTime time) {
        set("StartTime", CIMDataType.DATETIME_T, time);
    }

    public void setElapsedTime(CIMDateTimeInterval time) {
        set("ElapsedTime", CIMDataType.DATETIME_T, time);
    }

    public void setJobRunTimes(UnsignedInteger32 times) {
        set("JobRunTimes", CIMDataType.UINT32_T, times);
    }

    public void setTimeBeforeRemoval(CIMDateTimeInterval time) {
        set("TimeBeforeRemoval", CIMDataType.DATETIME_T, time);
    }

    public CIMDateTimeInterval getTimeBeforeRemoval() {
        return (CIMDateTimeInterval) get("TimeBeforeRemoval");
    }

    public void setDeleteOnCompletion(boolean delete) {
        set("DeleteOnCompletion", CIMDataType.BOOLEAN_T, Boolean.valueOf(delete));
    }

    public Boolean getDeleteOnCompletion() {
        return (Boolean) get("DeleteOnCompletion");
    }

    public void setErrorCode(UnsignedInteger16 code) {
        set("ErrorCode", CIMDataType.UINT16_T, code);
    }

    public UnsignedInteger16 getErrorCode() {
        return (UnsignedInteger16) get("ErrorCode");
    }

    public void setErrorDescription(String description) {
        set("ErrorDescription", CIMDataType.STRING_T, description);
    }

    public String getErrorDescription() {
        return (String) get("ErrorDescription");
    }

    /**
     * The job's path in the namespace (and on the host) of the given path.
     */
    public synchronized CIMObjectPath getCIMObjectPath(CIMObjectPath like) {
        return new CIMObjectPath(like.getScheme(), like.getHost(), like.getPort(), like.getNamespace(), mClassName,
                new CIMProperty<?>[] {mProperties.get("InstanceID")});
    }

    public synchronized CIMInstance getCIMInstance(CIMObjectPath like) {
        return new CIMInstance(getCIMObjectPath(like), mProperties.values().toArray(new CIMProperty<?>[mProperties.size()]));
    }
}
