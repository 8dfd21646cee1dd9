/*
 * Publishes one firmware instance for each disk that is not in the system pool, and parses that
 * instance's key back into a disk alias for association matching. initialize must run first,
 * because it looks up the three services that getInstrumentationData passes to SmisDiskCache.
 * Enumeration adds DiskFirmwareData objects to the caller's iterator. generateInstance then turns
 * each one into a CIMInstance through getKeys and getProperties. The InstanceID is the class
 * suffix, a colon and the disk alias, and getDiskFromInstanceId reverses that format.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_DiskFirmware. It builds one instance per disk outside the system pool, keyed
 * by InstanceID "<class suffix>:<disk alias>".
 */
public class DiskFirmwareProvider extends BaseProvider<DiskFirmwareData>
{
    /**
     * These service references stay null until initialize succeeds. They are used only as
     * arguments to SmisDiskCache.getCache.
     */
    private DiskService diskService;
    private ClusterService clusterService;
    private PoolService poolService;

    public DiskFirmwareProvider() { }

    @Override
    public void initialize ( final ProviderHandle handle ) throws WBEMException
    {
        super.initialize ( handle );

        try
        {
            diskService = (DiskService)SpringApplicationContext.getBean ( "diskService" );
            clusterService = (ClusterService)SpringApplicationContext.getBean ( "clusterService" );
            poolService = (PoolService)SpringApplicationContext.getBean ( "poolService" );
        }
        catch ( final Throwable th )
        {
            // A lookup that throws is logged and rethrown as a generic failure tagged
            // EnumerateInstances/initialize. Initialization stops there instead of leaving a later
            // enumeration to fail.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize ", th );
            throw GenericOperationErrors.getOtherFailureException ( new CIMObjectPath ( getClassName () ), th, "EnumerateInstances", "initialize" );
        }
    }


    @Override
    protected CIMInstance generateInstance ( final CIMObjectPath pOP, final DiskFirmwareData diskData ) throws WBEMException
    {
        final String classname = pOP.getObjectName ();

        try
        {
            // The path takes scheme, host, port and namespace from the requested path but the
            // class from mClassName, with InstanceID as its only key. The same key property is
            // reused as the first instance property.
            CIMProperty<?>[] keys = getKeys ( diskData );
            CIMObjectPath op = new CIMObjectPath ( pOP.getScheme (), pOP.getHost (), pOP.getPort (), pOP.getNamespace (), this.mClassName, keys );
            CIMProperty<?>[] props = getProperties ( diskData, classname, keys );
            return new CIMInstance ( op, props );
        }
        catch ( final Throwable th )
        {
            // Any failure while building, including runtime errors, is reported as CIM_ERR_FAILED
            // with only the original message.
            throw new WBEMException ( WBEMException.CIM_ERR_FAILED, th.getMessage () );
        }

    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskFirmware";
    }

    /**
     * Joins vendor, product and, when it is not blank, the disk revision through
     * StoragePoolLibrary.appendName. A blank revision is left out entirely rather than appended as
     * an empty part.
     */
    private String getSmiFirmwareVersionString ( final Disk disk )
    {
        final StringBuilder firmware = new StringBuilder ();

        StoragePoolLibrary.appendName ( firmware, disk.getVendor () );
        StoragePoolLibrary.appendName ( firmware, disk.getProduct () );
        if ( !StringUtil.isWhite ( disk.getDiskRevision () ) )
        {
            StoragePoolLibrary.appendName ( firmware, disk.getDiskRevision () );
        }

        return firmware.toString ();
    }

