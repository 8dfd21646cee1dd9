/*
 * Turns each storage pool from StoragePoolLibrary.getSmiPoolList into one redundancy-set record
 * and publishes it as a CIM instance keyed only by InstanceID. getInstrumentationData derives the
 * InstanceID from the class name, the pool's redundancy type and its name, maps pool health to a
 * RedundancyStatus ordinal, and maps the redundancy type to a TypeOfSet array. generateInstance
 * then turns each record into an object path and a three-property instance. initialize must run
 * first, because poolService is looked up there and enumeration uses it. A ZebiException for one
 * pool is logged and that pool is skipped; any other failure aborts the whole enumeration.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * Publishes one SELSARIO_StorageRedundancySet instance per pool from
 * StoragePoolLibrary.getSmiPoolList. InstanceID is the only key.
 */
public class StorageRedundancySetProvider extends BaseProvider<StorageRedundancySetData>
{
    /**
     * CIM property names; getKeys and getProperties use them as the published property names, so
     * renaming them changes what clients see.
     */
    public static String CPN_INSTANCEID = "InstanceID";
    public static String CPN_REDUNDANCYSTATUS = "RedundancyStatus";
    public static String CPN_TYPEOFSET = "TypeOfSet";

    /**
     * Returned by getClassName and feeds encodeInstanceID, so it also sets the schema and suffix
     * parts of every InstanceID.
     */
    public static String CCN_NAME = "SELSARIO_StorageRedundancySet";

    public StorageRedundancySetProvider()
    {
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        super.initialize(handle);
        try
        {
            // If the bean lookup fails, the error is logged and rethrown as a CIM failure, so
            // initialization does not complete with a missing poolService.
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
        }
        catch (Throwable th)
        {
            log(SMI_LOG_LEVEL.error, "Unable to initialize for instrumentation", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(CCN_NAME), th, "EnumerateInstances", "initialize");
        }
    }

