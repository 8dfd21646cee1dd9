/*
 * Manages replication licenses for source machines and the list of datasets replicated from them,
 * and is exposed as a remoting service. Most changes go through a DAO and are followed by
 * syncTable, which asks the CCR service to sync that table. Licenses are keyed by the machine's HA
 * id. checkIfSourceIsLicensed registers a missing source and keeps the stored management IP
 * current. unregisterReplicationSource deletes a license, falling back to a key built from the
 * machine GUIDs. Cleanup destroys the ZFS datasets recorded for a machine, children before parent.
 */
package com.selsario.skywalk.replication.license.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.jmx.service.JmxTrustService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.replication.license.dao.ReplicationLicenseConfigDao;
import com.selsario.skywalk.replication.license.dao.ReplicationSourceProjectsDao;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;
import com.selsario.skywalk.replication.license.dto.ReplicationSourceProjectsInfo;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service( "replicationSourceLicensingService")
@RemotingDestination
public class ReplicationSourceLicensingService extends BaseService
{
	@Autowired
	ReplicationLicenseConfigDao licenseConfigDao;
	@Autowired
	UserAccountService userAccountService;
	@Autowired
    ReplicationSourceProjectsDao repliSrcProjDao;
	@Autowired
    private ReplicationSnapshotHelper snapshotHelper;
	@Autowired
	private CCRService ccrService;
	@Autowired
	private JmxTrustService trustService;
	@Autowired
	private ReplicationPortConfigService replicationPortConfigService;
	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Value("${customer.support.email}")
	private String csEmail;
	
	@Value("${replication.multiple.user}")
	private final boolean isMultiUser = true;

	public static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	
	/**
	 * Single libzfs handle shared by every destroyDataset call on this service.
	 */
	LibZFS libzfs = new LibZFS();
	
	@Logging
	private Logger logger;
	
	@RemotingInclude
	@Secured("method#replication#read")
	public List<ReplicationLicenseConfig> getSourceLicenses() {
		
		logger.debug("Licensing information requested.");
		List<ReplicationLicenseConfig> incomingSourceList = new ArrayList<ReplicationLicenseConfig>();
		List<ReplicationLicenseConfig> replicationLicenceConfigList = licenseConfigDao.loadAll();

		for (ReplicationLicenseConfig replicationLicenseConfig : replicationLicenceConfigList) {
			// Licenses without a machine id are deleted and not returned.
			if (StringUtil.isEmpty(replicationLicenseConfig.getMachineId())){
				licenseConfigDao.delete(replicationLicenseConfig);
				continue;
			}	
			
			incomingSourceList.add(replicationLicenseConfig);
		}
		
		return incomingSourceList;
	}
	
	/**
	 * Normalizes the expiry to the end of its day before saving. The time of day becomes 23:59:59
	 * in the JVM default time zone while milliseconds are kept, so 10:15:30.250 on a date becomes
	 * 23:59:59.250 on that date. The record is then marked ACTIVE whatever its previous status.
	 */
	public void updateLicenseInfo(ReplicationLicenseConfig replicationLicenseConfig) {
		
	    long licensedTillMillis = replicationLicenseConfig.getLicensedTillMillis();
			
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(licensedTillMillis);
        
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
	    replicationLicenseConfig.setLicensedTill(new Timestamp(cal.getTimeInMillis()));
	    replicationLicenseConfig.setStatus(ReplicationLicenseConfig.Status.ACTIVE);
	    licenseConfigDao.update(replicationLicenseConfig);
	    syncTable("replication_source_license_info");
	    
		logger.info("License information for source zebi:{}  of customer:{} updated",replicationLicenseConfig.getZebiIp(),replicationLicenseConfig.getCustomerName());
	}

	public ReplicationSourceProjectsInfo getReplicationSourceProjectInfo(String dataSet){
    	return  repliSrcProjDao.getSourceProjectInfo(dataSet);
    	
    }
	
	/**
	 * ccrService.sync runs on every call, but its outcome is logged only when haSupported() is
	 * true; 0 counts as success, and any other status is only logged, never thrown.
	 */
	private void syncTable(String tableName) {
		int status = ccrService.sync(tableName);
		if (haSupported()) {

			if (status == 0)
				logger.info("Syncing of '" + tableName + "' table success.");
			else {
				logger.error("Failed to sync '" + tableName + "' table. ");
			}
		}
	}

	/**
	 * If no license exists for the HA id, the source is registered as "admin" and the license is
	 * read again, so registration is expected to create it.
	 */
	public void checkIfSourceIsLicensed(ZebiInfo zebiInfo) {
		ReplicationLicenseConfig rlc = null;
		String machineId = zebiInfo.getHaId();
		rlc = licenseConfigDao.getReplicationLicenseForZebi(machineId);
		
		if (null == rlc) {
			logger.debug("No license found for " + zebiInfo.getLocalHostName() + "/"+ zebiInfo.getPeerHostName() + " with machine id '" + machineId + "'. Creating new license..");
			trustService.registerSource(zebiInfo, "admin");
			rlc  = licenseConfigDao.getReplicationLicenseForZebi(machineId);
		}

		// An HA pair is addressed by its array management IP and a single node by its local host
		// IP. The stored IP is rewritten only when that value is non-empty and differs, so
		// repeated calls with the same address write nothing.
		String sourceHostIp = zebiInfo.isHa()?zebiInfo.getArrayMgmtIp():zebiInfo.getLocalHostIp() ;
		if (!StringUtil.isEmpty(sourceHostIp) && !rlc.getZebiIp().equals(sourceHostIp)){
			logger.debug("Update License config IP:{} as is different than source management ip:{}", rlc.getZebiIp(),sourceHostIp);
			rlc.setZebiIp(sourceHostIp);
			licenseConfigDao.update(rlc);
			syncTable("replication_source_license_info");
		}
		
	}
    
