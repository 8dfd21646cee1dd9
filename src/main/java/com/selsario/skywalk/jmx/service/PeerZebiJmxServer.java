/*
 * Gives typed access to services exported as MBeans on a peer server over one
 * MBeanServerConnection. Three static maps link each service interface to its JMX object name,
 * split into user, machine and open groups, and the matching getter looks the interface up in its
 * own group's map. getProxy then builds a Spring MBean proxy that forwards calls on the interface
 * to that object name. In cached mode each interface's proxy is built once and kept in
 * serviceCache; otherwise every getter call builds a new proxy.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.analytic.service.IZebiAnalyticService;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_5;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.common.service.IPeerServiceHelper;
import com.selsario.skywalk.common.spring.ISkywalkSessionReplicator;
import com.selsario.skywalk.delete.service.IDeleteService;
import com.selsario.skywalk.extServers.vmware.IVMWarePluginService;
import com.selsario.skywalk.extServers.windows.service.IWindowsAccessService;
import com.selsario.skywalk.fc.service.IFcService;
import com.selsario.skywalk.ha.service.IHAService;
import com.selsario.skywalk.healthcheck.service.IHealthCheckService;
import com.selsario.skywalk.intellishell.service.IIntellishellService;
import com.selsario.skywalk.ipmi.service.IIpmiService;
import com.selsario.skywalk.iscsi.service.IIscsiService;
import com.selsario.skywalk.jmx.SpringMBeanProxyFactoryBean;
import com.selsario.skywalk.maintenance.service.IDiskService;
import com.selsario.skywalk.maintenance.service.IDiskValidationService;
import com.selsario.skywalk.nas.audit.service.IAuditConfigHelper;
import com.selsario.skywalk.nas.audit.service.IAuditConfigService;
import com.selsario.skywalk.ndmp.service.INDMPService;
import com.selsario.skywalk.network.service.INetworkService;
import com.selsario.skywalk.network.service.ISystemConfigService;
import com.selsario.skywalk.notification.service.INotificationService;
import com.selsario.skywalk.notificationSystem.events.common.config.INotificationExceptionsConfiguration;
import com.selsario.skywalk.notificationSystem.events.common.config.INotificationGlobalConfiguration;
import com.selsario.skywalk.notificationSystem.events.common.config.INotificationThresholdConfigurationServiceHelper;
import com.selsario.skywalk.notificationSystem.guiEventCache.IGUIEventCacheService;
import com.selsario.skywalk.project.service.IFolderService;
import com.selsario.skywalk.project.service.INVLService;
import com.selsario.skywalk.project.service.IPoolService;
import com.selsario.skywalk.project.service.IProjectService;
import com.selsario.skywalk.project.service.ISubProjectService;
import com.selsario.skywalk.project.service.IVolumeService;
import com.selsario.skywalk.replication.service.ICopyService;
import com.selsario.skywalk.replication.service.ICopyUIService;
import com.selsario.skywalk.replication.service.IMigrationHelperService;
import com.selsario.skywalk.replication.service.IMigrationPartnerService;
import com.selsario.skywalk.replication.service.IMigrationService;
import com.selsario.skywalk.replication.service.IReplicationConfigService;
import com.selsario.skywalk.replication.service.IReplicationService;
import com.selsario.skywalk.replication.service.IReplicationTargetService;
import com.selsario.skywalk.replication.service.ITargetHostHelper;
import com.selsario.skywalk.s3.service.IS3BackupService;
import com.selsario.skywalk.s3.service.IS3ConsistencyService;
import com.selsario.skywalk.security.service.IAuthenticationService;
import com.selsario.skywalk.service.localUserAccounts.service.ILocalUserService;
import com.selsario.skywalk.service.openldap.service.IOpenLdapConfigService;
import com.selsario.skywalk.service.smb.service.ISMBService;
import com.selsario.skywalk.service.snapshots.service.ISnapshotService;
import com.selsario.skywalk.snmp.service.ISNMPService;
import com.selsario.skywalk.snmp.service.ISnmpPoolDbService;
import com.selsario.skywalk.sra.service.ISRAHelperService;
import com.selsario.skywalk.ssl.service.ISslService;
import com.selsario.skywalk.syncreplication.service.ISyncReplicationHelperService;
import com.selsario.skywalk.syncreplication.service.ISyncReplicationPartnerService;
import com.selsario.skywalk.syncreplication.service.ISyncReplicationService;
import com.selsario.skywalk.syslogs.ISystemLogDisplayService;
import com.selsario.skywalk.system.service.IDBService;
import com.selsario.skywalk.usageReports.IUsageReportHelperService;
import com.selsario.skywalk.usageReports.IUsageReportService;
import com.selsario.skywalk.veeam.service.IVeeamService_V1;
import com.selsario.skywalk.zebiupgrade.service.IUpgradeService;
import com.selsario.smi.service.ISMISZebiService;
import com.selsario.smi.servlet.ISMIService;

import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;

import org.springframework.jmx.access.MBeanProxyFactoryBean;

/**
 * A representation of a Zebi Application server on the Jmx remote server (which could be in another machine)
 * This class provides accesses to Zebi services deployed on the remote machine.
 *
 */
