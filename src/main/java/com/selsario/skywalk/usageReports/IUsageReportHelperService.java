/*
 * Contract for saving a report e-mail schedule, implemented by UsageReportHelperService.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;

public interface IUsageReportHelperService {

    public void saveReportEmailSchedule(ReportEmailSchedule res);

}
