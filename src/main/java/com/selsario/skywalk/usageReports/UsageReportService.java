/*
 * Builds storage space usage reports and manages space-usage alert rules and report email
 * schedules for this controller, adding the peer controller's data when HA is supported.
 * getDataHierarchyList builds a pool, project and share/LUN tree whose prefixed names
 * ("Local-"/"Replica-", "Share-"/"LUN-") come back inside a UsageReport; fetchReport strips those
 * prefixes, rebuilds the DTOs and fills in usage stats for the chosen level. Alert rules and
 * schedules are read and written through DAOs taken from each pool's PoolResource, and schedules
 * also live in a system-wide store reached with a null pool name. Each HA-aware public read calls
 * its local counterpart here and the same method on the peer's IUsageReportService, then appends
 * the peer's list to the local one.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.IPoolService;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.usageReports.dao.JdbcReportEmailScheduleDao;
import com.selsario.skywalk.usageReports.dao.JdbcSpaceUsageAlertRuleDao;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;
import com.selsario.skywalk.usageReports.dto.SpaceUsageAlertRule;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.UsageReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("usageReportService")
@RemotingDestination
public class UsageReportService extends BaseZFSService implements IUsageReportService{
  @Logging
  private Logger logger;
  
  @Autowired
  private PoolService poolService;

  @Autowired
  private ProjectService projectService;
  
  @Autowired
  private SubProjectService subProjectService;
  
  /**
   * Passed to the schedule DAO when schedules are loaded (populateSchedule) and when they are
   * deleted.
   */
  @Autowired
  private TaskScheduler2 tScheduler;
  
  @Autowired
  private PoolResourceService poolResourceService;
  
  @Autowired
  private SMTPConfigService smtpConfigService;
  
  @Autowired
  private ServiceManager serviceManager;
  
  /**
   * Saving report email schedules is handed to this helper; this class handles reading, display
   * fields and deletion itself.
   */
  @Autowired
  private UsageReportHelperService helperService;
  
  @Value("${customer.support.email}")
  private String csEmail;
	
	@Override
	@AutoForward
	@RemotingInclude
  @Secured({"method#data#read"})
	public UsageReport fetchReport(UsageReport usageReport) {
		
		// The report is filled in place and the same object is returned. A report type other than
		// "Pool", "Project" or "Subproject" returns it unchanged, and a null type does too,
		// because the literal is the receiver of equals.
		String reportType = usageReport.getReportType();
		
		if ("Pool".equals(reportType)) {
		  handlePoolBasedReport(usageReport);
		} else if ("Project".equals(reportType)) {
		  handleProjectBasedReport(usageReport);
		} else if ("Subproject".equals(reportType)) {
		  handleSubprojectBasedReport(usageReport);
		}
		
		
		return usageReport;
	}

	@Override
	@AutoForward
	@RemotingInclude
  @Secured({"method#data#create"})
	public void saveSpaceUsageAlertRule(SpaceUsageAlertRule sua) {
	  
	  // Every rule is stored with report type "Pool", whatever the client sent. A default-email
	  // rule stores the sentinel "DEFAULT-EMAIL" instead of an address, and
	  // fetchLocalSpaceUsageAlertRules replaces it with the SMTP default display each time it
	  // reads.
	  sua.setReportType("Pool");
	  if (sua.isDefaultEmail()) {
	    sua.setEmail("DEFAULT-EMAIL");
	  }
	  
	  // The rule goes into the store of the pool it names, so getPoolName must name a pool that
	  // poolResourceService can resolve.
	  PoolResource poolResource = poolResourceService.getPoolResource(sua.getPoolName());
	  JdbcSpaceUsageAlertRuleDao jDao = poolResource.getDao(JdbcSpaceUsageAlertRuleDao.class);

	  jDao.insert(sua);
	}
	
	@RemotingInclude
  @Secured({"method#data#read"})
	public List<SpaceUsageAlertRule> fetchSpaceUsageAlertRules() {
	  // The peer's rules are appended to the list returned by the local call, which is a fresh
	  // ArrayList and can be extended.
	  List<SpaceUsageAlertRule> list = fetchLocalSpaceUsageAlertRules();
	  
	  if (haSupported()) {
	    list.addAll(serviceManager.getPeerService(IUsageReportService.class).fetchLocalSpaceUsageAlertRules());
	  }
	  
	  return list;
	}
	
	@Override
	public List<SpaceUsageAlertRule> fetchLocalSpaceUsageAlertRules() {
	  List<SpaceUsageAlertRule> list = new ArrayList<>();
	  // Each pool's rules come from that pool's own store. A DaoException from one pool is logged
	  // and that pool's rules are left out; getPoolResource sits outside the try, so its
	  // exceptions reach the caller.
	  List<Pool> poolList = poolService.getLightPoolList(true);
	  
    for (Pool p : poolList) {
      String poolName = p.getPoolName();
      
      PoolResource poolResource = poolResourceService.getPoolResource(poolName);
      try {
        JdbcSpaceUsageAlertRuleDao jDao = poolResource.getDao(JdbcSpaceUsageAlertRuleDao.class);
        
        List<SpaceUsageAlertRule> pList = jDao.loadAll();
        for (SpaceUsageAlertRule sua : pList) {
          // Example: a rule saved with isDefaultEmail true reads back with the current SMTP
          // default display in its email field. Unlike setDisplayFields, this path does not set
          // the defaultEmail flag.
          if ("DEFAULT-EMAIL".equals(sua.getEmail())) {
            String emailDisplay = smtpConfigService.getDefaultEmailDisplay();
            sua.setEmail(emailDisplay);
          }
          
          // Each rule also passes through the inherited setControllerId before being returned.
          setControllerId(sua);
        }
        
        list.addAll(pList);
      } catch (DaoException e) {
        logger.error("DaoException for poolName {}", poolName);
      }
      
    }
	  
	  return list;
	}
	
  @Override
  @AutoForward
  @RemotingInclude
  @Secured({"method#data#delete"})
  public void deleteSpaceUsageAlertRule(SpaceUsageAlertRule sua) {
    // Deletion goes to the named pool's store and matches on the rule's id alone.
    PoolResource poolResource = poolResourceService.getPoolResource(sua.getPoolName());
    JdbcSpaceUsageAlertRuleDao jDao = poolResource.getDao(JdbcSpaceUsageAlertRuleDao.class);

    jDao.deleteById(sua.getId());
  }


	@Override
	@AutoForward
	@RemotingInclude
  @Secured({"method#data#create"})
	public void saveReportEmailSchedule(ReportEmailSchedule res) {
		
	  this.helperService.saveReportEmailSchedule(res);
	}

	@Override
	@AutoForward
	@RemotingInclude
  @Secured({"method#data#create", "method#data#delete"})
	public void editReportEmailSchedule(ReportEmailSchedule orig, ReportEmailSchedule res) {
	  // Edit is a delete of the original followed by a save of the new schedule, with no
	  // transaction around the pair; if the save throws, the original has already been removed.
	  deleteReportEmailSchedule(orig);
	  saveReportEmailSchedule(res);
	}
	
	@RemotingInclude
  @Secured({"method#data#read"})
	public List<ReportEmailSchedule> fetchReportEmailSchedules() {
	  List<ReportEmailSchedule> schList = fetchLocalReportEmailSchedules(); 
	  
	  if (haSupported()) {
	    // The peer's schedules are appended to the list returned by the local call.
	    schList.addAll(serviceManager.getPeerService(IUsageReportService.class).fetchLocalReportEmailSchedules());
	  }
	  
	  return schList;
	}
	
	@Override
	public List<ReportEmailSchedule> fetchLocalReportEmailSchedules() {
	  
	  // Schedules get their reportEntity and email display fields set here, and are then passed
	  // through setControllerId.
	  List<ReportEmailSchedule> schList = getAllReportEmailSchedules();
	  
	  for (ReportEmailSchedule res : schList) {
	    setDisplayFields(res);
	    setControllerId(res);
	  }
	  
	  return schList;
	}
	
	private List<ReportEmailSchedule> getAllReportEmailSchedules() {
	  List<ReportEmailSchedule> list = new ArrayList<>();
	  
    // System-wide schedules (not bound to a pool)
    JdbcReportEmailScheduleDao reportEmailScheduleDao = getJdbcReportEmailScheduleDaoInstance(null);
		
    // Each schedule is passed to populateSchedule with the scheduler and the same pool name that
    // selected its store, null for the system-wide entries.
    List<ReportEmailSchedule> sysList = reportEmailScheduleDao.loadAll();
    for (ReportEmailSchedule res : sysList) {
      reportEmailScheduleDao.populateSchedule(tScheduler, res, null);
    }
    
    list.addAll(sysList);
    
	  // The per-pool pass mirrors the system-wide one and reuses the DAO variable. Here the DAO
	  // lookup is inside the try, so a DaoException only drops that pool's schedules.
	  List<Pool> poolList = poolService.getLightPoolList();
	  for (Pool p : poolList) {
	    String poolName = p.getPoolName();
	    try {
	      reportEmailScheduleDao = getJdbcReportEmailScheduleDaoInstance(poolName);
	      
	      List<ReportEmailSchedule> pList = reportEmailScheduleDao.loadAll();
	      for (ReportEmailSchedule res : pList) {
	       reportEmailScheduleDao.populateSchedule(tScheduler, res, poolName); 
	      }
	      
	      list.addAll(pList);
	    } catch (DaoException e) {
	      logger.error("DaoException for poolName {}", poolName);
	    }
	    
	  }
		
		return list;
	}
	
	private void setDisplayFields(ReportEmailSchedule sch) {
	  // reportEntity joins names with ">". Example: pool "tank", project "p1", subproject "docs"
	  // gives "tank" for type "Pool", "tank>p1" for "Project", and "tank>p1>docs" for any other
	  // type, including null.
	  String reportType = sch.getReportType();
	  
	  if ("Pool".equals(reportType)) {
	    sch.setReportEntity(sch.getPoolName());
	  } else if ("Project".equals(reportType)) {
	    sch.setReportEntity(sch.getPoolName() + ">" + sch.getProjectName());
	  } else {
	    sch.setReportEntity(sch.getPoolName() + ">" + sch.getProjectName() + ">" +
                          sch.getSubprojectName());
	  }
	  
	  
	  // The "DEFAULT-EMAIL" sentinel is replaced by the SMTP default display and defaultEmail is
	  // set to true; any other address leaves the email as is and sets the flag false.
	  if ("DEFAULT-EMAIL".equals(sch.getEmail())) {
      String emailDisplay = smtpConfigService.getDefaultEmailDisplay();
      sch.setEmail(emailDisplay);
      sch.setDefaultEmail(true);
    } else {
      sch.setDefaultEmail(false);
    }
	}
	
	/**
	 * A null poolName selects the system-wide schedule store, as getAllReportEmailSchedules and
	 * the "All Pools" delete path rely on.
	 */
	private JdbcReportEmailScheduleDao getJdbcReportEmailScheduleDaoInstance(String poolName) {
    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
    JdbcReportEmailScheduleDao reportEmailScheduleDao = 
                      poolResource.getDao(JdbcReportEmailScheduleDao.class);
	 return reportEmailScheduleDao;
	}

	@Override
	@AutoForward
	@RemotingInclude
  @Secured({"method#data#delete"})
	public void deleteReportEmailSchedule(ReportEmailSchedule res) {
	  
	  String poolName = null;
	  
	  // "All Pools" schedules are saved with a null pool name, so they live in the system-wide
	  // store, and each controller keeps its own copy. Deleting one removes the local copy and
	  // then, with HA, the peer's copy. getPoolName() must not be null here, or the equals call throws.
	  if (!res.getPoolName().equals("All Pools")) {
      poolName = res.getPoolName();
      deleteReportEmailSchedule(res, poolName);
    } else {
      // Schedules for all pools exist on both controllers
      deleteReportEmailSchedule(res, poolName);
      if (haSupported()) {
        serviceManager.getPeerService(IUsageReportService.class).deleteReportEmailSchedule(res, poolName);
      }
    }
	}
	
	@Override
	public void deleteReportEmailSchedule(ReportEmailSchedule res, String poolName) {
	  // This overload is also what the peer controller runs. It passes the pool name and the
	  // scheduler to the DAO's delete.
	  JdbcReportEmailScheduleDao reportEmailScheduleDao = getJdbcReportEmailScheduleDaoInstance(poolName);
    reportEmailScheduleDao.delete(res, tScheduler, poolName);
	}
	
	
	private void handleSubprojectBasedReport(UsageReport usageReport) {
    String poolName = usageReport.getPoolName();
    String projectName = usageReport.getProjectName();
    String subprojectName = usageReport.getSubprojectName();
    List<SubProject> subprojectList = new ArrayList<>();
    
    // "All Subprojects" loads every share and volume of the project. Otherwise the name picks the
    // type: "Share-docs" becomes a Share named "docs", and any name without the "Share-" prefix is
    // treated as a LUN and loses the length of "LUN-", so "LUN-vol1" becomes the Volume "vol1".
    if (subprojectName.equals("All Subprojects")) {
      Project proj = new Project();
      proj.setPoolName(poolName);
      setActualProjectProps(projectName, proj);
      subprojectList = subProjectService.getLightShareAndVolumeList(proj, true, true);
    } else {
      String actualSubprojectName = null;
      SubProject s = null;
      
      if (subprojectName.startsWith("Share-")) {
        actualSubprojectName = subprojectName.substring("Share-".length());
        s = new Share();
      } else {
        actualSubprojectName = subprojectName.substring("LUN-".length()); 
        s = new Volume();
      }
      s.setPoolName(poolName);
      setActualSubprojectProps(projectName, s);
      s.setName(actualSubprojectName);
      subprojectList.add(s);
      
    }
    
    ArrayList<SubProjectUsageStat> subprojectStats = getUsageDataForSubProjects(subprojectList);
    usageReport.setSubprojectReportList(subprojectStats);
  }
	
	private void setActualProjectProps(String projectName, Project proj) {
	  // Example: "Local-p1" gives a local project "p1" and "Replica-p1" gives a non-local "p1".
	  // Any name without "Local-" is assumed to carry "Replica-"; a name shorter than eight
	  // characters throws StringIndexOutOfBoundsException.
	  if (projectName.startsWith("Local-")) {
	    proj.setLocalDataset(true);
	    proj.setProjectName(projectName.substring("Local-".length()));
	  } else {
	    proj.setLocalDataset(false);
	    proj.setProjectName(projectName.substring("Replica-".length()));
	  }
	}
	
	/**
	 * Same prefix rules as setActualProjectProps, applied to a share or volume; the caller sets
	 * the pool and subproject names.
	 */
	private void setActualSubprojectProps(String projectName, SubProject subProj) {
    if (projectName.startsWith("Local-")) {
      subProj.setProjectName(projectName.substring("Local-".length()));
      subProj.setLocalDataset(true);
    } else {
      subProj.setProjectName(projectName.substring("Replica-".length()));
      subProj.setLocalDataset(false);
    }
	}
	
	private ArrayList<SubProjectUsageStat> getUsageDataForSubProjects(List<SubProject> subprojectList) {
	  ArrayList<SubProjectUsageStat> statList = new ArrayList<>();
	  
	  for (SubProject s : subprojectList) {
	    ZfsObjectSpaceInfo spaceInfo = null;
	    // Any entry that is not a Share is cast to Volume, so the list may hold only those two
	    // types, as both callers supply.
	    if (s instanceof Share) {
	      spaceInfo = subProjectService.getShareSpaceInfo((Share)s);
	    } else {
	      spaceInfo = subProjectService.getLunSpaceInfo((Volume)s);
	    }
	    SubProjectUsageStat ps = new SubProjectUsageStat();
	    UsageReportUtil.setSubProjectUsageValues(ps, spaceInfo, s, null, null);
	    statList.add(ps);
	  }
	  
	  return statList;
	}
	
	private ArrayList<PoolUsageStat> getUsageDataForPools(List<Pool> poolList) {
		ArrayList<PoolUsageStat> statList = new ArrayList<>();
		
		for (Pool p : poolList) {
			
			ZfsObjectSpaceInfo spaceInfo = poolService.getPoolSpaceInfo(p);
			
			PoolUsageStat ps = new PoolUsageStat();
			// The pool's controller id is copied into the stat, so in an HA "All Pools" report
			// each row shows which controller the pool came from; the stat date is left null.
			ps.setPoolName(p.getPoolName()); ps.setControllerId(p.getControllerId());
			ps.setStatDate(null);
			
			UsageReportUtil.populatePoolUsageInfo(ps, spaceInfo);
			
			statList.add(ps);
		}
		
		return statList;
	}

  private void handleProjectBasedReport(UsageReport usageReport) {
    String poolName = usageReport.getPoolName();
    String projectName = usageReport.getProjectName();
    List<Project> projectList = new ArrayList<>();
    // "All Projects" lists the projects of a Pool built only from the requested name. A single
    // project name goes through setActualProjectProps to strip its prefix.
    if (projectName.equals("All Projects")) {
      Pool p = new Pool();
      p.setPoolName(poolName);
      projectList = projectService.getLightProjectList(p);
    } else {
      Project proj = new Project();
      proj.setPoolName(poolName);
      setActualProjectProps(projectName, proj);
      projectList.add(proj);
    }
    
    ArrayList<ProjectUsageStat> projectStats = getUsageDataForProjects(projectList);
    usageReport.setProjectReportList(projectStats);
    logger.debug("Returning this projectstats: {}" , projectStats);
  }
	
	private ArrayList<ProjectUsageStat> getUsageDataForProjects(List<Project> projectList) {
	  ArrayList<ProjectUsageStat> statList = new ArrayList<>();
	  
	  for (Project p : projectList) {
	    ZfsObjectSpaceInfo spaceInfo = projectService.getProjectSpaceInfo(p);
	    
	    ProjectUsageStat ps = new ProjectUsageStat();
	    
	    // Each project costs one more lookup to list its shares and volumes, which
	    // setProjectUsageValues receives along with the project's space info.
	    List<SubProject> subProjectList = subProjectService.getLightShareAndVolumeList(p, true, true);
	    UsageReportUtil.setProjectUsageValues(ps, spaceInfo, p, null, subProjectList);
      statList.add(ps);
	  }
	  
	  return statList;
	}
	
	private void handlePoolBasedReport(UsageReport usageReport) {
    String poolName = usageReport.getPoolName();
    
    List<Pool> poolList = new ArrayList<>();
    // "All Pools" combines the local pool list with the peer's list when HA is supported; for a
    // single pool, the controller id comes from the report rather than from a lookup.
    if (poolName.equals("All Pools")) {
      poolList = poolService.getLightPoolList();
      if (haSupported()) {
        poolList.addAll(serviceManager.getPeerService(IPoolService.class).getLightPoolList(true));
      }
    } else {
      Pool p = new Pool();
      p.setPoolName(poolName);
      p.setControllerId(usageReport.getControllerId());
      poolList.add(p);
    }
    
    ArrayList<PoolUsageStat> poolStats = getUsageDataForPools(poolList);
    usageReport.setPoolReportList(poolStats);
	}
	
	@RemotingInclude
  @Secured({"method#data#read"})
	public List<DataHierarchy> getDataHierarchyList() {
	  List<DataHierarchy> dataHierarchyList = getLocalDataHierarchyList();
    
    if (haSupported()) {
      // The peer's hierarchy entries are appended to the list returned by the local call.
      dataHierarchyList.addAll(serviceManager.getPeerService(IUsageReportService.class).getLocalDataHierarchyList());
    }
	  
    return dataHierarchyList;
	}

  @Override
  public List<DataHierarchy> getLocalDataHierarchyList() {
    List<DataHierarchy> dataHierarchyList = new ArrayList<>();
    
    List<Pool> poolList = poolService.getLightPoolList();
    
    for (Pool p : poolList) {
      String poolName = p.getPoolName();
      
      HashMap<String, ArrayList<String>> projectMap = new HashMap<>();
      DataHierarchy dataHierarchy = new DataHierarchy(poolName);
      dataHierarchy.setProjectHierarchy(projectMap);
      List<Project> projectList = projectService.getLightProjectList(p);
      
      for (Project pr : projectList) {
        ArrayList<String> shareLunList = new ArrayList<>();
        // Keys and entries use the same prefixes that fetchReport later strips. Example: local
        // project "p1" with share "docs" gives key "Local-p1" holding "Share-docs"; any non-share
        // subproject is listed as "LUN-" plus its name.
        String projectKey = pr.isLocalDataset() ? "Local" : "Replica";
        projectKey += "-" + pr.getProjectName();
        projectMap.put(projectKey, shareLunList);
        
        List<SubProject> subprojectList = subProjectService.getLightShareAndVolumeList(pr, true, true);
        
        for (SubProject spr : subprojectList) {
          if (spr instanceof Share) {
            shareLunList.add("Share-" + spr.getName());
          } else {
            shareLunList.add("LUN-" + spr.getName());
          }
          
        }
      }
      
      // Each pool's hierarchy passes through the inherited setControllerId before being added.
      setControllerId(dataHierarchy);
      dataHierarchyList.add(dataHierarchy);
    }
    
    return dataHierarchyList;
  }

}
