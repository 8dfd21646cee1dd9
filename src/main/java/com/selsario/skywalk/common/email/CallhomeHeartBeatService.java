/*
 * Runs the callhome heartbeat check as a scheduler job by calling
 * QuickWizardConfigService.monitorCallhomeHeartBeat(), but only while the
 * callhome.heartbeat.enabled property reads "true". Any exception from that call is logged and
 * replaced by a RunnerNotReadyException for the scheduler. A Flex remoting method, limited by a
 * Spring Security role, lets a client start one run on demand. The start and stop hooks only write
 * trace logs.
 */
package com.selsario.skywalk.common.email;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.quickWizard.service.QuickWizardConfigService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("callhomeHeartBeatService")
@RemotingDestination
public class CallhomeHeartBeatService extends BaseService implements ISchedulerInterface {
	@Autowired
	QuickWizardConfigService quickWizardConfigService;

	Logger logger = LoggerFactory.getLogger(CallhomeHeartBeatService.class);

	/**
	 * Kept as a string and compared ignoring case, so "TRUE" enables the check and any other
	 * value, such as "yes" or "1", disables it.
	 */
	@Value("${callhome.heartbeat.enabled:true}")
	private String callhomeHeartbeatEnabled = "true";

	@PostInitialize
	public void startService() {
		logger.trace("Starting Callhome Heart Beat Service");
	}

	@PreDestroy
	public void stopService() {
		logger.trace("Shutting Down Callhome Heart Beat Service");
	}

	@Override
	public void run(String token, String poolName) {
		try {
			if ("true".equalsIgnoreCase(callhomeHeartbeatEnabled)) {
				logger.debug("About to run monitorCallHomeHeartBeat()");
				quickWizardConfigService.monitorCallhomeHeartBeat();
			} else {
				logger.debug("CallHome Heartbeat is disabled in the properties file");
			}
		} catch (Exception e) {
			logger.error("Got an exception while runing monitorCallHomeHeartBeat()", e);
			// The scheduler receives only RunnerNotReadyException, and the original exception
			// appears only in the error log above.
			throw new RunnerNotReadyException();
		}
	}

	@RemotingInclude
	@Secured("auth#")
	public void testRunCallhomeHeartBeat() {
		// run ignores both the token and the pool name, so these values are only labels.
		run("CallhomeHeartBeatService", "");
	}
}
