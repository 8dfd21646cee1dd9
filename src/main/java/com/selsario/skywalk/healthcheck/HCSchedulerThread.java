/*
 * A scheduler job that triggers an on-demand health check from the stored schedule. It acts only
 * on the controller that holds the array resource group. run first grants the system role, then
 * asks ClusterService whether this controller owns the group. If it does, run fetches the schedule
 * from HealthCheckService and starts a check with the schedule's type, category and email address.
 * Exceptions are logged and not rethrown, so a failed run does not reach the scheduler.
 */
package com.selsario.skywalk.healthcheck;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.healthcheck.dao.HealthCheckSchedulerDao;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;
import com.selsario.skywalk.healthcheck.service.HealthCheckService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HCSchedulerThread implements ISchedulerInterface {

    @Logging
    private Logger logger;

    @Autowired
    HealthCheckSchedulerDao healthCheckSchedulerDao;

    @Autowired
    HealthCheckService healthCheckService;

    @Autowired
    public CCRService ccrService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private AuthenticationService authenticationService;

    @Override
    public void run(String token, String poolName) {

        logger.info("Health check scheduler thread started ");
        try {
            // The system role is granted before any cluster or health-check service call in this
            // run.
            authenticationService.grantSystemRole();

            logger.debug("Health check scheduler looking for time   " + System.currentTimeMillis());

            // On a controller without the array resource group, run logs the fact and skips the
            // check.
            if (clusterService.arrayResourceGroupOnLocalController()) {
                HCScheduler hcScheduler = healthCheckService.getHealthCheckSchedule();
                if (hcScheduler != null) {
                    logger.info("Found one schedule with id  " + hcScheduler.getSchedule().getId());
                    // The boolean result is only logged; a false status does not raise an error.
                    boolean status = healthCheckService.triggerHealthCheckOnDemand(hcScheduler.getHealthCheckType().getType(), hcScheduler.getCategory(), hcScheduler.getEmailid());
                    logger.info("Health check trigger status of  schedule id  " + hcScheduler.getSchedule().getId() + "  is " + status);

                } else {
                    logger.info("No record forund for HC schedule.");
                }

            } else {
                logger.info("Array management ip is not with this controller skipping health check schedule");
            }


        } catch (Exception e) {
            // Catches every Exception from the steps above, so errors end up only in the log.
            logger.error("Error while triggering shceduler thread ", e);
        }

    }
}
