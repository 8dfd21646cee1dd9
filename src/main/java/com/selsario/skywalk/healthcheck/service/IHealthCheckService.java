/*
 * Declares the health check operations: starting a run now through several overloads, force
 * stopping it, reading report files and history, reading categories, and reading, creating,
 * changing or resetting the schedule. Each method carries a Spring Security @Secured attribute
 * naming the authority a caller must hold when method security is enabled. The trigger and force
 * stop methods use "method#health#operate#all", most others use "method#healthCheck#...", and the
 * full report list needs only "auth#".
 */
package com.selsario.skywalk.healthcheck.service;

import com.selsario.skywalk.healthcheck.dto.HCCategoryDetails;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;
import com.selsario.skywalk.healthcheck.dto.HCView;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface IHealthCheckService {

        /**
         * The overloads below add, in turn, a category, a mail address, or a resource group name
         * with a local flag; the fifth, which also takes an alert, is declared last.
         */
        @Secured("method#health#operate#all")
        boolean triggerHealthCheckOnDemand(String type);

        @Secured("method#health#operate#all")
        boolean triggerHealthCheckOnDemand(String type, String category);

        @Secured("method#health#operate#all")
        boolean triggerHealthCheckOnDemand(String type, String category, String emailId);

        @Secured("method#health#operate#all")
        boolean triggerHealthCheckOnDemand(String type, String rgName, boolean isResourceLocal, String category);

        @Secured("method#health#operate#all")
        boolean forceStopHealthCheckOnDemand();

        /**
         * The only method here that declares a checked exception, so callers must catch or rethrow
         * Exception.
         */
        @Secured("method#healthCheck#read")
        List<String> getHealthCheckStatusReport(String reportFileName) throws Exception;

        /**
         * Unlike the boolean triggers, this method and healthCheckForceStop take a job id and
         * return an int.
         */
        @Secured("method#healthCheck#operate#all")
        int healthCheckOnDemand(String jobId, String type, String rgName, String category);

        @Secured("method#healthCheck#operate#all")
        int healthCheckForceStop(String jobId);

        @Secured("method#healthCheck#operate#all")
        boolean isFileExists(String fileName);

        @Secured("method#healthCheck#operate#all")
        HCView getDetailedReport(String jobId);

        /**
         * Guarded only by "auth#", unlike the other read methods here.
         */
        @Secured("auth#")
        List<HCView> getHealthCheckReport();

        @Secured("method#healthCheck#operate#all")
        HCView getLastRunReport();

        @Secured("method#healthCheck#operate#all")
        ArrayList<HCCategoryDetails> getCategoryDetails();

        @Secured("method#healthCheck#operate#all")
        boolean scheduleHealthCheck(HCScheduler hcScheduler);

        @Secured("method#healthCheck#operate#all")
        boolean reScheduleHealthCheck(HCScheduler hcScheduler);

        @Secured("method#healthCheck#operate#all")
        boolean reSetScheduleHealthCheck();

        @Secured("method#healthCheck#operate#all")
        HCScheduler getHealthCheckSchedule();

        @Secured("method#healthCheck#operate#all")
        boolean insertHealthCheckSchedule(HCScheduler hcScheduler);

        @Secured("method#healthCheck#operate#all")
        boolean updateHealthCheckSchedule(HCScheduler hcScheduler);

        @Secured("method#healthCheck#operate#all")
        boolean triggerHealthCheckOnDemand(String type, String rgName, boolean isResourceLocal, String category, SystemEventLogIF alert);
}
