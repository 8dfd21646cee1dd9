/*
 * Declares usage-report operations: fetching a report; saving, listing, editing and deleting
 * space-usage alert rules and report e-mail schedules; and listing the local data hierarchy.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;
import com.selsario.skywalk.usageReports.dto.SpaceUsageAlertRule;
import com.selsario.skywalk.usageReports.dto.UsageReport;

import java.util.List;

public interface IUsageReportService
{

    public UsageReport fetchReport(UsageReport usageReport);

    public void saveSpaceUsageAlertRule(SpaceUsageAlertRule rule);

    public List<SpaceUsageAlertRule> fetchLocalSpaceUsageAlertRules();

    public void deleteSpaceUsageAlertRule(SpaceUsageAlertRule rule);

    public void saveReportEmailSchedule(ReportEmailSchedule res);

    public List<ReportEmailSchedule> fetchLocalReportEmailSchedules();

    public void deleteReportEmailSchedule(ReportEmailSchedule reportEmailSchedule);

    public void editReportEmailSchedule(
        ReportEmailSchedule res,
        ReportEmailSchedule prevRes);

    /**
     * Overload of the delete above that takes a pool name alongside the schedule as fetched from
     * the database.
     */
    public void deleteReportEmailSchedule(
        ReportEmailSchedule dbFetched,
        String poolName);


    public List<DataHierarchy> getLocalDataHierarchyList();

}