public class PeerZebiJmxServer {
	/**
	 * Connection to the peer's MBean server; every proxy this instance builds sends its calls
	 * through it.
	 */
	private final MBeanServerConnection peerMSConnection;
	/**
	 * Passed unchanged to SpringMBeanProxyFactoryBean each time a proxy is built.
	 */
	private final String peer;
	/**
	 * Fixed at construction; decides whether the getters reuse proxies from serviceCache or build
	 * a new one per call.
	 */
	private final boolean cached;
	/**
	 * Keyed only by interface and shared by all three getters, so a proxy cached through one
	 * getter is returned by any other getter asked for the same interface. Every read and write
	 * happens inside a synchronized getter.
	 */
	private final HashMap<Class, Object> serviceCache = new HashMap<Class, Object>();
	
	//------------------------------Export maps------------------------------------//
	private static HashMap<Class, String> openSvcMap = new HashMap<Class, String>();
	/**
	 * Services meant for machine-to-machine calls; only getMachineService reads this map.
	 */
	private static HashMap<Class, String> machineSvcMap = new HashMap<Class, String>();
	/**
	 * Services reached through getUserService. The static initializer below fills all three maps
	 * once at class load, before any instance can read them.
	 */
	private static HashMap<Class, String> userSvcMap  = new HashMap<Class, String>();
	
