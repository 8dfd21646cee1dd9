/*
 * Spring service exposed over Flex remoting that stores vCenter/ESXi server definitions and keeps
 * three process-wide caches: the VMs on array-backed datastores, a file-path-to-VM map, and the
 * array datastores found on each server. The scheduler or a UI call enters through run, which
 * allows one pending rebuild per token and hands it to a single-thread executor; buildVMInfoCache
 * connects to each stored server, keeps only datastores it can match to local shares or LUs, and
 * then swaps the static fields. The quiesce interface methods search the cached datastores for the
 * owner of a ZFS filesystem or volume, then ask each server in turn to snapshot its VMs until one
 * reports it found them. Passwords are decrypted on load, replaced by a mask before going back to
 * the client, and restored from the stored row by checkFalsePassword when the mask comes back.
 * Most remote operations open a fresh VMWareConnection per call and disconnect it in a finally
 * block.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.QuiesceHelper;
import com.selsario.skywalk.extServers.QuiesceOperationsProviderInterface;
import com.selsario.skywalk.extServers.vmware.dao.VMWareServerDao;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.collectors.userdata.VMNFSMonitorCollector;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.vmware.vim25.mo.Task;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service( "vmwareAccessService" )
@RemotingDestination
public class VMWareAccessService implements ISchedulerInterface, QuiesceOperationsProviderInterface
{
	@Logging
	protected Logger logger;

	@Autowired
	private NetworkService	networkService;

	@Autowired
	private AuthenticationService	authService;

	@Autowired
	private InetAddressService		inetAddressService;

	@Autowired
	private CCRService ccrService;

	/**
	 * Encrypts a password just before it is saved on the add path and on the instance UUID
	 * backfill, and decrypts passwords after every load in getVMServerDefinitions, getById and the
	 * masked-password lookups.
	 */
	@Autowired
	@Qualifier( "stringEncryptor" )
	private StringEncryptor	encryptor;

	@Autowired
	private VMWareServerDao vmwareServerDao;

	@Autowired
	private VMWarePluginRegService vmwarePluginRegService;

	@Autowired
	private VMWarePluginService vmwarePluginService;

	@Autowired
	private VMWareParallelSnapshotHelper vmParallelSnapshotHelper;

	@Autowired
	private ClusterService clusterService;

        @Autowired
        protected VMWareConnectionHelper vmwareConnectionHelper;

        @Autowired
        private PoolResourceService poolResourceService;

        @Autowired
        private DataCollectorManager dcm;

        @Autowired
        private EventCreatorIF eventCreatorIF;

	/**
	 * Spring overwrites each field initializer with the injected property; connect multiplies
	 * these second values by 1000 before handing them to VMWareConnection.
	 */
	@Value( "${vmware.server.connect.timeout.seconds}" )
	private int vmwareConnectTimeoutSeconds = 30;

	@Value( "${vmware.server.read.timeout.seconds}" )
	private int vmwareReadTimeoutSeconds = 300;

	@Value( "${vmware.server.create.san.datastore.read.timeout.seconds}" )
	private int vmwareCreateSANDatastoreReadTimeoutSeconds = 1800;

	@Value( "${vmware.server.esx.read.timeout.seconds}" )
	private int vmwareEsxReadTimeoutSeconds = 60;

	/**
	 * Copied onto every server object by getVMServerDefinitions as its VAAI flag.
	 */
	@Value( "${vmware.server.vaai.plugin.config.enabled}" )
	private boolean vmwareVaaiPluginConfigEnabled = true;

	/**
	 * Created in startService and cleared in stopService, so run must not be called outside that
	 * window; with one thread, queued cache rebuilds run strictly one after another.
	 */
	private ExecutorService				singleThreadExec;

	/**
	 * Tokens whose worker is queued or running; the three static synchronized helpers below all
	 * lock on the class, and the worker removes its token in a finally block so a failed rebuild
	 * still frees it.
	 */
	private final static HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();

	/**
	 * Replaced wholesale by buildVMInfoCache rather than edited, so a reader that copies the
	 * reference into a local sees one consistent list; it is null until the first rebuild
	 * finishes.
	 */
	private static List<VMInfo> vmInfoCache = null;
	/**
	 * Published by the same rebuild; getFileToVMMapping hands out this live map, and it is null
	 * before the first rebuild.
	 */
	private static HashMap<String, VMInfo> fileToVMMapping = null;
	/**
	 * Keyed by the server hostname as stored; replaced by buildVMInfoCache or by the copy-and-swap
	 * in updateZebiDatastoresOnVMWareMap, and read without a null check by the ownership and
	 * snapshot lookups.
	 */
	private static HashMap<String, List<VMWareZebiDatastore>> zebiDatastoresOnVMWareMap = null;

	/**
	 * NAS and SAN are compared with VMWareZebiDatastore.getType(); NAS datastores are matched by
	 * mountpoint and SAN datastores by LU id.
	 */
	public static final String VMWARE_NAS_DATASTORE = "NAS";
	public static final String VMWARE_SAN_DATASTORE = "SAN";
	/**
	 * The iSCSI and FC values are passed to DataCollector as the protocol keys for the
	 * LU-id-to-volume maps, and rescanHba compares volume protocols against the same spellings.
	 */
	public static final String VMWARE_ISCSI_DATASTORE = "iSCSI";
	public static final String VMWARE_FC_DATASTORE = "FC";
	/**
	 * Written into each server's connection status by connectAndPopulateVcenterDetails.
	 */
	public static final String VCENTER_CONNECTION_STATUS_OK = "OK";
 	public static final String VCENTER_CONNECTION_STATUS_FAILED = "Failed";
	/**
	 * Passed to the connection as the package id when uninstalling, and used to build the metadata
	 * entry prefix and the VIB file name below.
	 */
	public static final String ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID = "tgl-vaai-nas-diskplugin";
	public static final String VIB_CONFIG_XML_FILE_PREFIX = "vibs/" + ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID;
 	public static final String VIB_METADATA_ENTRY_TYPE_VERSION = "version";
	public static final String VIB_METADATA_ENTRY_TYPE_ACCEPTANCE_LEVEL = "acceptance-level";
	public static final String VIB_CONFIG_XML_FILE_DIR = "vibs/";
	public static final String ZEBI_VAAI_PLUGIN_VIB_URL_PATTERN = "/zebi/apps/vaai-nas/" + ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID + ".vib";
	/**
	 * Read through FileUtil.ReadXmlEntryFromZip together with the prefix above to get the version
	 * and acceptance-level entries.
	 */
	public static final String ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN = "/zebi/apps/vaai-nas/metadata.zip";

	// declare methods for ensuring accessing Active Token Set is synchronized
	private static synchronized boolean isTokenActive(String token)
	{
		return ACTIVE_TOKEN_SET.contains(token);
	}

	private static synchronized void addTokenToActiveSet(String token)
	{
		ACTIVE_TOKEN_SET.add(token);
	}

	private static synchronized void removeTokenFromActiveSet(String token)
	{
		ACTIVE_TOKEN_SET.remove(token);
	}

	// Worker that rebuilds the VM info cache
	private class VMWareAccessWorker implements Runnable
	{
		/**
		 * The scheduler token this worker holds in ACTIVE_TOKEN_SET until it finishes.
		 */
		private final String token;

		public VMWareAccessWorker(String token)
		{
			this.token = token;
		}

		@Override
		public void run()
		{
			try
			{
				// set user to system before performing any actions
				authService.grantSystemRole();
				// building VM Cache
				buildVMInfoCache();
			}
			catch(Exception e)
			{
				logger.error("Exception in VMWareAccessWorker", e);
			}
			finally
			{
				// Freeing the token here lets the next run call with the same token queue a new
				// rebuild, even after a failure.
				removeTokenFromActiveSet(token);
			}
		}
	}

	@PreDestroy
	public void stopService()
	{
		singleThreadExec.shutdown();
		singleThreadExec = null;
	}

	// this method starts a background thread to build VMCache
	@Override
	public void run(String token, String poolName)
	{
		// the daily VmwareSnapCleaner row: removes the array's VM snapshots older than a day
		if ("VmwareSnapCleaner".equals(token))
		{
			removeOlderVmZebiSnapshotsFromTree(24);
			return;
		}
		// The check and the add are separate locked calls; a token already pending makes the
		// caller get RunnerNotReadyException, which tryRefreshCache and
		// refreshVMListFromVMWareServers catch and log.
		if (isTokenActive(token) == false)
		{
			addTokenToActiveSet(token);
			singleThreadExec.execute(new VMWareAccessWorker(token));
		}
		else
		{
			throw new RunnerNotReadyException();
		}
	}

	@PostInitialize
        public void startService()
        {
                singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("VMW"));

		try
		{
			run("VMWareAccessService", null);
		}
		catch (Exception e) {}
        }

	public VMWareConnection connect(VMWareServer vmwareServer, List<IPInterface> ipInterfaceList) throws Exception
	{
		Integer vmwareConTimeoutMillis = vmwareConnectTimeoutSeconds * 1000;
		Integer vmwareReadTimeoutMillis = vmwareReadTimeoutSeconds * 1000;
		Integer vmwareCreateSANDatastoreReadTimeoutMillis = vmwareCreateSANDatastoreReadTimeoutSeconds * 1000;
		Integer vmwareEsxReadTimeoutMillis = vmwareEsxReadTimeoutSeconds * 1000;
		VMWareConnection con = new VMWareConnection(vmwareServer, ipInterfaceList, logger, inetAddressService, vmwareConTimeoutMillis, vmwareReadTimeoutMillis, vmwareCreateSANDatastoreReadTimeoutMillis, vmwareEsxReadTimeoutMillis, vmwareConnectionHelper, eventCreatorIF);
		con.connect();
		return con;
	}

	// Returns a copy of the cached VM details
	public List<VMInfo> getVMInfoList()
	{
		 List<VMInfo> vmInfoList = new ArrayList<VMInfo>();
		 List<VMInfo> tempVMInfoCache = getVMInfoCache();
                 if ( tempVMInfoCache != null )
                 {
                         for (VMInfo vmInfo : tempVMInfoCache)
                         {
                                 vmInfoList.add(vmInfo);
                         }
                 }
		 return vmInfoList;
	}

	private synchronized void buildVMInfoCache()
	{
		logger.debug("Attempting to connect to vmware and retrieve Zebi vm info");
		List<VMInfo> vmInfoList = new ArrayList<VMInfo>();
		HashMap<String, VMInfo> fileMapping = new HashMap<String, VMInfo>();
		HashMap<String, List<VMWareZebiDatastore>> zebiDatastoresMap = new HashMap<String, List<VMWareZebiDatastore>>();
		List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
		// The LU ids of both protocols are unioned so each connection can recognise SAN datastores
		// backed by array LUs; the two maps themselves are kept for resolving matched SCSI
		// datastores later.
		HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping(VMWARE_ISCSI_DATASTORE, true);
		HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping(VMWARE_FC_DATASTORE, false);
		HashSet<String> luIdHashSet = new HashSet<String>();
		luIdHashSet.addAll(luIdToVolumeNameMappingForISCSI.keySet());
		luIdHashSet.addAll(luIdToVolumeNameMappingForFC.keySet());

		// With no stored servers the loop is skipped and the caches are replaced by empty
		// collections, not left null.
		if (isVMWareAccessEnabled())
		{
			HashMap<String, String> mountedShareMap = null;
			// The mounted-share map is fetched at most once per rebuild, and only when some server
			// reports a NAS datastore; the same map is reused for all servers.
			boolean getMountedShareMap = true;
			List<VMWareServer> vmwareServerList = getVMServerDefinitions();
			// Set when any server's instance UUID was backfilled, so the config table is synced
			// once after the loop rather than per server.
			boolean syncDB = false;

			for(VMWareServer vmwareServer: vmwareServerList)
			{
				VMWareConnection con = null;
				try
				{
					// A failed connection falls to the outer catch for this server, which
					// contributes nothing to any cache while the loop goes on to the next one.
					con = this.connect(vmwareServer, ipInterfaceList);

					// Update instanceUUID if it is empty for this vCenter server
					if (StringUtils.isEmpty(vmwareServer.getInstanceUuid()))
					{
						try
						{
							vmwareServer.setInstanceUuid(con.getServerAboutInfo().getInstanceUuid());
							String plainPassword = vmwareServer.getPassword();
							vmwareServer.setPassword(encryptor.encrypt(plainPassword));
							vmwareServerDao.save(vmwareServer);
							vmwareServer.setPassword(plainPassword);
							syncDB = true;
						}
						catch(Exception e)
						{
							logger.error("Unable to update instanceUUID in the DB", e);
						}
					}

					// Every file a VM lists maps to that VM; if two VMs list the same path, the
					// later put overwrites the earlier one.
					Pair<List<VMWareZebiDatastore>, List<VMInfo>> info = con.getAllDatastoresAndVmInfoBelongingtoZebi(luIdHashSet,false);
					List<VMInfo> vmList = info.getSecond();
					for (VMInfo vmInfo : vmList)
					{
						for (String fileName : vmInfo.getFileList())
						{
							fileMapping.put(fileName,vmInfo);
						}
					}
					List<VMWareZebiDatastore> datastores = info.getFirst();
					// Removals go to this copy so the loop over the original list is not disturbed
					// by the removals.
					List<VMWareZebiDatastore> finalDatastoreList = new ArrayList<VMWareZebiDatastore>(datastores);
					for (VMWareZebiDatastore vz : datastores)
					{
						try
						{
							// A datastore whose type is null throws here, and the catch below
							// drops just that datastore.
							if(vz.getType().equals(VMWARE_NAS_DATASTORE))
							{
								if (getMountedShareMap)
								{
									logger.trace("get mountmap");
									mountedShareMap = DataCollector.getMountedShareMap(true);
									getMountedShareMap = false;
								}

								// A false result means the datastore could not be matched to a
								// local share, so it is dropped before size and purpose are filled
								// in.
								if (!vmwarePluginService.populateNasSubprojectInfo(vz, mountedShareMap))
								{
									finalDatastoreList.remove(vz);
									logger.error("Daatastore {} is not found on Zebi.", vz.getName());
									continue;
								}
							}
							else
							{
								// Every non-NAS datastore is resolved through both LU id maps.
								if (!vmwarePluginService.populateScsiSubprojectInfo(vz, luIdToVolumeNameMappingForISCSI, luIdToVolumeNameMappingForFC))
								{
									finalDatastoreList.remove(vz);
									logger.error("Daatastore {} is not found on Zebi.", vz.getName());
									continue;
								}
							}

							vmwarePluginService.populateSizeAndPurposeInfo(vz);
						}
						catch (Exception e)
						{
							finalDatastoreList.remove(vz);
							logger.error("Something wrong with the datastore: {} of host: {} Error: {}", new Object[] { vz.getName(), vz.getVmwareHost().getEsxServerName(), e.getMessage() });
						}
					}
					// Keyed by the hostname as stored, which is the key
					// removeOlderVmZebiSnapshotsFromTree later uses; a server that failed above
					// gets no entry.
					zebiDatastoresMap.put(vmwareServer.getHostname(), finalDatastoreList);
					vmInfoList.addAll(vmList);
				}
				catch (Exception e)
				{
					logger.error("Unable to retrieve vm information from {}", vmwareServer.getHostname(), e);
				}
				finally
				{
					try
					{
						if ( con != null )
						{
							con.disconnect();
						}
					}
					catch ( Exception ex )
					{
						logger.debug("Error disconnecting from vmware server", ex);
					}
				}
			}

			try
			{
				// sync DB if DB is updated
				if (syncDB && (networkService.haSupported() && networkService.isControllerA()))
				{
					logger.debug("Syncing table {}", "vmware_server_config");
					ccrService.sync("vmware_server_config");
				}
			}
			catch(Exception e)
			{
				logger.error("Unable to sync table {}", "vmware_server_config", e);
			}
		}

		// The VM list is published before the file map gets its directory-listing extras, so a
		// reader may briefly pair the new VM list with the old file map.
		vmInfoCache = vmInfoList;;
		// Try and add the files obtained from directory listing to mapping
		addFilesObtainedFromDirectoryListing(fileMapping);
		fileToVMMapping = fileMapping;
		zebiDatastoresOnVMWareMap = zebiDatastoresMap;
		// Set refresh counter for monitoring on demand each time cache is refreshed
		 IRRDDataCollectorInterface idc = dcm.getRRDCollectorInstance("zebi-vmnfs-monitor");
                 VMNFSMonitorCollector vmmc = (VMNFSMonitorCollector)idc;
                 vmmc.setDatasourceRefreshCounter(60);

		logger.debug("Cache contents {} vmInfoCache entries, {} fileToVMMapping entries", vmInfoCache.size(), fileToVMMapping.size());
	}

	/*
	 * Adds files which may have been removed from inventory but still present in this folder
	 * and mapped to the same vm
	 *
	 * For every folder holding a mapped file, the folder is listed and any file not yet
	 * in the mapping is tied to the same vm.
	 */
	private void addFilesObtainedFromDirectoryListing(HashMap<String, VMInfo> fileToVmMapping)
	{
		logger.trace("Entering addFilesObtainedFromDirectoryListing()");
		try
		{
			// Gather up all "new" files obtained from checking this directory path
			HashMap<String, VMInfo> freshlyObtainedMappings = new HashMap<String, VMInfo>();
			// Keep a set of paths processed
			Set<String> processedFolderSet = new HashSet<String>();

			// Iterate over the map to find all folders we can check for missing files
			for (HashMap.Entry<String, VMInfo> entry : fileToVmMapping.entrySet())
			{
				// Part 1 - obtain folder path
				String filePath = entry.getKey();
				VMInfo vmInfo = entry.getValue();
				if ( vmInfo == null )
				{
					continue;
				}
				logger.trace("Got the file {} for vm {}", filePath, vmInfo.getVmName());
				// get the folder
				int folderIndex = filePath.lastIndexOf("/");
				// Each folder is taken from the text before the last slash of a mapped path, so
				// keys are expected to contain at least one slash.
				String folderString = filePath.substring(0, folderIndex);
				// Quick check to see if we already processed this folder on another file entry
				if (processedFolderSet.contains(folderString))
				{
					continue;
				}

				// work on a new path, add it to processed list
				processedFolderSet.add(folderString);

				// Part 2 -Get folder content list (if its a directory)
				File folder = new File(folderString);

				if (folder.isDirectory())
				{
					// Obtain file contents under this directory path
					File[] fileListing = folder.listFiles();
					// Try resolve the extra files to the same vm
					for(File eachFile : fileListing)
					{
						if ( eachFile.isDirectory() == false )
						{
							String absPath = eachFile.getAbsolutePath();
							// Only files not already mapped are added

							if (fileToVmMapping.get(absPath) == null)
							{
								logger.trace("Obtained this extra file from checking dir listing: {} for vm {}", absPath, vmInfo.getVmName());
								// The path is appended to the VMInfo right away but reaches the
								// map only at the final putAll, so an exception mid-pass leaves it
								// in the VM's file list without a map entry.
								vmInfo.getFileList().add(absPath);
								// Put on map to add to cache
								freshlyObtainedMappings.put(absPath, vmInfo);
							}
						}
					}
				}
			}

			// See if we got anything new to add to existing mapping
			if ( freshlyObtainedMappings.size() > 0 )
			{
				fileToVmMapping.putAll(freshlyObtainedMappings);
			}
		}
		catch(Exception e)
		{
			logger.error("Exception when trying to obtain extra file information for vmware vms",e);
		}
		logger.trace("Exiting addFilesObtainedFromDirectoryListing()");
	}

	/**
	 * Removes vm snapshots associated to the Zebi datastores known on each vmware server.
	 *
	 * @param vmwareSnapshotCleanerSchedule schedule value passed on to the snapshot cleanup
	 */
	public void removeOlderVmZebiSnapshotsFromTree(int vmwareSnapshotCleanerSchedule)
	{
		logger.trace("Entering removeOlderVmZebiSnapshotsFromTree() {}", vmwareSnapshotCleanerSchedule);
		List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
		List<VMWareServer> vmwareServerList = getVMServerDefinitions();
		for(VMWareServer vmwareServer: vmwareServerList)
		{
			VMWareConnection con = null;
			try
			{
				logger.debug("Connecting to {} to find if datastore can be located", vmwareServer.getHostname());
				List<String> datastoreNameList = new ArrayList<String>();
				// Reads the datastores from the last rebuild, not from the server itself, so a
				// datastore is only cleaned once the cache has seen it.
				for ( VMWareZebiDatastore zebiDs : zebiDatastoresOnVMWareMap.get(vmwareServer.getHostname()))
				{
					// The split does not trim, so a list written as esx1, esx2 yields a name with
					// a leading space.
					String[] sharedHosts = zebiDs.getSharedHosts().split(",");
					for (String host : sharedHosts)
					{
						datastoreNameList.add(host + ":" + zebiDs.getName());
					}
				}
				// Skip connection if no Zebi datastore is found
				if (datastoreNameList.size() == 0)
				{
					// continue inside the try still runs the finally block, which skips the
					// disconnect because con is still null.
					continue;
				}
				con = connect(vmwareServer, ipInterfaceList);
				con.removeVmSnapshotsAssociatedtoDatastore(datastoreNameList, vmParallelSnapshotHelper, vmwareSnapshotCleanerSchedule);
			}
			catch (Exception e)
			{
				logger.error("Error accessing vmware server", e);
			}
			finally
			{
				try
				{
					if ( con != null )
					{
						con.disconnect();
					}
				}
				catch ( Exception ex )
				{
					logger.debug("Error disconnecting from vmware server", ex);
				}
			}
		}
		logger.trace("Exiting removeOlderVmZebiSnapshotsFromTree() {}", vmwareSnapshotCleanerSchedule);
	}

	public boolean isVMWareAccessEnabled()
	{
		List<VMWareServer> vmwareServerDefinitions = getVMServerDefinitions();
		if (vmwareServerDefinitions.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public List<VMWareServer> getDetailedVMServerDefinitions()
	{
		List<VMWareServer> listOfServers = getVMServerDefinitions();

		// Create thread pool based on the number of servers
		int size = listOfServers.isEmpty() ? 1 : listOfServers.size();
		ExecutorService threadPool = Executors.newFixedThreadPool(Math.min(size, 10));     // Runs at most 10 parallel threads
		Queue<Future<VMWareServer>> futureTasks = new LinkedList<>();
		// SecurityContextHolder keeps the authentication per thread by default, so the caller's
		// authentication is captured here and set inside each pool task.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		for (VMWareServer vmwareServer : listOfServers)
		{
			Future<VMWareServer> vmConnectFuture = threadPool.submit(() -> {
				SecurityContextHolder.getContext().setAuthentication(auth);
				return connectAndPopulateVcenterDetails(vmwareServer);
			});
			futureTasks.add(vmConnectFuture);
		}

		logger.info("Number of future task submitted {}", futureTasks.size());

		// Poll for task completion
		while (!futureTasks.isEmpty())
		{
			try
			{
				futureTasks.peek().get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				logger.error("Future task error", e);
			}
			finally
			{
				// poll for the next VMWare Server
				logger.info("Polling future tasks");
				futureTasks.poll();
			}
		}

		try
		{
			// Called only after every future has been awaited, so the pool's threads exit once
			// idle.
			threadPool.shutdown();
		}
		catch (Exception e)
		{
			logger.error("Issue while shutting down thread pool", e);
		}

		return listOfServers;
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public VMWareServer connectAndPopulateVcenterDetails(VMWareServer vmwareServer)
	{
		logger.trace("Entering connectAndPopulateVcenterDetails");
		VMWareConnection con = null;

		checkFalsePassword(vmwareServer);

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			con = connect(vmwareServer, ipInterfaceList);
			vmwareServer.setConnectionStatus(VCENTER_CONNECTION_STATUS_OK);
			con.populateVcenterDetails(vmwareServer);
			// Check the status of the vcp plugins
			if (vmwareServer.isVcenter())
			{
				con.populateVcpPluginStatus(vmwareServer, vmwarePluginRegService.getPluginDetectionMap(), false);
				vmwarePluginRegService.setLatestVcpAvailable(vmwareServer);

				// Sanity Check - disable plugin registered flag if the plugin is no longer detected
				if (!vmwareServer.isSelsarioPluginRegistered() && vmwareServer.isArrayRegistered())
				{
					logger.info("Plugin no longer detected so marking array not registered too.");
					vmwareServer.setArrayRegistered(false);

					vmwareServerDao.save(vmwareServer);

					ccrService.sync("vmware_server_config");
				}

				vmwarePluginRegService.tracePluginOperation("connectAndPopulateVcenterDetails", vmwareServer.getSelsarioPluginInfo(), vmwareServer);
			}
			else
			{
				vmwareServer.setSelsarioPluginRegistered(false);
			}

		}
		catch(Exception e)
		{
			logger.error("Error in retreiving vcenter details", e);
			vmwareServer.setConnectionStatus(VCENTER_CONNECTION_STATUS_FAILED);
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}

		// Runs after the connection is closed, whether or not the connection succeeded, so the
		// real password is not handed back to the client.
		vmwareServer.setPassword("****************");
		logger.trace("Exiting connectAndPopulateVcenterDetails");
		return vmwareServer;
	}

	// Note: Method is accessed by local code as well, it should not be exposed to remoting
	@Secured( { "method#app_aware/vmware#read" } )
	public List<VMWareServer> getVMServerDefinitions()
	{
		logger.trace("Entering getVMServerDefinitions()");
		List<VMWareServer> listOfServers = vmwareServerDao.loadAll();

		if ( listOfServers == null )
		{
			logger.debug("Exiting getVMServerDefinitions()");
			return new ArrayList<VMWareServer>();
		}

		for ( VMWareServer vmwareServer : listOfServers )
		{
			vmwareServer.setPassword(encryptor.decrypt(vmwareServer.getPassword()));
			vmwareServer.setVaaiEnabledOnZebi(vmwareVaaiPluginConfigEnabled);
			vmwareServer.setZebiMgmtIp(clusterService.getManagementAddress());
		}
		logger.trace("Exiting getVMServerDefinitions()");
		return listOfServers;
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public List<VMWareServer> saveVMWareServerDefinition(VMWareServer vmwareServer)
	{
		try
		{
			return saveVmWareServers(vmwareServer);
		}
		catch (ZebiException e)
		{
			throw e;
		}
	}

	@Secured( { "method#app_aware/vmware#update" } )
	private List<VMWareServer> saveVmWareServers(VMWareServer vmwareServer)
	{
		logger.trace("Entering saveVMWareServerDefinition() {}", vmwareServer.getHostname());
		// An unresolvable name comes back from both lookups unchanged, so the duplicate test falls
		// back to comparing the raw strings.
		String dnsNewServerName = getServerDNSname(vmwareServer.getHostname());
		String ipNewServerName = getServerIPAddress(vmwareServer.getHostname());
		try
		{
			List<VMWareServer> vmwareServerList = getVMServerDefinitions();
			if (vmwareServerList != null && vmwareServerList.size() > 0)
			{
				for (VMWareServer vs : vmwareServerList)
				{
					String dnsExistingServerName = getServerDNSname(vs.getHostname());
					String ipExistingServerName = getServerIPAddress(vs.getHostname());
					if (    ipExistingServerName.equals(ipNewServerName)
						 || dnsExistingServerName.equals(dnsNewServerName)
					   )
					{
						logger.error("The VMWare server " + vmwareServer.getHostname() + " is already added.");
						throw new com.selsario.skywalk.common.exception.ZebiException("The VMWare server " + vmwareServer.getHostname() + " is already added.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
					}
				}
			}

			VMWareConnection con = null;
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

			con = connect(vmwareServer, ipInterfaceList);
			// Update vmwareserverdefinition with instanceUuid of the vCenter server.
			vmwareServer.setInstanceUuid(con.getServerAboutInfo().getInstanceUuid());

			List<VMWareServer> vmWareServers = vmwareServerDao.findByInstanceUuid(vmwareServer.getInstanceUuid());
			if (vmWareServers.size() > 0)
			{
				String errorMsg = String.format("The VMWare server '%s' is already added with hostname '%s'", vmwareServer.getHostname(), vmWareServers.get(0).getHostname());
				logger.error(errorMsg);
				throw new com.selsario.skywalk.common.exception.ZebiException(errorMsg, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}

			// The hostname is trimmed only for storage; the duplicate lookups above used it as
			// given.
			vmwareServer.setHostname(vmwareServer.getHostname().trim());
			vmwareServer.setPassword(encryptor.encrypt(vmwareServer.getPassword()));
			vmwareServerDao.save(vmwareServer);
			ccrService.sync("vmware_server_config");
			logger.info("Syncing of vmware server config success.");
		}
		catch(ZebiException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Non-Zebi failures, such as a failed connection, are wrapped with only their message
			// and no specific error code.
			throw new com.selsario.skywalk.common.exception.ZebiException("Message: " + e.getMessage());
		}

		tryRefreshCache();
		logger.trace("Exiting saveVMWareServerDefinition() {}", vmwareServer.getHostname());
		return getDetailedVMServerDefinitions();
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public List<VMWareServer> editVMWareServerDefinition(VMWareServer oldVmwareServer, VMWareServer newVmwareServer)
	{
		// If the input password is the masked value, retrieve the stored password from DB.
		if ( newVmwareServer.getPassword().equalsIgnoreCase("****************") )
		{
		   	// The stored password is found by the old entry's instance UUID alone, taking the
		   	// first row, unlike checkFalsePassword, which also matches the hostname.
		   	List<VMWareServer> vmWareServers = vmwareServerDao.findByInstanceUuid(oldVmwareServer.getInstanceUuid());
			if (vmWareServers.size() <= 0)
			{
				String errorMsg = String.format("Error accessing vmware server. Please make sure the credentials are correct");
				logger.error(errorMsg);
				throw new com.selsario.skywalk.common.exception.ZebiException(errorMsg, ZebiErrorCode.EZEBI_PERMISSION_DENIED);
			}
			newVmwareServer.setPassword(encryptor.decrypt(vmWareServers.get(0).getPassword()));
		}
		// Make sure the new server details work before the old ones are removed
		testVMWareServerConnect(newVmwareServer);

		// Remove old server details
		deleteVMWareServerDefinition(oldVmwareServer);

		// Reset newVmwareServer Id so it is saved as a new row
		newVmwareServer.setId(0L);

		return saveVmWareServers(newVmwareServer);
	}

	private void tryRefreshCache()
	{
		try
		{
			run("VMWareAccessService", null);
			Thread.sleep(10000);
		}
		catch ( RunnerNotReadyException rnre )
		{
			// When a rebuild is already pending the sleep is skipped as well.
			logger.error("Already in process of building cache..");
		}
		catch ( InterruptedException ie )
		{

		}
	}

	// Get the set of LunIDs required for test connect computation
	private Set<String> getLuIdHashSet()
	{
		HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping(VMWARE_ISCSI_DATASTORE, true);
		HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping(VMWARE_FC_DATASTORE, false);
		HashSet<String> luIdHashSet = new HashSet<String>();
		luIdHashSet.addAll(luIdToVolumeNameMappingForISCSI.keySet());
		luIdHashSet.addAll(luIdToVolumeNameMappingForFC.keySet());
		return luIdHashSet;
	}


	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read", "method#app_aware/vmware#update" } )
	public void testVMWareServerConnect(VMWareServer vmwareServer)
	{
		logger.trace("Entering testVMWareServerConnect() {}", vmwareServer.getHostname());
		VMWareConnection con = null;
		try
		{
			checkFalsePassword(vmwareServer);

			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			con = connect(vmwareServer, ipInterfaceList);

			Pair<List<VMWareZebiDatastore>, List<VMInfo>> info = con.getAllDatastoresAndVmInfoBelongingtoZebi(getLuIdHashSet(), true);
			logger.info("Got zebi DS list {} from vCenter {}", info.getFirst(), vmwareServer.getHostname());
		}
		catch (Exception e)
		{
			logger.error("Error accessing vmware server", e);
			ZebiErrorCode zebiErrorCode = ZebiErrorCode.EZEBI_GENERAL;
			if (e instanceof ZebiException)
			{
				zebiErrorCode = ((ZebiException) e).getZebiErrorCode();
			}
			throw new com.selsario.skywalk.common.exception.ZebiException("Error accessing vm-ware server. Message: " + e.getMessage(), zebiErrorCode);
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}
		logger.trace("Exiting testVMWareServerConnect() {}", vmwareServer.getHostname());
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public void refreshVMListFromVMWareServers()
	{
		try
		{
			run("VMWareAccessService", null);
		}
		catch ( RunnerNotReadyException rnre )
		{
			logger.error("Already in process of building cache..");
		}
	}

	@RemotingInclude
	@Secured({ "method#app_aware/vmware#update" })
	public List<VMWareServer> deleteVMWareServerDefinition(VMWareServer vmwareServer)
	{
		logger.trace("Entering deleteVMWareServerDefinition() {}", vmwareServer.getHostname());

		vmwareServerDao.deleteById(vmwareServer.getId());
		try
		{
			ccrService.sync("vmware_server_config");
			logger.info("Syncing of vmware server config success.");
		}
		catch (Exception e)
		{
			logger.error("Unable to sync vmware server config table. ", e);
		}

		tryRefreshCache();
		logger.trace("Exiting deleteVMWareServerDefinition() {}", vmwareServer.getHostname());
		return getDetailedVMServerDefinitions();
	}


	@RemotingInclude
	@Secured({ "method#app_aware/vmware#update" })
	public List<VMWareServer> deleteUnregisterVMWareServerDefinition(VMWareServer vmwareServer)
	{
		ZebiException exLast = null;
		logger.trace("Entering deleteUnregisterVMWareServerDefinition() {}", vmwareServer.getHostname());

		try
		{
			vmwarePluginRegService.unRegisterSelsarioPlugin(vmwareServer);
		}
		catch (com.selsario.skywalk.common.exception.ZebiException exZebi)
		{
			// The entry is deleted regardless; known errors are remembered and rethrown afterwards
			switch (exZebi.getZebiErrorCode())
			{
			case EZEBI_RESOURCE_NOT_FOUND:
				logger.trace("No plugin found to unregister on delete, no error reported to user");
				break;
			case EZEBI_VMWARE_OPERATION_PLUGIN_OWNED:
			case EZEBI_HOST_UNREACHABLE:
			case EZEBI_PERMISSION_DENIED:
				logger.trace("Cant reach vcenter or login, or must use remote-vcp, to unregister on delete, but still allow entry-delete, error:"+exZebi.getCode());
				exLast = exZebi;
				//just remove the entry without trying to unregister anymore
				break;
			default:
				logger.trace("Error on vcenter unregister on delete, but still allow delete of entry, error:"+exZebi.toString());
				exLast = exZebi;
				break;
			}
		}
		catch (Exception ex)
		{
			logger.error("Unexpected error unregistering plugin", ex);
			throw new com.selsario.skywalk.common.exception.ZebiException("Failed to unregister plugin for delete of VMWare server entry", ex);
		}

		List<VMWareServer> vmWareServers = deleteVMWareServerDefinition(vmwareServer);

		// The remembered unregister error reaches the client only after the entry is already gone.
		if (null != exLast)
		{
			logger.error("Rethrowing unregistered error, allow the delete to occur regardless",exLast);
			throw exLast;
		}

		logger.trace("Exiting deleteUnregisterVMWareServerDefinition() {}", vmwareServer.getHostname());
		return vmWareServers;
	}

	private List<VMInfo> getVMInfoCache()
	{
		return vmInfoCache;
	}

	public HashMap<String, VMInfo> getFileToVMMapping()
	{
		return fileToVMMapping;
	}

	public HashMap<String, List<VMWareZebiDatastore>> getZebiDatastoresOnVMWareMap()
	{
		return zebiDatastoresOnVMWareMap;
	}

	public synchronized void updateZebiDatastoresOnVMWareMap(String vcenterName, List<VMWareZebiDatastore> datastoreList)
	{
		HashMap<String, List<VMWareZebiDatastore>> updatedMap = new HashMap<String, List<VMWareZebiDatastore>>(zebiDatastoresOnVMWareMap);
		updatedMap.put(vcenterName, datastoreList);
		zebiDatastoresOnVMWareMap = updatedMap;
	}

	public VMInfo lookupVMName(String fileName)
	{
		// Get cache safe local variable so we are not affected by cache updating and doing a rebuild
		List<VMInfo> tempVMInfoCache = getVMInfoCache();
                if ( tempVMInfoCache != null )
                {
                        for (VMInfo vminfo : tempVMInfoCache)
                        {
				for(String mountpoint : vminfo.getMountpointList())
				{
					// Example: mountpoint /export/ds1 and VM web01 give /export/ds1/web01/, which
					// matches /export/ds1/web01/web01.vmdk; the trailing slash keeps web01 from
					// matching web011.
					String folderName = mountpoint + "/" + vminfo.getVmName() + "/";
					if (fileName.startsWith(folderName))
					{
						return vminfo;
					}
				}
			}
                }

		// Next lookup using our file mapping
		HashMap<String, VMInfo> tempFileToVMMapping = getFileToVMMapping();
		if ( tempFileToVMMapping != null )
		{
			VMInfo vmInfo = tempFileToVMMapping.get(fileName);
			if ( vmInfo != null )
			{
				return vmInfo;
			}
		}

		return null;
	}

	@Override
	public boolean isOwnerOfShare(String mountpoint, String zfsDatasetPath)
        {
		boolean owner = false;
		for(String key : zebiDatastoresOnVMWareMap.keySet())
		{
			for(VMWareZebiDatastore vzd : zebiDatastoresOnVMWareMap.get(key))
			{
				if (VMWARE_NAS_DATASTORE.equals(vzd.getType()) && (vzd.getMountpoint() != null) && vzd.getMountpoint().equals(mountpoint) && isQuiesceEnabledForVMWareServer(vzd))
				{
					 owner = true;
					 break;
				}
			}
		}
		return owner;
        }

	@Override
        public boolean isOwnerOfVolume(String lunId)
        {
		boolean owner = false;
		for(String key : zebiDatastoresOnVMWareMap.keySet())
		{
			for(VMWareZebiDatastore vzd : zebiDatastoresOnVMWareMap.get(key))
			{
				if (VMWARE_SAN_DATASTORE.equals(vzd.getType()) && (vzd.getLuId() != null) && vzd.getLuId().equalsIgnoreCase(lunId) && isQuiesceEnabledForVMWareServer(vzd))
				{
					 owner = true;
                                         break;
				}
			}
		}
		return owner;
        }

	// Looks up the parent vCenter of the datastore's host and checks its quiesce setting
	private boolean isQuiesceEnabledForVMWareServer(VMWareZebiDatastore vzd)
	{
		// Costs one DAO lookup and password decryption per matching datastore.
		long parentId = vzd.getVmwareHost().getParentId();
		VMWareServer vmwareServer = getById(parentId);
		return vmwareServer.isQuiesceEnabled();
	}

	private SnapshotResult quiesceAndTakeSnapshotOfSubproject(String snapshotName,String mountpoint, String storageKey, String lunId, HashSet<String> vmUUIDSet)
	{
		logger.debug("Trying to take vmware quiesced snapshot for " + storageKey + " {} {} ", mountpoint, lunId);
		VMWareZebiDatastore ownerDS = findOwnerDatastore(mountpoint, storageKey, lunId);
		if (ownerDS != null)
		{
			logger.debug("Found the owner datastore as {}", ownerDS.getName());
			return quiesceAndTakeSnapOfAllVM(ownerDS, snapshotName, vmUUIDSet);
		}
		return new SnapshotResult();
	}

	private void deleteSnapsBelongingToDatastore(String snapshotName,String mountpoint, String storageKey, String lunId, HashSet<String> vmUUIDSet)
	{
		VMWareZebiDatastore ownerDS = findOwnerDatastore(mountpoint, storageKey, lunId);
		if (ownerDS != null)
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			SnapshotResult result = new SnapshotResult();
			if (isVMWareAccessEnabled())
			{
				List<VMWareServer> vmwareServerList = getVMServerDefinitions();
				for(VMWareServer vmwareServer: vmwareServerList)
				{
					VMWareConnection con = null;
					try
					{
						con = this.connect(vmwareServer, ipInterfaceList);
						result = con.deleteTempSnapshotOfAllVMInDatastore(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper);
						if (result.getErrorCode() == ZebiErrorCode.EZEBI_QUIESCE_NONE)
						{
							continue;
						}
						else
						{
							return;
						}
					}
					catch (Exception e)
					{
						logger.error("Error accessing vmware server", e);
					}
					finally
					{
						try
						{
							if ( con != null )
							{
								con.disconnect();
							}
						}
						catch ( Exception ex )
						{
							logger.debug("Error disconnecting from vmware server", ex);
						}
					}
				}
			}
		}
	}

	private VMWareZebiDatastore findOwnerDatastore(String mountpoint, String storageKey, String lunId)
	{
		VMWareZebiDatastore ownerDS = null;
		for(String key : zebiDatastoresOnVMWareMap.keySet())
		{
			for(VMWareZebiDatastore vzd : zebiDatastoresOnVMWareMap.get(key))
			{
				if (VMWARE_NAS_DATASTORE.equals(storageKey) && (VMWARE_NAS_DATASTORE.equals(vzd.getType())) )
				{
					if ((vzd.getMountpoint() != null) && vzd.getMountpoint().equals(mountpoint))
					{
						ownerDS = vzd;
						break;
					}
				}
				else if (VMWARE_SAN_DATASTORE.equals(storageKey) && (VMWARE_SAN_DATASTORE.equals(vzd.getType())) && (vzd.getLuId() != null) && vzd.getLuId().equalsIgnoreCase(lunId))
				{
					ownerDS = vzd;
					break;
				}
			}
		}
		return ownerDS;
	}

	private SnapshotResult quiesceAndTakeSnapOfAllVM(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet)
	{
		List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
		SnapshotResult result = new SnapshotResult();
		if (isVMWareAccessEnabled())
		{
			List<VMWareServer> vmwareServerList = getVMServerDefinitions();
			for(VMWareServer vmwareServer: vmwareServerList)
			{
				VMWareConnection con = null;
				try
				{
					logger.debug("Connecting to {} to find if datastore can be located", vmwareServer.getHostname());
					con = this.connect(vmwareServer, ipInterfaceList);
					// The same vmUUIDSet object is passed through for every server and, from the
					// caller, for every subproject of one quiesce call.
					result = con.takeSnapshotOfAllVMInDatastore(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper);
					if (result.getErrorCode() == ZebiErrorCode.EZEBI_QUIESCE_NONE)
					{
						continue;
					}
					else
					{
						logger.debug("Candidate datastore was found on {}", vmwareServer.getHostname());
						return result;
					}
				}
				catch (Exception e)
				{
					logger.error("Error accessing vmware server", e);
				}
				finally
				{
					try
					{
						if ( con != null )
						{
							con.disconnect();
						}
					}
					catch ( Exception ex )
					{
						logger.debug("Error disconnecting from vmware server", ex);
					}
				}
			}
		}
		return result;
	}

	public VMWareServer getById(long id)
	{
		VMWareServer vs = vmwareServerDao.findById(id);
		if(vs != null) vs.setPassword(encryptor.decrypt(vs.getPassword()));
		return vs;
	}

	@Override
	public HashMap<String, List<ZebiException>> quiesceAndTakeSnapshotOfSubprojects(String snapshotName, List<String> subprojectZFSList, LibZFS libzfs)
	{
		HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();
		HashSet<String> vmUUIDSet = new HashSet<String>();
		for(String zfsPath: subprojectZFSList)
		{
			DatasetPath dp = new DatasetPath(zfsPath);
			String poolName = dp.getPoolName();
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			if ((poolResource != null) && poolResource.isCoolingOffPeriod())
			{
				continue;
			}
			ZFSObject z = libzfs.open(zfsPath);
			SnapshotResult result = new SnapshotResult();
		        if (z instanceof ZFSFileSystem)
		        {
				ZFSFileSystem zfsFS = (ZFSFileSystem)z;
				String mountpoint = zfsFS.getMountPoint().getAbsolutePath();
				result = quiesceAndTakeSnapshotOfSubproject(snapshotName, mountpoint, VMWARE_NAS_DATASTORE, null, vmUUIDSet);
			}
			else if ( z instanceof ZFSVolume )
			{
				String luId = z.getUserProperty("com.selsario.zebi:iscsi:volume");
				result = quiesceAndTakeSnapshotOfSubproject(snapshotName, null, VMWARE_SAN_DATASTORE, luId, vmUUIDSet);
			}
		        if (result.getErrorCode() == ZebiErrorCode.EZEBI_QUIESCE_SUCCEED)
                        {
                                ZebiException exception = new ZebiException("Succeed", ZebiErrorCode.EZEBI_QUIESCE_SUCCEED);
				QuiesceHelper.addQuiesceResult(quiesceResults, zfsPath, exception);
                        } else if (result.getErrorCode() == ZebiErrorCode.EZEBI_QUIESCE_PARTIAL){
				// A partial result carries the failed VM list so the caller can report which VMs
				// were not snapshotted.
				ZebiException exception = new ZebiException("Unable to snapshot some of VMware VMs", ZebiErrorCode.EZEBI_QUIESCE_PARTIAL, result.getFailedVMListString());
				QuiesceHelper.addQuiesceResult(quiesceResults, zfsPath, exception);
			}else if (result.getErrorCode() == ZebiErrorCode.EZEBI_QUIESCE_FAILED){
				ZebiException exception = new ZebiException("Unable to snapshot VMware VM", ZebiErrorCode.EZEBI_QUIESCE_FAILED);
				QuiesceHelper.addQuiesceResult(quiesceResults, zfsPath, exception);
			}
			// Each opened ZFS object is released once its result has been recorded.
			z.dispose();
		}
		return quiesceResults;
	}

	@Override
    	public void postZFSSnapshotCleanup(String snapshotName, List<String> subprojectZFSList, LibZFS libzfs)
	{
		logger.trace("Entering postZFSSnapshotCleanup() {}", snapshotName);
		HashSet<String> vmUUIDSet = new HashSet<String>();
		for(String zfsPath: subprojectZFSList)
        	{
			DatasetPath dp = new DatasetPath(zfsPath);
			String poolName = dp.getPoolName();
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			if ((poolResource != null) && poolResource.isCoolingOffPeriod())
			{
				continue;
			}
			ZFSObject z = libzfs.open(zfsPath);
			if ( z instanceof ZFSFileSystem )
			{
				ZFSFileSystem zfsFS = (ZFSFileSystem)z;
				String mountpoint = zfsFS.getMountPoint().getAbsolutePath();
				z.dispose();
				deleteSnapsBelongingToDatastore(snapshotName, mountpoint, VMWARE_NAS_DATASTORE, null, vmUUIDSet);
			}
			else if ( z instanceof ZFSVolume )
			{
				String luId = z.getUserProperty("com.selsario.zebi:iscsi:volume");
				z.dispose();
				deleteSnapsBelongingToDatastore(snapshotName, null, VMWARE_SAN_DATASTORE, luId, vmUUIDSet);
			}
		}
		logger.trace("Exiting postZFSSnapshotCleanup()");
    	}

	// Setters for the connection timeouts
	public void setVmwareConnectTimeoutSeconds(int vmwareConnectTimeoutSeconds)
	{
		this.vmwareConnectTimeoutSeconds = vmwareConnectTimeoutSeconds;
	}

	public void setVmwareReadTimeoutSeconds(int vmwareReadTimeoutSeconds)
	{
		this.vmwareReadTimeoutSeconds = vmwareReadTimeoutSeconds;
	}

	// Getting the DNS name (which is actually the hostname) of the server.
	// Needed for check for duplicate vcenters if user uses host name in one and IP address in another.
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public String getServerDNSname(String serverName)
	{
		logger.trace("Entering getServerDNSname() {}", serverName);
		String hostNameString = serverName;
		try
		{
			InetAddress ipAddress = inetAddressService.getByName(serverName);
			if (ipAddress != null)
			{
				hostNameString = ipAddress.getHostName();
			}
		}
		catch (UnknownHostException e)
		{
			logger.error("Unknown host exception, when trying to resolve dns address for host {}", serverName);
		}

		if (hostNameString == null)
		{
			logger.error("Failed to resolve dns address for host {}", serverName);
		}

		logger.trace("Exiting getServerDNSname() {}", serverName);

		return hostNameString;
	}

	// Getting the IP address of the server.
	// Needed for check for duplicate vcenters if user uses host name in one and IP address in another.
	public String getServerIPAddress(String serverName)
	{
		logger.trace("Entering getServerIPAddress() {}", serverName);
		String ipAddressString = serverName;
		try
		{
			InetAddress ipAddress = inetAddressService.getByName(serverName);
			if (ipAddress != null)
			{
				// getHostAddress() returns the textual representation of the address
				ipAddressString = ipAddress.getHostAddress();
			}
		}
		catch (UnknownHostException e)
		{
			logger.error("Unknown host exception, when trying to resolve ip address for host {}", serverName);
		}

		if (ipAddressString == null)
		{
			logger.error("Failed to resolve ip address for host {}", serverName);
		}

		logger.trace("Exiting getServerIPAddress() {}", serverName);

		return ipAddressString;
	}

	/**
	 * Install VAAI-NFS Plugin on ESXi host.
	 *
	 * @param 	vmwareServer	VMWare Server which contains this ESXi host
	 * @param 	esxHost		ESXi host to which plugin is to be installed.
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public void installVAAIPlugin(VMWareServer vmwareServer, VMWareHost esxHost)
	{
		VMWareConnection con = null;

		checkFalsePassword(vmwareServer);

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			String vib_url = getVibUrl();
			String acceptanceLevel = FileUtil.ReadXmlEntryFromZip(ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN, VIB_CONFIG_XML_FILE_PREFIX, VIB_METADATA_ENTRY_TYPE_ACCEPTANCE_LEVEL);

			con = this.connect(vmwareServer, ipInterfaceList);
			con.installVAAIPlugin(esxHost, vib_url, acceptanceLevel);
		}
		catch(Exception e)
		{
			logger.error("Error installing VAAI NFS Plugin on ESX host {}. ", esxHost.getEsxServerName(), e);
			throw new com.selsario.skywalk.common.exception.ZebiException("Error installing VAAI NFS Plugin on ESXi host " + esxHost.getEsxServerName() + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public String installVAAIPluginMultipleHosts(VMWareServer vmwareServer, VMWareHost[] esxHosts) {
		VMWareConnection con = null;
		String errorMsg = null;

		checkFalsePassword(vmwareServer);

		try {
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			String vib_url = getVibUrl();
			String acceptanceLevel = FileUtil.ReadXmlEntryFromZip(ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN,
					VIB_CONFIG_XML_FILE_PREFIX, VIB_METADATA_ENTRY_TYPE_ACCEPTANCE_LEVEL);

			con = this.connect(vmwareServer, ipInterfaceList);
			errorMsg = con.installVAAIPluginMultipleHosts(esxHosts, vib_url, acceptanceLevel);
		} catch (Exception e) {
			logger.error("Error installing VAAI NFS Plugin on ESX hosts: ", e);
			throw new com.selsario.skywalk
					.common.exception.ZebiException("Error installing VAAI NFS Plugin on ESXi hosts: "
							+ e.getMessage());
		} finally {
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception ex) {
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}

		return errorMsg;
	}

	private String getVibUrl()
	{
		String mgmtAddress = clusterService.getManagementAddress();
		if (StringUtil.isEmpty(mgmtAddress))
		{
			throw new com.selsario.skywalk.common.exception.ZebiException("NO_MGMT_ADDRESS", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		return "http://" + mgmtAddress + ZEBI_VAAI_PLUGIN_VIB_URL_PATTERN;
	}

	/**
	 * Uninstall VAAI-NFS Plugin on ESXi host.
	 *
	 * @param 	vmwareServer	VMWare Server which contains this ESXi host
	 * @param 	esxHost		ESXi host from which plugin is to be uninstalled.
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public void uninstallVAAIPlugin(VMWareServer vmwareServer, VMWareHost esxHost)
	{
		VMWareConnection con = null;

		checkFalsePassword(vmwareServer);

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

			con = this.connect(vmwareServer, ipInterfaceList);
			con.uninstallVAAIPlugin(esxHost, ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID);
		}
		catch(Exception e)
		{
			logger.error("Error uninstalling VAAI NFS Plugin on ESX host {}. ", esxHost.getEsxServerName(), e);
			throw new com.selsario.skywalk.common.exception.ZebiException("Error uninstalling VAAI NFS Plugin on ESXi host " + esxHost.getEsxServerName() + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}
	}

	/**
	 * Uninstall VAAI-NFS Plugin on ESXi hosts.
	 *
	 * @param   vmwareServer	VMWare Server which contains these ESXi hosts
	 * @param   esxHosts	 	ESXi hosts from which plugin is to be uninstalled.
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public String uninstallVAAIPluginMultipleHosts(VMWareServer vmwareServer, VMWareHost[] esxHosts)
	{
		VMWareConnection con = null;
		String errorMsg = null;

		checkFalsePassword(vmwareServer);

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

			con = this.connect(vmwareServer, ipInterfaceList);
			errorMsg = con.uninstallVAAIPluginMultipleHosts(esxHosts, ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID);
		}
		catch(Exception e)
		{
			logger.error("Error uninstalling VAAI NFS Plugin on ESX hosts: ", e);
			throw new com.selsario.skywalk.common.exception.ZebiException("Error uninstalling VAAI NFS Plugin on ESXi hosts: ", e);
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}

		return errorMsg;
	}

	/**
	 * reboot ESXi host.
	 *
	 * @param 	vmwareServer	VMWare Server which contains this ESXi host
	 * @param 	esxHost		  ESXi host to reboot
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public void rebootESXServer(VMWareServer vmwareServer, VMWareHost esxHost)
	{
		VMWareConnection con = null;

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

			con = this.connect(vmwareServer, ipInterfaceList);
			con.rebootESXServer(esxHost);
		}
		catch(Exception e)
		{
			logger.error("Failed to reboot ESX host {}. ", esxHost.getEsxServerName(), e);
			throw new com.selsario.skywalk.common.exception.ZebiException("Failed to reboot ESXi host " + esxHost.getEsxServerName() + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}
	}


	/**
	 * reboot ESXi hosts.
	 *
	 * @param 	vmwareServer	VMWare Server which contains these ESXi hosts
	 * @param 	esxHosts		  ESXi hosts to reboot
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#update" } )
	public void rebootESXServers(VMWareServer vmwareServer, VMWareHost[] esxHosts)
	{
		VMWareConnection con = null;

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

			con = this.connect(vmwareServer, ipInterfaceList);
			con.rebootESXServers(esxHosts);
		}
		catch(Exception e)
		{
			// Failures are not reported to the caller
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}
	}

	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public String getZebiVaaiVibVersionAndAcceptance()
	{
		String version = getZebiVaaiVibVersion();
		String acceptanceLevel = FileUtil.ReadXmlEntryFromZip(ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN, VIB_CONFIG_XML_FILE_PREFIX, VIB_METADATA_ENTRY_TYPE_ACCEPTANCE_LEVEL);

		if (version == null || acceptanceLevel == null || version.length() <= 0 || acceptanceLevel.length() <= 0)
		{
			throw new com.selsario.skywalk.common.exception.ZebiException("Failed to read VAAI plugin installer metadata from IntelliFlash.");
		}

		return version + "," + acceptanceLevel;
	}

	public String getZebiVaaiVibVersion()
	{
		return FileUtil.ReadXmlEntryFromZip(ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN, VIB_CONFIG_XML_FILE_PREFIX, VIB_METADATA_ENTRY_TYPE_VERSION);
	}

	/**
	 * Returns the VMWare server matching the given vcenter name by hostname, DNS name or IP address.
	 *
	 * @param 	vcenterName	vCenter server name to use in search
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public VMWareServer getCurrentVcenter(String vcenterName)
	{
		logger.trace("Entering getCurrentVcenter() {}", vcenterName);
		VMWareServer currentServer = null;

		List<VMWareServer> vmwareServers = getVMServerDefinitions();

		for (VMWareServer vmwareServer : vmwareServers)
		{
			if (vmwareServer.getHostname().equalsIgnoreCase(vcenterName))
			{
				currentServer = vmwareServer;
				logger.trace("Exiting getCurrentVcenter() {}", vcenterName);
				return currentServer;
			}
		}

		String dnsVcenterName = getServerDNSname(vcenterName);
		for (VMWareServer vmwareServer : vmwareServers)
		{
			if (vmwareServer.getHostname().equalsIgnoreCase(dnsVcenterName))
			{
				currentServer = vmwareServer;
				logger.trace("Exiting getCurrentVcenter() {}", vcenterName);
				return currentServer;
			}
		}

		// This pass and the last one resolve every stored hostname, one lookup per server.
		for (VMWareServer vmwareServer : vmwareServers)
		{
			if (getServerIPAddress(vmwareServer.getHostname()).equalsIgnoreCase(vcenterName))
			{
				currentServer = vmwareServer;
				logger.trace("Exiting getCurrentVcenter() {}", vcenterName);
				return currentServer;
			}
		}

		String ipVcenterName = getServerIPAddress(vcenterName);
		for (VMWareServer vmwareServer : vmwareServers)
		{
			if (vmwareServer.getHostname().equalsIgnoreCase(ipVcenterName))
			{
				currentServer = vmwareServer;
				logger.trace("Exiting getCurrentVcenter() {}", vcenterName);
				return currentServer;
			}
		}

		for (VMWareServer vmwareServer : vmwareServers)
		{
			if (getServerDNSname(vmwareServer.getHostname()).equalsIgnoreCase(vcenterName))
			{
				currentServer = vmwareServer;
				logger.trace("Exiting getCurrentVcenter() {}", vcenterName);
				return currentServer;
			}
		}

		logger.error("VCenter IP-DNS name resolution failed both ways. No VCenter is found by Zebi. ");
		throw new com.selsario.skywalk.common.exception.ZebiException("VCenter IP-DNS name resolution failed both ways. No VCenter is found by IntelliFlash. ");
	}

	/**
	 * Check the admin privilege of current logged-in user to FlashCloud App.
	 *
	 * @param vmwareServer  VMWare Server to be checked
	 * @return true if current user has admin privilege to the VMWare server
	 */
	@RemotingInclude
	@Secured( { "method#app_aware/vmware#read" } )
	public boolean checkUserAdminPrivilege(VMWareServer vmwareServer)
	{
		VMWareConnection con = null;
		boolean hasPrivilege = false;

		checkFalsePassword(vmwareServer);

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			con = this.connect(vmwareServer, ipInterfaceList);
			hasPrivilege = con.checkUserAdminPrivilege();
		}
		catch(Exception e)
		{
			logger.error("Check current user privilege of " + vmwareServer.getUsername() + " on VMWare server " + vmwareServer.getHostname() + " failed. ", e);
		}
		finally
		{
			try
			{
				if ( con != null )
				{
					con.disconnect();
				}
			}
			catch ( Exception ex )
			{
				logger.debug("Error disconnecting from vmware server", ex);
			}
		}

		return hasPrivilege;
	}

	/**
	 * Check the admin privilege of current logged-in user to FlashCloud App.
	 *
	 * @return true if current user has admin privilege to the VMWare server
	 */
	@RemotingInclude
	public boolean checkSessionUserAdminPrivilege(String sessionId, String serviceUrl)
	{
		VMWareServer vmwareServer = new VMWareServer();
		vmwareServer.setSessionId(sessionId);
		vmwareServer.setServiceUrl(serviceUrl);

		VMWareConnection con = null;
		boolean isAdmin = false;

		try
		{
			Integer vmwareConTimeoutMillis = vmwareConnectTimeoutSeconds * 1000;
			Integer vmwareReadTimeoutMillis = vmwareReadTimeoutSeconds * 1000;

			// The connection is built with no interface list, logger, address service or helper,
			// and with zero SAN and ESXi read timeouts.
			con = new VMWareConnection(vmwareServer, null, null, null, vmwareConTimeoutMillis,
					vmwareReadTimeoutMillis, 0, 0, null, eventCreatorIF);

			isAdmin = con.connectSessionAndCheckUserAdminPrivilege();
		}
		catch(Exception e)
		{
			logger.error("Check current user privilege of vCenter session on service URL " + vmwareServer.getServiceUrl() + " failed. ", e);
		}

		return isAdmin;
	}

	public Map<VMWareServer, List<Task>> startSyncRepFailOverLunPathTask(String guid) {
		// getDetailedVMServerDefinitions contacts every server and masks the passwords, so
		// checkFalsePassword must restore each one from the stored row before reconnecting;
		// servers that fail are logged and left out of the map.
		Map<VMWareServer, List<Task>> taskMap = new HashMap<>();
		List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
		for (VMWareServer vmwareServer : getDetailedVMServerDefinitions()) {
			try {
				checkFalsePassword(vmwareServer);
				VMWareConnection conn = connect(vmwareServer, ipInterfaceList);
				taskMap.put(vmwareServer, conn.startSyncRepFailOverLunPathTask(guid));
			} catch (Exception e) {
				logger.error("Error startChangeOverLunPathTask vmware server: {}, guid: {}.", vmwareServer.getHostname(), guid, e);
			}
		}

		return taskMap;
	}

	public void completeCustomTaskList(Map<VMWareServer, List<Task>> taskMap, boolean isSuccess) {
		// Reconnects with the server objects used as map keys, which already hold the passwords
		// restored when the tasks were started; a failure on one server is logged and the rest
		// continue.
		List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
		taskMap.forEach((vmwareServer, taskList) -> {
			try {
				VMWareConnection conn = connect(vmwareServer, ipInterfaceList);
				conn.completeCustomTaskList(taskList, isSuccess);
			} catch (Exception e) {
				logger.error("Error during completeChangeOverLunPathTask vmware server {}.", vmwareServer.getHostname(), e);
			}
		});
	}

	public void setDSArrayAffinity(String guid, String arrayName) {
		// A per-server failure is logged and the loop continues; only an exception outside the
		// loop, such as from building the server list, is rethrown.
		try {
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			for (VMWareServer vmwareServer : getDetailedVMServerDefinitions()) {
				VMWareConnection conn = null;
				try {
					checkFalsePassword(vmwareServer);
					conn = connect(vmwareServer, ipInterfaceList);
					if (!conn.setDSArrayAffinity(guid, arrayName)) {
						// Custom Field 'ArrayAffinity' is not present, add custom field 'ArrayAffinity'
						logger.trace("Custom Field definitiion not present, adding it.");
						conn.AddDSCustomField("ArrayAffinity");
						// The second attempt's result is not checked.
						conn.setDSArrayAffinity(guid, arrayName);
					}
				} catch (Exception e) {
					logger.error("Error setDSArrayAffinity for vmware server {}, guid: {}.", vmwareServer.getHostname(), guid, e);
				} finally {
					try {
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception ex) {
						logger.debug("Error disconnecting from vmware server", ex);
					}
				}
			}
		} catch (Exception e) {
			throw new com.selsario.skywalk.common.exception.ZebiException("Unable to setDSArrayAffinity", e);
		}
	}

	public void checkFalsePassword(VMWareServer vmwareServer)
	{
		if ( vmwareServer.getPassword().equalsIgnoreCase("****************") )
		{
		   	List<VMWareServer> vmWareServers = vmwareServerDao.findByInstanceUuid(vmwareServer.getInstanceUuid());
			VMWareServer storedServer = findStoredServerForHost(vmWareServers, vmwareServer.getHostname());
			if (storedServer == null)
			{
				String errorMsg = String.format("Error accessing vmware server. Please make sure the credentials are correct");
				logger.error(errorMsg);
				throw new com.selsario.skywalk.common.exception.ZebiException(errorMsg, ZebiErrorCode.EZEBI_PERMISSION_DENIED);
			}
			vmwareServer.setPassword(encryptor.decrypt(storedServer.getPassword()));
		}
	}

	// Returns the stored server entry whose hostname matches the given hostname
	private VMWareServer findStoredServerForHost(List<VMWareServer> storedServers, String hostname)
	{
		if (storedServers == null || hostname == null)
		{
			return null;
		}
		for (VMWareServer stored : storedServers)
		{
			if (stored.getHostname() != null && stored.getHostname().trim().equalsIgnoreCase(hostname.trim()))
			{
				return stored;
			}
		}
		return null;
	}

	public List<String> rescanHba(Volume volume) {
		// The protocol must be exactly iSCSI or FC; any other value returns an empty list without
		// contacting any server.
		List<String> failedInitiatorList = new ArrayList<>();
		if (volume.getProtocol().equals("iSCSI"))
		{
			failedInitiatorList = rescanHba(volume.getViewList(), new ArrayList<>());
		}
		else if (volume.getProtocol().equals("FC"))
		{
			failedInitiatorList = rescanHba(new ArrayList<>(), volume.getViewList());
		}

		return failedInitiatorList;
	}

	private List<String> rescanHba(List<ITView> iscsiViews, List<ITView> fcViews) {
		// Rescans on every stored server and returns the union of initiators the connections
		// report as failed; a per-server failure is logged and skipped.
		List<IscsiInitiator> iscsiInitiatorList = new ArrayList<>();
		List<FcRemoteHbaPort> fcInitiatorList = new ArrayList<>();
		List<String> failedInitiatorList = new ArrayList<>();
		if (!iscsiViews.isEmpty())
		{
			boolean isIscsiMappedToAll = false;
			for (ITView iscsiView : iscsiViews)
			{
				if (iscsiView.getHostGroup().getHostGroupName().equals("All"))
				{
					isIscsiMappedToAll = true;
					break;
				}
			}

			if(isIscsiMappedToAll)
			{
				// When any iSCSI view uses the All host group, a null list replaces the specific
				// initiators; an empty view list leaves an empty list instead, so the two cases
				// reach the connection differently.
				iscsiInitiatorList = null;
			}
			else
			{
				iscsiInitiatorList = vmwareConnectionHelper.getIscsiInitiatorList(iscsiViews);
			}
		}

		if (!fcViews.isEmpty())
		{
			fcInitiatorList = vmwareConnectionHelper.getFCRemoteHbaPortList(fcViews);
		}

		try
		{
			List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
			for (VMWareServer vmwareServer : getDetailedVMServerDefinitions())
			{
				try
				{
					checkFalsePassword(vmwareServer);
					logger.info("Start rescan for vmware server {}.", vmwareServer.getHostname());
					VMWareConnection conn = connect(vmwareServer, ipInterfaceList);
					List<String> resultList = conn.rescanHba(iscsiInitiatorList, fcInitiatorList);
					failedInitiatorList.addAll(resultList);
				}
				catch (Exception e)
				{
					logger.error("Error during rescan hba for vmware server {}.", vmwareServer.getHostname(), e);
				}
			}
		}
		catch (Exception e) {
			throw new com.selsario.skywalk.common.exception.ZebiException("Unable to rescan hba.", e);
		}

		return failedInitiatorList;
	}

        public List<String> rescanHba(List<Volume> volumeList) {
		// Views from all volumes are merged into sets, so duplicates are removed by ITView
		// equality and every server is rescanned once for the whole batch rather than once per
		// volume.
		List<String> failedInitiatorList = new ArrayList<>();
		Set<ITView> iscsiViewSet = new HashSet<>();
		Set<ITView> fcViewSet = new HashSet<>();

		for (Volume vol : volumeList)
		{
			if (vol.getProtocol().equals("iSCSI"))
			{
				iscsiViewSet.addAll(vol.getViewList());
			}
			else if (vol.getProtocol().equals("FC"))
			{
				fcViewSet.addAll(vol.getViewList());
			}
		}

		logger.info("iscsiViewSet : " + iscsiViewSet.toString());
		logger.info("fcViewSet : " + fcViewSet.toString());

		failedInitiatorList = rescanHba(new ArrayList<>(iscsiViewSet), new ArrayList<>(fcViewSet));
		return failedInitiatorList;
        }
}
