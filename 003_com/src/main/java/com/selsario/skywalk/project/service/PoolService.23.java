package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolCreationUserInput;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    public static final String ALL_FLASH = "ALL_FLASH";
    public static final String HYBRID = "HYBRID";
    public static final String FLASH_HD = "FLASH_HD";
    public static final String NVMe = "NVMe";

    @Autowired
    private ClusterService clusterService ;

    @Autowired
    private EventCreatorIF eventCreatorIF ;

    @Autowired
    private DiskValidationService diskValidationService ;

    @Autowired
    private NotificationConfigurationService notificationConfigurationService;

    @Autowired
    private ProjectService projectService ;

    @Value("${iflash.pool.create.enabled}")
    public String iflashPoolCreateEnabled;

    @Value("${twowaymirror.pool.sectorsize}")
    public String twoWayMirrorPoolSectorsize;

    @Value("${doubleparity.pool.sectorsize}")
    public String doubleParityPoolSectorsize;

    @Value("${singleparity.pool.sectorsize}")
    public String singleParityPoolSectorsize;

    @Value("${tripleparity.pool.sectorsize}")
    public String tripleParityPoolSectorsize;

    @Value("${infiniflash.sectorsize}")
    public String infiniflashSectorsize;

    @Value("${pool.config.meta.raid}")
    public String raidMeta;


    // temporary data structure used for pool creation. used for keeping disk distribution list between calls
    // from client side.
    private Map<String, DisksConfig> disksDistributionMapForPoolCreate  = new ConcurrentHashMap<>();


    /**
     * we have the disks distribution. now go ahead and configure the pool for creation
     */
    public void configurePoolToCreate(Pool pool, PoolCreationUserInput data) {
        if (pool == null || data == null) {
            throw new ZebiException("Pool information is empty ");
        }

        final String uniqueId = data.getDiskConfigUniqueId();
        if (uniqueId == null) {
            throw new ZebiException("Disk config unique identifier is null.");
        }
        // The key comes from an earlier wizard call. An unknown or stale key is rejected, so the
        // client must request the configuration again.
        DisksConfig disksConfig = disksDistributionMapForPoolCreate.get(uniqueId);
        if (disksConfig == null) {
            throw new ZebiException("Invalid or old identifier. Request for pool configuration wizard to get latest " +
                    "unique identifier.");
        }

        // set pool redundancy type
        if (disksConfig.getSimplePoolType() == null) {
            throw new ZebiException("Either 2-way mirror or double-parity pool redundancy type is not specified");
        }
        pool.setSimplePoolType(disksConfig.getSimplePoolType());
        if (disksConfig.getPoolType() == null) {
            throw new ZebiException("Pool type : All Flash or Flash HD or Hybrid is not specified.");
        }

        // set data devices
        if (disksConfig.getDataDisksList() == null || disksConfig.getDataDisksList().isEmpty()) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        /* Spares are mandatory. But, after the disks configuration
           a) some disks may remain unused.
           b) it may happen that pool is trying to use all the disks available without keeping spare itself.
           In case a), the option provided to the user in pool creation wizard is that if user wishes to,
           then he can select those unused disks to be used as spares.
           In case b), user is informed to select spares himself, wizard does not do it.
        */
        if (disksConfig.getSpareDataDisksList() == null) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        // set meta devices
        if (disksConfig.getMetaDisksList() == null && disksConfig.getPoolType() != PoolCreationWizardData.PoolType.NVMe
                && disksConfig.getPoolType() != PoolCreationWizardData.PoolType.ALL_FLASH) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        PoolConfigProcessor processor = null;
        List<Disk> spareMetaDisks = null;
        // Spare meta disks are appended in place to the stored spare data list, so the processor
        // receives every spare in one list. Unused data and meta disks are added as spares only
        // inside this branch, when a spare meta list exists and the user chose to add them.
        if(((spareMetaDisks = disksConfig.getSpareMetaDisksList()) != null)) {
            List<Disk> spareDataDisks = disksConfig.getSpareDataDisksList();
            spareDataDisks.addAll(spareMetaDisks);
            if(data.isAddUnusedDisks()) {
                spareDataDisks.addAll(disksConfig.getUnusedDataDisksList());
                spareDataDisks.addAll(disksConfig.getUnusedMetaDisksList());
            }
            disksConfig.setSpareDataDisksList(spareDataDisks);
        }
        // The order matters here: FLASH_HD is checked before the redundancy type below, so it
        // always gets the infiniflash sector size and a Raidz2Processor, whatever simple pool type
        // was stored.
        switch (disksConfig.getPoolType()) {
            case NVMe:
                // Each pool type maps to a fixed flags value: NVMe 3, ALL_FLASH 1, FLASH_HD 2,
                // HYBRID 0. The iflash setting is applied only for FLASH_HD and HYBRID.
                pool.setFlags(3);
                break;
            case ALL_FLASH:
                pool.setFlags(1);
                break;
            case FLASH_HD:
                pool.setFlags(2);
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // property value turns the iflash pool off.
                pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                break;
            case HYBRID:
                pool.setFlags(0);
                pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                break;
            default:
                throw new ZebiException("Unknown pool type.");
        }

        // These defaults match the ones in createSimplePoolInternal. Keep the two in step.
        pool.setDescription("");
        pool.setAutoreplace("on");
        pool.setAutoexpand("off");
        pool.setFailmode("continue");
        pool.setDedupditto("0");
        pool.setSync("standard");
        pool.setLocal(true);
        // The sector size is taken from the property for the chosen layout, and the matching
        // processor is built with the same data, spare and meta lists.
        if(disksConfig.getPoolType() == PoolCreationWizardData.PoolType.FLASH_HD) {
            pool.setSectorsize(infiniflashSectorsize);
            processor = new Raidz2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR){
            pool.setSectorsize(twoWayMirrorPoolSectorsize);
            processor = new Mirror2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>());
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
            pool.setSectorsize(doubleParityPoolSectorsize);
            processor = new Raidz2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        } else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
            pool.setSectorsize(tripleParityPoolSectorsize);
            processor = new Raidz3Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
            pool.setSectorsize(singleParityPoolSectorsize);
            processor = new RaidzProcessor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }
        processor.process(getSuitableIflashTypeWhilePoolCreation(disksConfig.getMetaDisksList().size(),raidMeta,
                        pool, processor), this);
    }


    @RemotingInclude
    @Secured("method#data#create")
    public void createSimplePool(String poolName, Pool.SimplePoolType simplePoolType, int flag, boolean force) {
        // An empty preferred node name makes createSimplePoolInternal fall back to the local node.
        createSimplePoolInternal( poolName,   simplePoolType,   flag,  force, "", new HashSet<>( ) );


    }

    @RemotingInclude
    @Secured("method#data#create")
    public void createSimplePool(String poolName, Pool.SimplePoolType simplePoolType, HashSet<String> disksToUse) {
          // This overload requires a local node name up front, and always uses flag 0 and
          // force=true.
          String preferredNodeName = clusterService.getLocalNodeName();
          if( org.springframework.util.StringUtils.isEmpty( preferredNodeName ) ) {
              throw new ZebiException( String.format( "Unable to find an active resource group for the pool:%s", poolName ) );
          }
        createSimplePoolInternal(poolName, simplePoolType, 0, true, preferredNodeName, disksToUse);
    }

    private void createSimplePoolInternal(final String poolName, final Pool.SimplePoolType simplePoolType,
                                          final int flag, final boolean force,final String preferredNodeName,
			final HashSet<String> disksToUse ) {
        Pool pool = new Pool();

		pool.setPoolName(poolName);
		pool.setSimplePoolType(simplePoolType);
		pool.setFlags(flag);
		pool.setDescription("");
		pool.setAutoreplace("on");
		pool.setAutoexpand("off");
		pool.setFailmode("continue");
		pool.setDedupditto("0");
		pool.setSync("standard");
		pool.setLocal(true);

                List<Pool> poolList = new ArrayList<Pool>();
                poolList.add(pool);

                // An empty preferred node name falls back to the local node name.
                String newPreferredNodeName =  preferredNodeName;

                if( StringUtils.isEmpty( preferredNodeName ) ) {
                    newPreferredNodeName = clusterService.getLocalNodeName();
		}
		// Disks are assigned before createPool, so the pool carries its configuration when it is
		// created.
		configurePoolsToCreate(poolList, disksToUse);

		createPool(pool, force, newPreferredNodeName, "", "");
	}

    /* This method returns true if there are excessive spare disks for a speed pool
     * with the given number of data disks: an even count up to 30 disks, an odd count above that. */
    private boolean hasExcessiveSparesForSpeedPool(int numDataDisks)  {
        boolean excessiveSpares = false;
        // For example, 30 and 31 data disks both give true, while 29 and 32 both give false.
        if (numDataDisks <= 30) {
            if (numDataDisks % 2 == 0) {
                excessiveSpares = true;
            }
        } else {
            if (numDataDisks % 2 != 0) {
                excessiveSpares = true;
            }
        }

        return excessiveSpares;
    }

    public void populateStorageInfo(List<Pool> poolList) {
        for (Pool pool : poolList) {
            PoolConfigProcessor processor = null;
            // set pool related device info and size.
            if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                processor = new Mirror2Processor(pool);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
                processor = new Raidz2Processor(pool, this);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
                processor = new Raidz3Processor(pool, this);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
                processor = new RaidzProcessor(pool, this);
            }
            processor.populateStorageInfo();
        }
    }




    @RemotingInclude
    @Secured("method#data#read")
    public void validatePoolDisks( List<Pool> poolList, boolean force ) {
        logger.info( "Pool disk validation has been called with force: {}", force ) ;

        // Without force, every pool is first test-created under a "t_d_v-" prefixed name. Each
        // failure message goes on its own line, and all of them are thrown together after the
        // loop.
        if( !force ) {
            // dry-run pool creation under a temporary name to validate each pool configuration
            StringBuilder sb = new StringBuilder();
            for (Pool pool : poolList) {
                String poolName = pool.getPoolName();
                pool.setPoolName("t_d_v-" + poolName);
                PoolConfig poolConfig = pool.getPoolConfig();
                String config = poolConfig.getConfigString(true, false, pool.isAllssdHybrid(), pool.isIflashPool());
                try {
                    createPool(pool, config, false, true);
                } catch (Exception e) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(e.getMessage());
                }
                // The real name is restored even when the test creation failed, because the
                // exception is caught above.
                pool.setPoolName(poolName);
            }
            if (sb.length() > 0) {
                throw new ZebiException(sb.toString());
            }
        }
        
        // Disks from all pools are validated in a single call, after the dry runs succeed.
        List<Disk> diskList = new ArrayList<Disk>();
        for (Pool pool : poolList) {
            List<Disk> this_pool_only_disks = this.thisPoolOnlyDisks(pool);
            diskList.addAll(this_pool_only_disks);
        }
        diskValidationService.validateDisks( diskList );

        for (Pool pool : poolList) {
            // The set removes names repeated within the pool before labels are cleared.
            Set<String> diskNames = new HashSet<>(thisPoolOnlyDiskNames(pool));
            clearDiskLabels(diskNames);
        }
    }
    /**
     * PoolConfig would already have disks with category.
     * @param pool
     * @return
     */
    private List<Disk> thisPoolOnlyDisks(Pool pool){
        PoolConfig pc = pool.getPoolConfig();
        List<Disk> result = new ArrayList<>();

        result.addAll(pc.getDisks(VDevType.DATA));
        result.addAll(pc.getDisks(VDevType.LOG));
        result.addAll(pc.getDisks(VDevType.CACHE));
        result.addAll(pc.getDisks(VDevType.META));
        result.addAll(pc.getDisks(VDevType.RW));

        /*
        For voiding duplicate spare disks, handling for each pool is different.
        In order to void duplicates, spare disks are handled separately. It helps in excluding duplicate.
         */
        List<Disk> allSpares = getAllSpares();
        List<Disk> poolSpares = pc.getDisks(VDevType.SPARE);

        // A spare is left out when its alias matches the alias of any disk from getAllSpares().
        // Such a spare is neither validated nor has its label cleared.
        for( Disk spare : poolSpares){
            String spareName = spare.getAlias();
            boolean notFound = true;
            for( Disk s: allSpares){
                String name = s.getAlias();
                if(Objects.equals(spareName, name)){
                    notFound = false;
                }
            }
            if(notFound)
                result.add(spare);
        }

        return result;

    }

    private ArrayList<String> thisPoolOnlyDiskNames(Pool pool){
        PoolConfig pc = pool.getPoolConfig();
        ArrayList<String> result = new ArrayList<>();

        result.addAll(pc.getDisksNames(VDevType.DATA));
        result.addAll(pc.getDisksNames(VDevType.LOG));
        result.addAll(pc.getDisksNames(VDevType.CACHE));
        result.addAll(pc.getDisksNames(VDevType.META));
        result.addAll(pc.getDisksNames(VDevType.RW));

        /*
        Handling of spare diskNames is different from other vdevs because there is a chance that
        one or more spare diskNames may be shared between pools. In that case duplicates will come which
        is to be avoided
         */
        List<Disk> allSpares = getAllSpares();
        List<String> poolSpareNames = pc.getDisksNames(VDevType.SPARE);
        // Spare names are compared against aliases from getAllSpares(). A name is added only when
        // no alias equals it.
        for( String spareName : poolSpareNames){
            boolean notFound = true;
            for( Disk s: allSpares){
                //TODO: Comparison is between diskNames but atribute used is getAlias
                String name = s.getAlias();
                if(Objects.equals(spareName, name)){
                    notFound = false;
                }
            }
            if(notFound)
                result.add(spareName);
        }
        return result;
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType ) {
        createAndSendPoolEvent( pool, poolEventType, "" ) ;
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType, String jobID ) {
        createAndSendPoolEvent( pool, poolEventType, jobID, null ) ;
    }

    /**
     * Notification failures are only logged at debug level, so they never fail the pool operation
     * that sent them.
     */
    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType, String jobID, StringBuilder warningMessage ) {
        try {
            // An empty job ID is replaced with a random UUID, so every event carries an ID.
            if( jobID.isEmpty() ) {
                jobID = UUID.randomUUID().toString() ;
            }

            ZfsObjectSpaceInfo poolSpaceInfo = null ;
            // Space info is fetched from the pool only when the caller has not already attached
            // it.
            if( pool.getSpaceInfo() == null ) {
                poolSpaceInfo = getPoolSpaceInfo( pool ) ;
            } else {
                poolSpaceInfo = pool.getSpaceInfo() ;
            }

            PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat( pool, poolSpaceInfo ) ;
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolUsageStat ) ;

            String poolName = poolUsageStat.getPoolName() ;
            poolEventDataIF.setWarningMessage( warningMessage );
            // The resource group label is looked up by pool name from the usage stat, not from the
            // Pool object.
            poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool( poolName ) );

            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put( "<pool_name>", poolName );
            EventGeneralData eventGeneralData =
                    new EventGeneralData( jobID, poolName, "Pool-Service", eventDescriptionParameters );
            eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    //Used for events that only have the pool name, without a PoolUsageStat or getPoolSpaceInfo( pool )
    private void createAndSendPoolEvent( String poolName, PoolEventTypeIF poolEventType ) {
        try {

            // This overload needs no space info, so it also works when the pool cannot be queried.
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolName ) ;
            poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool( poolName ) );

            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put( "<pool_name>", poolName );
            EventGeneralData eventGeneralData =
                    new EventGeneralData( UUID.randomUUID().toString(), poolName,
                            "Pool-Service", eventDescriptionParameters );
            eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType,
                                         Map<String, String> eventDescriptionParameters ) {
        try {
            // With no parameter map, the event is sent with only the <pool_name> parameter and a
            // generated job ID.
            if( eventDescriptionParameters == null ) {
                createAndSendPoolEvent( pool, poolEventType ) ;
            } else {
                ZfsObjectSpaceInfo poolSpaceInfo = null;
                if (pool.getSpaceInfo() == null) {
                    poolSpaceInfo = getPoolSpaceInfo(pool);
                } else {
                    poolSpaceInfo = pool.getSpaceInfo();
                }

                PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat( pool, poolSpaceInfo );
                PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolUsageStat );

                String poolName = poolUsageStat.getPoolName();
                // The caller's map is changed in place: <pool_name> is added or overwritten.
                eventDescriptionParameters.put( "<pool_name>", poolName );
                poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool(poolName ) );

                EventGeneralData eventGeneralData = new EventGeneralData( UUID.randomUUID().toString(), poolName,
                        "Pool-Service", eventDescriptionParameters );
                eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
            }
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    @AutoForward
    @Override
    public String getThresholds(Pool pool, String eventCode) {
        String threshold = notificationConfigurationService.getConfiguredThreshold(eventCode, pool.getPoolName());
        // When this pool has no configured threshold, the default is returned as the string
        // "98.0".
        if(threshold == null) {
            // notification configuration for this pool does not exist, fetch the default one
            threshold = String.valueOf(98.0);
        }
        return threshold;
    }

    @AutoForward
    public ArrayList<String> getPoolActiveProtocolsFromSubprojects(Pool pool) {
        List<Project> projectList = projectService.getLightProjectList( pool );
        ArrayList<String> activeProtocols = new ArrayList<>();
        // A project whose root dataset fails to open is logged and skipped, and the remaining
        // projects are still scanned.
        for( Project project : projectList ) {
            try {
                ZFSObject zfsObject = libzfs.open( project.getZfsDataSetName() ) ;
                List<ZFSObject> list = zfsObject.filesystems( false ) ;

                for( ZFSObject z : list ) {
                    String protocol = "Unknown" ;
                    String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE ) ;
                    // A filesystem counts as SMB or NFS when the matching share property holds
                    // anything other than "off".
                    if( type != null && "filesystem".equals( type ) ) {
                        if( !"off".equals( z.getZfsProperty( zfs_prop_t.ZFS_PROP_SHARESMB ) ) ) {
                            protocol = "SMB" ;
                        }

                        if( !"off".equals( z.getZfsProperty( zfs_prop_t.ZFS_PROP_SHARENFS ) ) ) {
                            // When both SMB and NFS are on, SMB is recorded here and protocol then
                            // becomes NFS, so both are reported.
                            if( protocol.equals( "SMB" ) ) {
                                if( !activeProtocols.contains( protocol ) ) {
                                    activeProtocols.add( protocol );
                                }
                            }

                            protocol = "NFS";
                        }
                    } else if( type != null && "volume".equals( type ) ) {
                        // For volumes, only the user property values "iSCSI" and "FC" count. Any
                        // other value stays "Unknown".
                        String lunProtocol = z.getUserProperty( "com.selsario.zebi:protocol" );
                        if( "iSCSI".equals( lunProtocol ) ) {
                            protocol = "iSCSI";
                        } else if( "FC".equals( lunProtocol ) ) {
                            protocol = "FC";
                        }
                    }

                    // Each protocol is listed once, in the order it is first seen. "Unknown" is
                    // never listed.
                    if( !activeProtocols.contains( protocol ) && !protocol.equals( "Unknown" ) )  {
                        activeProtocols.add( protocol );
                    }
                }

                // The dataset is disposed only after its children have been scanned.
                zfsObject.dispose() ;
                zfsObject = null ;
            } catch( Exception e ) {
                logger.error( "Unable to open the root file system of Project " + project.getProjectName(), e );
            }
        }

        return activeProtocols ;
    }

}