	static {
		//------------------------------user Service exports--------------------------//
		userSvcMap.put(IVMWarePluginService.class, "com.selsario.zebi:svc=VMWarePluginService");
		// Each value is a JMX ObjectName string of the form domain:key=value, here the
		// "com.selsario.zebi" domain with an svc key; getProxy parses it and wraps a parse failure
		// in a RuntimeException.
		userSvcMap.put(IPoolService.class, "com.selsario.zebi:svc=PoolService");
		userSvcMap.put(IProjectService.class, "com.selsario.zebi:svc=ProjectService");
		userSvcMap.put(ISubProjectService.class, "com.selsario.zebi:svc=SubProjectService");
		userSvcMap.put(ISnapshotService.class, "com.selsario.zebi:svc=SnapshotService");
		userSvcMap.put(IDeleteService.class, "com.selsario.zebi:svc=DeleteService");
		userSvcMap.put(IAuthenticationService.class, "com.selsario.zebi:svc=AuthenticationService");
		userSvcMap.put(IVolumeService.class, "com.selsario.zebi:svc=VolumeService");
		userSvcMap.put(IFolderService.class, "com.selsario.zebi:svc=FolderService");
		userSvcMap.put(IReplicationConfigService.class, "com.selsario.zebi:svc=ReplicationConfigService");
		userSvcMap.put(IReplicationService.class, "com.selsario.zebi:svc=ReplicationService");

		userSvcMap.put(INotificationService.class, "com.selsario.zebi:svc=NotificationService");
		userSvcMap.put(IIpmiService.class, "com.selsario.zebi:svc=IpmiService");
		userSvcMap.put(IIntellishellService.class, "com.selsario.zebi:svc=IntellishellService");
		userSvcMap.put(INetworkService.class, "com.selsario.zebi:svc=NetworkService");
		userSvcMap.put(ISystemConfigService.class, "com.selsario.zebi:svc=SystemConfigService");
		userSvcMap.put(ISslService.class, "com.selsario.zebi:svc=SslService");
		userSvcMap.put(ILocalUserService.class, "com.selsario.zebi:svc=LocalUserService");
		userSvcMap.put(ISRAHelperService.class, "com.selsario.zebi:svc=SRAHelperService");
		userSvcMap.put(IDiskValidationService.class, "com.selsario.zebi:svc=DiskValidationService");
		userSvcMap.put(ISystemLogDisplayService.class, "com.selsario.zebi:svc=SystemLogDisplayService");
		userSvcMap.put(IZebiAnalyticService.class, "com.selsario.zebi:svc=ZebiAnalyticService");
		userSvcMap.put(IUsageReportService.class, "com.selsario.zebi:svc=UsageReportService");
		userSvcMap.put(IUsageReportHelperService.class, "com.selsario.zebi:svc=UsageReportHelperService");
		userSvcMap.put(ICopyUIService.class, "com.selsario.zebi:svc=CopyUIService");
		//Exporting the public and VCP api's
		userSvcMap.put(IPublicAPI_V2_5.class, "com.selsario.zebi:svc=PublicAPI_V2_5");
		userSvcMap.put(IVCPAPI_V2_0.class, "com.selsario.zebi:svc=VCPAPI_V2_0");
		userSvcMap.put(IS3BackupService.class, "com.selsario.zebi:svc=S3BackupService");
		userSvcMap.put(IS3ConsistencyService.class, "com.selsario.zebi:svc=S3ConsistencyService");
		
		//------------------------------Machine Service exports--------------------------//
		machineSvcMap.put(IHealthCheckService.class, "com.selsario.zebi:svc=HealthCheckService");
		machineSvcMap.put(IUpgradeService.class, "com.selsario.zebi:svc=UpgradeService");
		machineSvcMap.put(IReplicationTargetService.class, "com.selsario.zebi:svc=ReplicationTargetService");
		machineSvcMap.put(IMigrationPartnerService.class, "com.selsario.zebi:svc=MigrationPartnerService");
		machineSvcMap.put(ISyncReplicationPartnerService.class, "com.selsario.zebi:svc=SyncReplicationPartnerService");
		machineSvcMap.put(ICopyService.class, "com.selsario.zebi:svc=CopyService");
		machineSvcMap.put(IHAService.class, "com.selsario.zebi:svc=HAService");
		machineSvcMap.put(IPeerServiceHelper.class, "com.selsario.zebi:svc=PeerServiceHelper");
		machineSvcMap.put(ITargetHostHelper.class, "com.selsario.zebi:svc=TargetHostHelper");
		machineSvcMap.put(ISkywalkSessionReplicator.class, "com.selsario.zebi:svc=SkywalkSessionReplicator");
		//------------------------------Open Service exports--------------------------//
		openSvcMap.put(IJmxTrustService.class, "com.selsario.zebi:svc=JmxTrustService");

		//------------------------------ Exposed SMI-S services --------------------------//
		userSvcMap.put(IGUIEventCacheService.class, "com.selsario.zebi:svc=GUIEventCacheService");
		userSvcMap.put(ISNMPService.class, "com.selsario.zebi:svc=SNMPService");
		userSvcMap.put(ISMBService.class, "com.selsario.zebi:svc=SMBService");
		userSvcMap.put(ISMIService.class, "com.selsario.zebi:svc=SMIService");
		userSvcMap.put(ISMISZebiService.class, "com.selsario.zebi:svc=SMISZebiService");
		
		//------------------------------ Exposed notfication and Diagonsis Services   --------------------------//
		userSvcMap.put(INotificationGlobalConfiguration.class, "com.selsario.zebi:svc=NotificationGlobalConfiguration");
		userSvcMap.put(INotificationThresholdConfigurationServiceHelper.class, "com.selsario.zebi:svc=NotificationThresholdConfigurationServiceHelper");
		userSvcMap.put(INotificationExceptionsConfiguration.class, "com.selsario.zebi:svc=NotificationExceptionsConfiguration");

		userSvcMap.put(IWindowsAccessService.class, "com.selsario.zebi:svc=WindowsAccessService");

		userSvcMap.put(IFcService.class, "com.selsario.zebi:svc=FcService");
		userSvcMap.put(INVLService.class, "com.selsario.zebi:svc=NVLService");
		userSvcMap.put(IIscsiService.class, "com.selsario.zebi:svc=IscsiService");
		userSvcMap.put(IDiskService.class, "com.selsario.zebi:svc=DiskService");
		userSvcMap.put(ISnmpPoolDbService.class, "com.selsario.zebi:svc=SnmpPoolDbService");
		userSvcMap.put(INDMPService.class, "com.selsario.zebi:svc=NDMPService");

		userSvcMap.put(IOpenLdapConfigService.class, "com.selsario.zebi:svc=OpenLdapConfigService");
		
		userSvcMap.put(IMigrationHelperService.class, "com.selsario.zebi:svc=MigrationHelperService");
		userSvcMap.put(IMigrationService.class, "com.selsario.zebi:svc=MigrationService");
		userSvcMap.put(ISyncReplicationService.class, "com.selsario.zebi:svc=SyncReplicationService");
		userSvcMap.put(ISyncReplicationHelperService.class, "com.selsario.zebi:svc=SyncReplicationHelperService");
		userSvcMap.put(IDBService.class, "com.selsario.zebi:svc=DBService");
		userSvcMap.put(IVeeamService_V1.class, "com.selsario.zebi:svc=VeeamService_V1");
		
		//Audit config services
		userSvcMap.put(IAuditConfigService.class,"com.selsario.zebi:svc=AuditConfigService");
		userSvcMap.put(IAuditConfigHelper.class,"com.selsario.zebi:svc=AuditConfigHelper");
	}