    /**
     * Builds the key first, then the object path from the request's scheme, host, port and
     * namespace with mClassName. The same key property is then reused in the property list. Any
     * Throwable becomes CIM_ERR_FAILED carrying its message.
     */
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageRedundancySetData setData) throws WBEMException
    {
        String classname = pOP.getObjectName();

        try
        {
            CIMProperty[] keys = getKeys(setData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty[] props = getProperties(setData, classname, keys);
            return new CIMInstance(op, props);
        }
        catch (Throwable th)
        {
            log(SMI_LOG_LEVEL.error, "Failed to generate instance", th);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    protected String getClassName()
    {
        return CCN_NAME;
    }

    private PoolService poolService;

    /**
     * A null or empty pool name becomes "(Default)"; any other name is wrapped in parentheses.
     * With redundancy type "mirror" and pool "tank", the result is
     * "<schema>:<suffix>_mirror_(tank)", where schema and suffix come from GenericBaseProvider.
     */
    public static String encodeInstanceID(String className, String redundancyType, String objectNameIn)
    {
        String objectName = objectNameIn;
        if (StringUtils.isEmpty(objectName))
            objectName = "(Default)";
        else
            objectName = "(" + objectNameIn + ")";
        return String.format("%s:%s_%s_%s", GenericBaseProvider.getClassSchema(className), GenericBaseProvider.getClassSuffix(className), redundancyType,
                objectName);
    }

    /**
     * The pattern splits the ID into three groups. Group 1 is letters and colons up to the first
     * underscore, group 2 is lowercase letters, digits and hyphens up to the next underscore, and
     * group 3 is the rest. For "AB:Set_mirror_(tank)" it returns "(tank)", keeping the parentheses
     * added by encodeInstanceID. An ID that does not fit, such as an uppercase redundancy type,
     * throws ZebiException.
     */
    public static String parsePoolNameFromInstanceID(String instanceID)
    {
        Pattern pattern = Pattern.compile("([A-Za-z\\:]*\\_)([a-z0-9\\-]*\\_)(.*)");
        Matcher matcher = pattern.matcher(instanceID);

        if (matcher.matches())
        {
            if (3 != matcher.groupCount())
            {
                throw new ZebiException("Invalid instanceID: " + instanceID + " items expected: 3");
            }
            return matcher.group(3);
        }
        else
        {
            throw new ZebiException(String.format("Invalid instanceID: %s", instanceID));
        }
    }

    /**
     * The health string is compared ignoring case: ONLINE maps to FullyRedundant, DEGRADED to
     * DegradedRedundancy, FAULTED to OverallFailure and OFFLINE to Other. Any other string stays
     * Unknown.
     */
    private SMIConst.RedundancyStatus getSmiRedundancyStatus(Pool pool)
    {
        SMIConst.RedundancyStatus status = SMIConst.RedundancyStatus.Unknown;
        if (pool.getHealth().equalsIgnoreCase("ONLINE"))
            status = SMIConst.RedundancyStatus.FullyRedundant;
        else if (pool.getHealth().equalsIgnoreCase("DEGRADED"))
            status = SMIConst.RedundancyStatus.DegradedRedundancy;
        else if (pool.getHealth().equalsIgnoreCase("FAULTED"))
            status = SMIConst.RedundancyStatus.OverallFailure;
        else if (pool.getHealth().equalsIgnoreCase("OFFLINE"))
            status = SMIConst.RedundancyStatus.Other;
        return status;
    }

    /**
     * Matching is by prefix, so "mirror-0" or "raidz2" count. Any other type yields an empty array
     * rather than null. The published numbers are enum ordinals, so reordering
     * SMIConst.RedundancyLevel changes them.
     */
    private UnsignedInteger16[] getSmiTypeOfRedundancySet(Pool pool)
    {
        String redundancyType = pool.getRedundancyType();
        UnsignedInteger16[] setType = new UnsignedInteger16[0];

        if (redundancyType.startsWith("mirror"))
        {
            UnsignedInteger16 value = new UnsignedInteger16(SMIConst.RedundancyLevel.Nplus1.ordinal());
            setType = new UnsignedInteger16[]
                    { value };
        }
        if (redundancyType.startsWith("raidz"))
        {
            UnsignedInteger16 value = new UnsignedInteger16(SMIConst.RedundancyLevel.LoadBalanced.ordinal());
            setType = new UnsignedInteger16[]
                    { value };
        }

        return setType;
    }

    public void getInstrumentationData(CloseableAddableIterator<StorageRedundancySetData> pIter, String[] pPropertyList) throws WBEMException
    {
        try
        {
            // A failure while fetching the pool list is not a ZebiException-per-pool case; it
            // reaches the outer catch and fails the whole enumeration.
            List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);

            for (Pool pool : pools)
            {
                try
                {
                    StorageRedundancySetData setData = new StorageRedundancySetData(pPropertyList);

                    String instanceId = encodeInstanceID(getClassName(), pool.getRedundancyType(), pool.getPoolName());
                    setData.setInstanceID(instanceId);

                    SMIConst.RedundancyStatus redundancy = getSmiRedundancyStatus(pool);
                    // The value sent is the enum ordinal, so it depends on the declaration order
                    // in SMIConst.RedundancyStatus.
                    setData.setRedundancyStatus(redundancy.ordinal());

                    setData.setTypeOfSet(getSmiTypeOfRedundancySet(pool));

                    pIter.add(setData);
                }
                catch (ZebiException e)
                {
                    // Only a ZebiException is tolerated per pool. Any other Throwable, such as one
                    // from a null health or redundancy type, leaves the loop and fails the whole
                    // operation.
                    log(SMI_LOG_LEVEL.error, String.format("Unexpected error while enumerating redundancySet at %s:getInstrumentationData()", getClassName()), e);
                }
            }
        }
        catch (Throwable th)
        {
            log(SMI_LOG_LEVEL.error, "Failed in getInstrumentationData", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            // Runs on both success and failure, so the client's iterator is always ended.
            pIter.done();
        }
    }

    /**
     * InstanceID is the sole key, so two pools whose type and name encode to the same ID produce
     * identical object paths.
     */
    private CIMProperty[] getKeys(StorageRedundancySetData setData)
    {
        CIMProperty[] keys = new CIMProperty[]
                {

                        new CIMProperty(CPN_INSTANCEID, CIMDataType.STRING_T, setData.getInstanceID(), true) };
        return keys;
    }

    /**
     * The key property is reused as the first property, so the instance and its path carry the
     * same InstanceID.
     */
    private CIMProperty[] getProperties(StorageRedundancySetData setData, String pClassname, CIMProperty[] keys)
    {
        CIMProperty[] props = new CIMProperty[]
                { keys[0],
                  new CIMProperty(CPN_REDUNDANCYSTATUS, CIMDataType.UINT16_T, setData.getRedundancyStatus()),
                  new CIMProperty(CPN_TYPEOFSET, CIMDataType.UINT16_ARRAY_T, setData.getTypeOfSet()) };

        return props;
    }
}
