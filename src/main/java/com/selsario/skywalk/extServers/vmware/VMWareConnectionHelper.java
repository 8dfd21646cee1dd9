/*
 * Gives other storage code one entry point to the volume, share, project, Fibre Channel and iSCSI
 * services and to the ESX host commands run through the SATP bridge; most methods forward their
 * arguments to one injected bean and return its result unchanged. Host commands take the hostname
 * and credentials on every call, so the helper keeps no connection state between them. The only
 * state it owns is a performance counter map, rebuilt from a vCenter performance manager and
 * cached by Spring per vCenter name.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.extServers.vmware.dao.SatpCommandExecutorBridge;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.share.dto.Share;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;

public class VMWareConnectionHelper {
	@Value("${vmware.connection.datastore.thread.count}")
	public static int VMW_CONN_DS_THREAD_COUNT = 10 ;

	/*
	 * injected dependencies
	 */
	@Autowired
	private SubProjectService subprojectService ;

	@Autowired
	private VolumeService volumeService ;

	@Autowired
	private IscsiService iscsiService ;

	@Autowired
	private FcService fcService ;

	@Autowired
	private ProjectService projectService ;

	@Autowired
	private SatpCommandExecutorBridge satpCommandExecutorBridge ;


	/**
	 * Holds the map last built by getPerfCounterCache or handed to setPerfCounterCache; both
	 * methods synchronize on this helper, so they never interleave.
	 */
	private Map<String, PerfCounterInfo> perfCounterCache ;
	/**
	 * Rule name passed to list_satp and add_satp to pick the ALUA rule; the Default AA constant
	 * below does the same for that rule.
	 */
	public static final String VMW_SATP_ALUA = "VMW_SATP_ALUA";
	public static final String VMW_SATP_DEFAULT_AA = "VMW_SATP_DEFAULT_AA";

	/**
	 * VMWareError.checkMaxLunLimit reads these views to find the highest LUN number already used
	 * by the volume.
	 */
	public List<ITView> listViews(Volume volume) {
		return volumeService.listViews(volume);
	}

	public String deleteShare(Share s) {
		return subprojectService.deleteShare(s);
	}

	public void deleteVolume(Volume vol) {
		this.volumeService.deleteVolume(vol);
	}

	public Project findProject(String poolName, String projectName) {
		return this.projectService.findProject(poolName, projectName);
	}

	/**
	 * The project-wide lookup, unlike the next method, which narrows the ports to the given views.
	 */
	public List<FcRemoteHbaPort> getFcRemoteHbaPortListForProject(Project project) {
		return this.fcService.getFcRemoteHbaPortListForProject(project);
	}

	public List<FcRemoteHbaPort> getFCRemoteHbaPortList(List<ITView> viewList) {
		return this.fcService.getFCRemoteHbaPortList(viewList);
	}

	public List<IscsiInitiator> getIscsiInitiatorListForProject(Project project) {
		return this.iscsiService.getIscsiInitiatorListForProject(project);
	}

	/**
	 * Same as the plain project lookup but returns the initiators together with CHAP settings.
	 */
	public List<IscsiInitiator> getIscsiInitiatorListWithChapForProject(Project project) {
		return this.iscsiService.getIscsiInitiatorListWithChapForProject(project);
	}

	public List<IscsiInitiator> getIscsiInitiatorList(List<ITView> viewList) {
		return this.iscsiService.getIscsiInitiatorList(viewList);
	}

	public List<IscsiTarget> getIscsiTargetListForProject(Project project) {
		return this.iscsiService.getIscsiTargetListForProject(project);
	}


	/**
	 * checks if ALUA rule is added to ESX servers connected to ds
	 *
	 * @param hostname
	 * @param username
	 * @param password
	 *
	 * @return true if ALUA rule is added; false otherwise
	 */
	public Boolean isSatpAluaRuleAdded(String hostname, String username, String password){
		return satpCommandExecutorBridge.list_satp(hostname, username, password, VMW_SATP_ALUA) ;
	}

	/**
	 * checks if Default AA rule is added to ESX servers connected to ds
	 *
	 * @param hostname
	 * @param username
	 * @param password
	 *
	 * @return true if Default AA rule is added; false otherwise
	 */
	public Boolean isSatpDefaultAARuleAdded(String hostname, String username, String password){
		return satpCommandExecutorBridge.list_satp(hostname, username, password, VMW_SATP_DEFAULT_AA) ;
	}

	/**
	 * removes ALUA and Default AA rules from ESX servers connected to ds
	 *
	 * @param hostname
	 * @param username
	 * @param password
	 */
	public void removeEsxSatpRules(String hostname, String username, String password){
		// A single bridge call covers both rules, so no rule name is passed.
		satpCommandExecutorBridge.remove_satp_rules(hostname, username, password);
	}

	/**
	 * Returns the bridge's text output as is; the caller must read it to know the outcome.
	 */
	public String addEsxSatpAluaRule(String hostname, String username, String password){
		return satpCommandExecutorBridge.add_satp(hostname, username, password, VMW_SATP_ALUA);
	}

	public String addEsxSatpDefaultAARule(String hostname, String username, String password){
		return satpCommandExecutorBridge.add_satp(hostname, username, password, VMW_SATP_DEFAULT_AA);
	}

	public String getVaaiVersion(String hostname, String username, String password){
		return satpCommandExecutorBridge.get_vaai_version(hostname, username, password);
	}

	/**
	 * The device name and the queue depth are forwarded untouched; no range check is made here.
	 */
	public String setSchedNumReqOutstanding(String hostname, String username, String password, String device, Long schedNumReqOutstanding){
		return satpCommandExecutorBridge.set_sched_num_req_outstanding(hostname, username, password, device, schedNumReqOutstanding);
	}

	public String getSchedNumReqOutstanding(String hostname, String username, String password, String device){
		return satpCommandExecutorBridge.get_sched_num_req_outstanding(hostname, username, password, device);
	}

	public void saveIscsiTarget(IscsiTarget target) {
		this.iscsiService.saveIscsiTarget(target);
	}

	/**
	 * Takes the datastore object instead of a hostname, so the bridge works out which host to
	 * reach.
	 */
	public String unmap(VMWareZebiDatastore vmzd, String username, String password, String device, String lunNumber) {
		return satpCommandExecutorBridge.unmap(vmzd, username, password, device, lunNumber);
	}

	/**
	 * Get the Map of PerfCounterInfo from Vcenter perf manager, group&amp;name+rollup key to perfCounterInfo.
	 * Is concurrent safe to get the singleton instance 
	 */
	@Cacheable(value = "vmwarePerfCounterCache", key = "#p0")
	public synchronized Map<String, PerfCounterInfo> getPerfCounterCache(String vcenter, PerformanceManager pfmgr) {
		// A fresh map replaces the field on each real call. Through the Spring proxy the result is
		// cached under the vCenter argument alone, so a later call with the same vCenter returns
		// the cached map without querying pfmgr, even with a different manager.
		this.perfCounterCache = new HashMap<String, PerfCounterInfo>();
		// load perf counter from server
		PerfCounterInfo[] pcis = pfmgr.getPerfCounter();
		for (PerfCounterInfo i : pcis) {
			// Group and name keys are joined with no separator and then a dot before the rollup,
			// e.g. group cpu, name usage, rollup average gives cpuusage.average.
			String perfCounter = i.getGroupInfo().getKey() + i.getNameInfo().getKey() + "." + i.getRollupType();
			// When two counters produce the same key, the later one in the array overwrites the
			// earlier.
			perfCounterCache.put(perfCounter, i);
		}

		return perfCounterCache;
	}

	/**
	 * Only replaces the field; entries already held in the Spring cache stay as they are.
	 */
	public synchronized void setPerfCounterCache(Map<String, PerfCounterInfo> perfCounterCache) {
		this.perfCounterCache = perfCounterCache;
	}

}
