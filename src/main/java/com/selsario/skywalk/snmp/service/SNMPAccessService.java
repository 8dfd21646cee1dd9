/*
 * Gathers, in one Spring bean, references to the platform's services for pools, projects, volumes,
 * disks, networking, HA, iSCSI, FC, VMware, IPMI, monitoring, analytics, customer info and the
 * SNMP pool mapping store. Every reference is a public autowired field, so code holding this bean
 * reaches those services directly through it. Spring fills each field by type when the bean is
 * created. If any of those beans is absent, the context fails to start, because @Autowired is
 * required by default.
 */
package com.selsario.skywalk.snmp.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ipmi.service.IpmiService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.PeerMonitoringService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The explicit name lets other beans look this one up as "snmpAccessService".
 */
@Service ("snmpAccessService")
public class SNMPAccessService
{
	// Nothing in this class assigns it; its value comes from outside, through the @Logging marker.
	@Logging
	protected Logger				logger;
	
	@Autowired
	public HAUpgrade		haUpgrade;
	
	@Autowired
	public AuthenticationService	authService;
	
	@Autowired
	public SystemInfoService		systemInfoService;
	
	@Autowired
	public ZebiAnalyticService		zebiAnalyticService;
	
	@Autowired
	public DashboardService	dashboardService;
	
	@Autowired
	public ServiceStateMaintainer			serviceStateMaintainer;
	
	@Autowired
	public DataCollectorManager				dataCollectorMgr;
	
	@Autowired
	public PoolService						poolService;
	
	@Autowired
	public ProjectService					projectService;
	
	@Autowired
	public DiskService 						diskService; 
	
	@Autowired
	public SubProjectService				subProjectService;
	
	@Autowired
	public VolumeService					volumeService;
	
	@Autowired
	public NetworkService					networkService;
	
	@Autowired
	public HAService						haService;
	
	@Autowired
	public IscsiService						iscsiService;
	
	@Autowired
	public FcService						fcService;
	
	@Autowired
	public VMWareAccessService				vmAccessService;
	
	@Autowired
	public IpmiService						ipmiService;
	
	@Autowired
	public ClusterService					clusterService;
	
	@Autowired
	public ResourceDao						resourceDao;
	
	@Autowired
	public PeerMonitoringService			peerMonitoringService;
	
	@Autowired
	public ServiceManager					serviceManager;
	
	@Autowired
	public CustomerInfoService  customerInfoService;
	
	@Autowired
	public PoolResourceService poolResourceService;
	
	@Autowired
	public CCRService ccrService;
	
	// This field is typed as the concrete SnmpPoolDbService class, so callers reach its
	// synchronized mapping operations directly.
	@Autowired
	public SnmpPoolDbService snmpPoolDbService;
	
	@PostInitialize
	public void startService() {	
	}

}
