/*
 * Turns an incoming report e-mail schedule into its stored form and registers it with the task
 * scheduler. saveReportEmailSchedule strips the Local-/Replica- and Share-/LUN- prefixes from
 * project and subproject names and sets the local and share flags from them.
 * saveReportEmailScheduleToDB then inserts the row through the pool's DAO and creates an active
 * EmailReporting schedule whose token is the row id. Finally it writes the new schedule id back to
 * the row.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.usageReports.dao.JdbcReportEmailScheduleDao;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations related to Usage Report feature.
 *
 */
@Service("usageReportHelperService")
public class UsageReportHelperService implements IUsageReportHelperService
{

    @Autowired
    private TaskScheduler2 tScheduler;
    @Autowired
    private PoolResourceService poolResourceService;

    /**
     * Worker type stamped on each schedule this class creates.
     */
    public static final String EMAIL_REPORTING_SERVICE = "EmailReporting";

    /**
     * Looks up the pool resource for the given name and returns the report schedule DAO bound to
     * it. saveReportEmailScheduleToDB passes null here for 'All Pools'.
     */
    private JdbcReportEmailScheduleDao getJdbcReportEmailScheduleDaoInstance(
        String poolName)
    {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReportEmailScheduleDao reportEmailScheduleDao = poolResource
            .getDao(JdbcReportEmailScheduleDao.class);
        return reportEmailScheduleDao;
    }

    @Override
    @AutoForward
    @Secured( { "method#data#create" })
    @Transactional
    public void saveReportEmailSchedule(ReportEmailSchedule res)
    {
        // now process res to prepare db update.
        String reportType = res.getReportType();
        // Pool reports keep their names unchanged; only the e-mail rule below applies to them.
        if ("Pool".equals(reportType)) {
            // nothing to be done.
        } else if ("Project".equals(reportType)) {
            String projectName = res.getProjectName();
            // 'All Projects' is kept as it is, with the local flag untouched. Any other name loses
            // its prefix: 'Local-sales' becomes 'sales' with localDataset true. Every name not
            // starting with 'Local-' loses its first eight characters, the length of 'Replica-',
            // and gets localDataset false.
            if (!"All Projects".equals(projectName)) {
                if (projectName.startsWith("Local-")) {
                    res.setLocalDataset(true);
                    res.setProjectName(projectName.substring("Local-"
                        .length()));
                } else {// Replica.
                    res.setLocalDataset(false);
                    res.setProjectName(projectName
                        .substring("Replica-".length()));
                }
            }
        } else if ("Subproject".equals(reportType)) {
            // process subproject name, subproject type, local/replica and
            // projectname.
            String projectName = res.getProjectName();
            // Unlike the Project case, no 'All Projects' exception is made here, so a prefix is
            // always stripped from the project name.
            if (projectName.startsWith("Local-")) {
                res.setLocalDataset(true);
                res.setProjectName(projectName.substring("Local-".length()));
            } else {
                res.setLocalDataset(false);
                res.setProjectName(projectName.substring("Replica-".length()));
            }

            String subprojectName = res.getSubprojectName();
            // 'Share-data' becomes 'data' with share true. Any other name except 'All Subprojects'
            // loses four characters, the length of 'LUN-', and gets share false.
            if (!"All Subprojects".equals(subprojectName)) {
                if (subprojectName.startsWith("Share-")) {
                    res.setSubprojectName(subprojectName.substring("Share-".length()));
                    res.setShare(true);
                } else {// lun.
                    res.setSubprojectName(subprojectName.substring("LUN-".length()));
                    res.setShare(false);
                }
            }
        }
        // The fixed marker 'DEFAULT-EMAIL' replaces whatever address came in when the default flag
        // is set.
        if (res.isDefaultEmail()) {
            res.setEmail("DEFAULT-EMAIL");
        }
        // now add ReportEmailSchedule.
        saveReportEmailScheduleToDB(res);
    }

    @Transactional
    private void saveReportEmailScheduleToDB(ReportEmailSchedule res)
    {
        // now insert.
        String poolName = null;
        // 'All Pools' is stored as a null pool name, both for the DAO lookup and on the schedule.
        if (!res.getPoolName().equals("All Pools")) {
            poolName = res.getPoolName();
        }

        JdbcReportEmailScheduleDao reportEmailScheduleDao =
            getJdbcReportEmailScheduleDaoInstance(poolName);
        // The insert comes first because the returned object's id is needed both as the scheduler
        // token and as the key for the schedule id update below.
        res = reportEmailScheduleDao.insert(res);

        // now add to schedule.
        Schedule s = res.getSchedule();
        s.setActive(true);
        s.setWorkerType(EMAIL_REPORTING_SERVICE);
        s.setToken(String.valueOf(res.getId()));
        s.setPoolName(poolName);
        // addSchedule returns the stored schedule with its id. That id is written to the object
        // and then to the row, so the report points at its schedule and the schedule's token
        // points back at the report.
        Schedule updatedSchedule = tScheduler.addSchedule(s);
        long scheduleId = updatedSchedule.getId();
        res.setScheduleId(scheduleId);
        reportEmailScheduleDao.updateScheduleId(scheduleId, res.getId());
    }

}