    @Override
    public void getInstrumentationData ( final CloseableAddableIterator<DiskFirmwareData> pIter, final String[] pPropertyList ) throws WBEMException
    {
        try
        {
            // The disk map is built from the three services. Its values are walked in HashMap
            // order, so the instances come out in no defined order.
            final HashMap<String, Disk> diskMap = SmisDiskCache.getCache ( clusterService, poolService, diskService, getLogger() );

            for ( Disk disk : diskMap.values () )
            {
                try
                {
                    // skip disks belonging to the system pool
                    if ( StoragePoolLibrary.isDiskInSystemPool ( disk ) )
                    {
                        continue;
                    }

                    final DiskFirmwareData diskFirmware = new DiskFirmwareData ( pPropertyList );
                    // This format must stay in step with getDiskFromInstanceId, which expects the
                    // SELSARIO_DiskFirmware suffix, a colon and then the alias. For example, alias
                    // d3 gives "<suffix>:d3".
                    final String deviceId = String.format ( "%s:%s", getClassSuffix (), disk.getAlias () );
                    diskFirmware.setInstanceID ( deviceId );
                    // HealthState is OK for every listed disk; no disk state is consulted.
                    diskFirmware.setHealthState ( new UnsignedInteger16 ( SMIConst.HealthState.OK.getValue () ) );

                    diskFirmware.setVersionString ( getSmiFirmwareVersionString ( disk ) );

                    diskFirmware.setManufacturer ( disk.getVendor () );
                    pIter.add ( diskFirmware );
                }
                catch ( final ZebiException ex )
                {
                    // A ZebiException for one disk is logged and only that disk is dropped; the
                    // loop continues with the rest.
                    final String msg = String.format ( "Unexpected error enumerating %s data. msg:%s", getClassName (), ex.getMessage () );
                    log ( GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex );
                }
            }
        }
        catch ( final Throwable th )
        {
            // Any other throwable, including a failure to read the cache, aborts the whole
            // enumeration and is rethrown as a generic CIM failure.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, getInstrumentationData", th );
            throw GenericOperationErrors.getOtherFailureException ( new CIMObjectPath ( getClassName () ), th, "EnumerateInstances", "GetInstrumentationData" );
        }
        finally
        {
            // done() runs on success and on failure alike, so the iterator's consumer is always
            // told the enumeration has ended.
            pIter.done ();
        }
    }

    private CIMProperty<?>[] getKeys ( final DiskFirmwareData diskFirmware )
    {
        final CIMProperty<?>[] keys =
        {
            new CIMProperty<String> ( "InstanceID", CIMDataType.STRING_T, diskFirmware.mInstanceID, true ) };

        return keys;
    }

    private CIMProperty<?>[] getProperties ( final DiskFirmwareData diskFirmware, final String pClassname, final CIMProperty<?>[] keys )
    {
        // Properties are ordered as the key, VersionString, Manufacturer, then HealthState. A
        // value never set on the data object goes out as null.
        final CIMProperty<?>[] props =
        {
            keys[0],
            new CIMProperty<String> ( "VersionString", CIMDataType.STRING_T, diskFirmware.getVersionString () ),
            new CIMProperty<String> ( "Manufacturer", CIMDataType.STRING_T, diskFirmware.getManufacturer () ),
            new CIMProperty<UnsignedInteger16> ( "HealthState", CIMDataType.UINT16_T, diskFirmware.getHealthState () ),

        };

        return props;
    }

    /**
     * Recovers the disk alias from a firmware InstanceID. Blank input throws, and so does any
     * string that does not start with the SELSARIO_DiskFirmware suffix plus a colon. Otherwise
     * everything after that prefix is returned, colons included: "<suffix>:a:b" yields a:b, and
     * "<suffix>:" yields an empty string.
     */
    public static String getDiskFromInstanceId ( final String diskFirmwareInstanceId ) throws Exception
    {
        String diskId = "";

        if ( StringUtil.isWhite ( diskFirmwareInstanceId ) )
        {
            throw new Exception ( "Unexpected empty disk firmware ID" );
        }
        // Group 1 captures the suffix and colon, and group 2 the alias. matches() requires the
        // whole input to fit, so the prefix must sit at the very start.
        String format = String.format ( "(%s:)(.*)", getClassSuffix ( "SELSARIO_DiskFirmware" ) );
        Pattern pattern = Pattern.compile ( format );
        Matcher matcher = pattern.matcher ( diskFirmwareInstanceId );
        if ( matcher.matches () )
        {
            if ( matcher.groupCount () != 2 )
                throw new Exception ( String.format ( "Unexpected format of %s instance id: %s group count:%d" ,
                                                      "SELSARIO_DiskFirmware" , diskFirmwareInstanceId , matcher.groupCount () ) );

            diskId = matcher.group ( 2 );
        }
        else
        {
            throw new Exception ( String.format ( "Unexpected format of %s instance id: %s" , "SELSARIO_DiskFirmware" , diskFirmwareInstanceId ) );
        }

        return diskId;
    }


}