    @Deprecated
    public void addReplicationProjectToZebi(String dataSetName, String machineId){
    	
    	ReplicationSourceProjectsInfo r = new ReplicationSourceProjectsInfo();
    	r.setMachineId(machineId);
    	r.setDataSet(dataSetName);
    	repliSrcProjDao.update(r);
    	syncTable("replication_source_project_list");
    }

    @Deprecated
    public void deleteReplicationProjectToZebi(String dataSetName){
    	
    	repliSrcProjDao.deleteDataSet(dataSetName);
    	syncTable("replication_source_project_list");
    	
    }

    
    /**
     * Marks the license EXPIRED, disables it if it was enabled, then saves and syncs. Afterwards
     * it destroys the machine's replicated data when cleanUp is set.
     */
    @Deprecated
    public void handleWarningExpired(ReplicationLicenseConfig rlc, CustomerInfoService customerInfoService) {
    	
    	rlc.setStatus(ReplicationLicenseConfig.Status.EXPIRED);
    	String msg2 = "";
		if(rlc.isEnable()){
			rlc.setEnable(false);		
			msg2 = " License has been disabled.";
		}
        licenseConfigDao.update(rlc);
        syncTable("replication_source_license_info");
        String desc = "Replication license expired for source '" + rlc.getZebiIp() + "'";
		String msg = desc + " of '"+ rlc.getCustomerName()+ "'." + msg2;  
		logger.info(msg);
		if(rlc.isCleanUp())
			cleanUpData(rlc.getMachineId());
		
    }
    
    /**
     * Destroys every dataset recorded for the machine; the project list records themselves are
     * left in place.
     */
    public void cleanUpData(String machineId){
    	
        List<ReplicationSourceProjectsInfo> ds = repliSrcProjDao.getProjectsList(machineId);
        for(ReplicationSourceProjectsInfo s:ds){
        	destroyDataset(s.getDataSet());
        }   
       	
    }
    
    
    
    /**
     * Destroys child file systems and volumes before the project, since ZFS cannot destroy a
     * dataset that still has children; each handle is disposed after its destroy.
     */
    @Deprecated
    private void destroyDataset(String datasetPath) {
		logger.trace("Destroynig replicated project data {}.", datasetPath);
		ZFSObject projectZO = null;
		try {
			projectZO = libzfs.open(datasetPath);

			List<ZFSFileSystem> shares = projectZO
					.children(ZFSFileSystem.class);
			for (ZFSFileSystem fs : shares) {
				snapshotHelper.destroyDatasetWithHolds(fs);
				fs.dispose();
			}

			List<ZFSVolume> luns = projectZO.children(ZFSVolume.class);
			for (ZFSVolume l : luns) {
				snapshotHelper.destroyDatasetWithHolds(l);
				l.dispose();
			}
			snapshotHelper.destroyDatasetWithHolds(projectZO);
			projectZO.dispose();
		} catch (ZFSException e) {
			// A null handle means open failed, so the dataset is reported as missing; otherwise a
			// destroy failed partway. Nothing is rethrown, so cleanUpData goes on to the next
			// dataset.
			if (null == projectZO) {
				logger.error("Dataset {} does not exist.", datasetPath);
			} else {
				String msg = "Failed to destroy dataset '" + datasetPath + "'.";
				logger.error(msg, e);
			}
		}
	}
    
    
    public void updateReplicationStatus(ReplicationSourceProjectsInfo rspi) {
    	
    	repliSrcProjDao.update(rspi);  
    	syncTable("replication_source_project_list");
	}
    
    
    public ReplicationLicenseConfig getReplicationLicenseConfig(String machineId)
    {
    	return licenseConfigDao.getReplicationLicenseForZebi(machineId);
    }
    
    @Deprecated
	public void deleteReplicationLicense(ReplicationLicenseConfig rlc) {
    	
		licenseConfigDao.delete(rlc);
		
		
		syncTable("replication_source_license_info");
        String desc = "Replication license has been deleted for source '" + rlc.getZebiIp() + "'";
		String msg = desc + " of '"+ rlc.getCustomerName()+ "'.";  
		logger.info(msg);
		
	}
	
	
	public void unregisterReplicationSource(ZebiInfo zebiInfo) {
		
		String machineId = zebiInfo.getHaId();
		ReplicationLicenseConfig rslc = licenseConfigDao.getReplicationLicenseForZebi(machineId);
		
		// Backward support..
		if (rslc == null) {
			String machineId30 = zebiInfo.getZebiGuId();
			// For an HA pair the fallback key joins both GUIDs with the lexicographically smaller
			// first, so either node derives the same key: GUIDs "b2" and "a1" give "a1b2". A
			// single node uses its own GUID.
			if(zebiInfo.isHa())  machineId30 = (zebiInfo.getZebiGuId().compareTo(zebiInfo.getPeerZebiGuId())<0) ? zebiInfo.getZebiGuId()+zebiInfo.getPeerZebiGuId() :  zebiInfo.getPeerZebiGuId()+zebiInfo.getZebiGuId();
			logger.debug(" Pre 3.5 version  license, check if license exist for machine Id:{}", machineId30);
			rslc = licenseConfigDao.getReplicationLicenseForZebi(machineId30);
		}
			
		
		
		// When neither key matches, nothing is deleted or synced, so unregistering an unknown
		// source is a no-op.
		if (rslc != null) {
			logger.trace("unregisterReplicationSource UUID:{} and Ip:{}.", rslc.getMachineId(), rslc.getZebiIp());
			licenseConfigDao.delete(rslc);
			syncTable("replication_source_license_info");
		}
		
	}	


}
