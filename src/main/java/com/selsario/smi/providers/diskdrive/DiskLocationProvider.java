/*
 * Publishes one location instance for each disk outside the system pool, combining the disk's
 * chassis and bay position with a site address from the customer record. initialize must run first
 * to look up the four services. getInstrumentationData then reads the disk cache and the customer
 * record once, builds a single location string shared by every disk, and adds DiskLocationData
 * objects to the caller's iterator. generateInstance turns each one into a CIMInstance keyed by
 * Name and PhysicalPosition.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.HashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_DiskLocation. It builds one instance per disk outside the system pool, keyed
 * by disk alias plus PhysicalPosition.
 */
public class DiskLocationProvider extends BaseProvider<DiskLocationData>
{
    /**
     * All four services stay null until initialize succeeds. customerInfoService is used only to
     * read the site address.
     */
    private CustomerInfoService customerInfoService;
    private DiskService diskService;
    private ClusterService clusterService;
    private PoolService poolService;

    public DiskLocationProvider() { }

    @Override
    public void initialize ( final ProviderHandle handle ) throws WBEMException
    {
        super.initialize ( handle );

        try
        {
            diskService = (DiskService)SpringApplicationContext.getBean ( "diskService" );
            clusterService = (ClusterService)SpringApplicationContext.getBean ( "clusterService" );
            poolService = (PoolService)SpringApplicationContext.getBean ( "poolService" );
            customerInfoService = (CustomerInfoService)SpringApplicationContext.getBean ( "customerInfoService" );
        }
        catch ( final Throwable th )
        {
            // A lookup that throws is logged and rethrown as a generic failure tagged with the
            // initialize step.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to initialize DiskLocationProvider for instrumentation", th );
            throw GenericOperationErrors.getOtherFailureException ( new CIMObjectPath ( getClassName () ), th, "EnumerateInstances", "initialize" );
        }
    }

    @Override
    protected CIMInstance generateInstance ( final CIMObjectPath pOP, final DiskLocationData locationData ) throws WBEMException
    {
        final String classname = pOP.getObjectName ();

        try
        {
            // The path keeps the request's scheme, host, port and namespace but uses mClassName,
            // with both keys. The same two key properties open the property list.
            CIMProperty<?>[] keys = getKeys ( locationData );
            CIMObjectPath op = new CIMObjectPath ( pOP.getScheme (), pOP.getHost (), pOP.getPort (), pOP.getNamespace (), this.mClassName, keys );
            CIMProperty<?>[] props = getProperties ( locationData, classname, keys );
            return new CIMInstance ( op, props );
        }
        catch ( final Throwable th )
        {
            // Any failure while building is reported as CIM_ERR_FAILED with only the original
            // message.
            throw new WBEMException ( WBEMException.CIM_ERR_FAILED, th.getMessage () );
        }
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskLocation";
    }

    @Override
    public void getInstrumentationData ( final CloseableAddableIterator<DiskLocationData> pIter, final String[] pPropertyList ) throws WBEMException
    {
        try
        {
            final HashMap<String, Disk> diskMap = SmisDiskCache.getCache ( clusterService, poolService, diskService, getLogger() );
            // The customer record is read once per enumeration. If it is null or the read fails,
            // the outer handler aborts the whole enumeration, not just a single disk.
            final CustomerInfo customer = customerInfoService.readCustomerInfo ();
            final StringBuilder locationStr = new StringBuilder ();
            // Each non-empty part is followed by one space, except the country. With city A and
            // country B the result is "A B". With city A alone it is "A " with a trailing space,
            // and with every part empty it is an empty string.
            if ( !StringUtil.isEmpty ( customer.getCustomerStreet () ) )
            {
                locationStr.append ( customer.getCustomerStreet () );
                locationStr.append ( " " );
            }

            if ( !StringUtil.isEmpty ( customer.getCustomerCity () ) )
            {
                locationStr.append ( customer.getCustomerCity () );
                locationStr.append ( " " );
            }

            if ( !StringUtil.isEmpty ( customer.getCustomerState () ) )
            {
                locationStr.append ( customer.getCustomerState () );
                locationStr.append ( " " );
            }

            if ( !StringUtil.isEmpty ( customer.getCustomerCountry () ) )
            {
                locationStr.append ( customer.getCustomerCountry () );
            }

            final String location = locationStr.toString ();

            for ( Disk disk : diskMap.values () )
            {
                try
                {
                    // skip disks belonging to the system pool
                    if ( StoragePoolLibrary.isDiskInSystemPool ( disk ) )
                    {
                        continue;
                    }

                    final DiskLocationData locationData = new DiskLocationData ( pPropertyList );
                    locationData.setName ( disk.getAlias () );

                    // PhysicalPosition embeds the whole site address and is part of the key, so
                    // editing the customer address changes the key of every location instance. For
                    // example, chassis 1, bay 5, chassis id c1 and location "A B" give "Chassis:1,
                    // Disk:5, Id:c1 Location:A B".
                    locationData.setPhysicalPosition ( String.format ( "Chassis:%d, Disk:%d, Id:%s Location:%s", disk.getChassisIndex (), disk.getBayIndex (),
                                                                       disk.getChassisId (), location ) );

                    // Alias d3 with location "A B" gives ElementName "d3 A B".
                    locationData.setElementName ( String.format ( "%s %s",  disk.getAlias (), location ) );
                    pIter.add ( locationData );
                }
                catch ( final ZebiException e )
                {
                    // A ZebiException for one disk is logged and only that disk is left out.
                    log ( GenericBaseProvider.SMI_LOG_LEVEL.error,
                          String.format ( "Unexpected error while enumerating disks at %s:getInstrumentationData()" , getClassName () ), e );
                }
            }
        }
        catch ( final Throwable th )
        {
            // Any other throwable ends the enumeration and is rethrown as a generic CIM failure.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "Unable to talk to instrumentation: %s:GetInstrumentationData" , getClassName () ), th );
            throw GenericOperationErrors.getOtherFailureException ( new CIMObjectPath ( getClassName () ), th, "EnumerateInstances", "GetInstrumentationData" );
        }
        finally
        {
            // done() runs on every exit path, so the iterator's consumer always sees the end of
            // the enumeration.
            pIter.done ();
        }
    }

    /**
     * Two disks that share an alias still get distinct keys as long as their positions differ.
     */
    private CIMProperty<?>[] getKeys ( final DiskLocationData locationData )
    {
        final CIMProperty<?>[] keys =
        {
            new CIMProperty<String> ( "Name", CIMDataType.STRING_T, locationData.getName (), true ),
            new CIMProperty<String> ( "PhysicalPosition", CIMDataType.STRING_T, locationData.getPhysicalPosition (), true ), };

        return keys;
    }

    /**
     * Both keys come first, then ElementName, in a fixed order.
     */
    private CIMProperty<?>[] getProperties ( final DiskLocationData locationData, final String pClassname, final CIMProperty<?>[] keys )
    {
        final CIMProperty<?>[] props =
        {
            keys[0], keys[1],
            new CIMProperty<String> ( "ElementName", CIMDataType.STRING_T, locationData.getElementName () ) };

        return props;
    }
}