	/**
	 * Defaults to uncached mode, so each getter call builds a new proxy.
	 */
	public PeerZebiJmxServer(MBeanServerConnection connection, String peer) {
		this(connection, peer, false);
	}
	
	/**
	 * Fields are final; the connection, peer and caching mode cannot change after construction.
	 */
	public PeerZebiJmxServer(MBeanServerConnection connection, String peer, boolean cached) {
		this.peerMSConnection = connection;
		this.cached = cached;
		this.peer  = peer;
	}
	
	/**
	 * Resolves the object name from userSvcMap, then either reuses or builds a proxy. An interface
	 * absent from the map gives a null object name, which is still passed to getProxy.
	 */
	public synchronized <T> T getUserService(Class<T> proxyInterface) {
		String objectName = userSvcMap.get(proxyInterface);
		T svc = null;
		// Cached path: a miss builds the proxy and stores it, so the second call for the same
		// interface returns that same object without touching the factory bean.
		if (cached) {
			// The unchecked cast is sound because the cache is only written with a proxy built for
			// the same interface used as its key.
			svc  = (T)serviceCache.get(proxyInterface);
			if (svc == null) {
				svc = getProxy(objectName, proxyInterface);
				serviceCache.put(proxyInterface, svc);
			}
		}
		else {
			// Uncached path: a new factory bean and proxy are made on every call, so callers
			// holding earlier proxies are unaffected.
			svc = getProxy(objectName, proxyInterface);
		}
		return svc;
	}
	
	/**
	 * Same lookup-and-cache steps as getUserService, reading machineSvcMap instead.
	 */
	public synchronized <T> T getMachineService(Class<T> proxyInterface) {
		String objectName = machineSvcMap.get(proxyInterface);
		T svc = null;
		if (cached) {
			svc  = (T)serviceCache.get(proxyInterface);
			if (svc == null) {
				svc = getProxy(objectName, proxyInterface);
				serviceCache.put(proxyInterface, svc);
			}
		}
		else {
			svc = getProxy(objectName, proxyInterface);
		}
		return svc;
	}
	
	/**
	 * Same lookup-and-cache steps as getUserService, reading openSvcMap instead.
	 */
	public synchronized <T> T getOpenService(Class<T> proxyInterface) {
		String objectName = openSvcMap.get(proxyInterface);
		T svc = null;
		if (cached) {
			svc  = (T)serviceCache.get(proxyInterface);
			if (svc == null) {
				svc = getProxy(objectName, proxyInterface);
				serviceCache.put(proxyInterface, svc);
			}
		}
		else {
			svc = getProxy(objectName, proxyInterface);
		}
		return svc;
	}	
	/* Utility methods to gets some useful JMX remoted services */
	public IReplicationTargetService getReplicationTargetService() {
		// Shortcuts like this one call the matching group getter, so they follow the same caching
		// rules.
		return getMachineService(IReplicationTargetService.class);
	}
	
	public IHAService getHAService() {
		return getMachineService(IHAService.class);
	}
	
	public ITargetHostHelper getTargetHostHelper() {
		return getMachineService(ITargetHostHelper.class);
	}
	
	public IJmxTrustService getJmxTrustService() {
		// The trust service is in the open group, unlike the services above, which are in the
		// machine group.
		return getOpenService(IJmxTrustService.class);
	}
	
	//----------------------proxy creation -----------------------------//
	protected <T> T  getProxy(Object objectName, Class<T> proxyInterface) {
		// A new factory bean per call, so each proxy has its own configuration and none of it is
		// shared with other proxies.
		MBeanProxyFactoryBean factoryBean = new SpringMBeanProxyFactoryBean(peer);
		// The proxy uses the given peer connection rather than any local MBean server.
		factoryBean.setServer(peerMSConnection);
	
		try {
			// The object name string is parsed here; a malformed name surfaces as an unchecked
			// RuntimeException wrapping the JMX exception.
			factoryBean.setObjectName(objectName);
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}
		// The returned proxy implements this interface, and each method call on it is forwarded to
		// the MBean named above.
		factoryBean.setProxyInterface(proxyInterface);
		// Server, object name and interface must all be set before this and the next call, which
		// read them.
		factoryBean.prepare();
		// Spring builds the proxy object in afterPropertiesSet, so getObject must come after it.
		factoryBean.afterPropertiesSet();
		// getObject returns an Object, so the cast to T relies on the proxy implementing
		// proxyInterface as set above.
		return (T)factoryBean.getObject();	
	}
}
