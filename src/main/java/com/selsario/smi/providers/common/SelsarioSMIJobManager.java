/*
 * Holds process-wide shared job state: one concurrent map of running jobs keyed by job instance
 * ID, and one JobService. Each is created lazily on first access, with a null check outside the
 * class lock and a second one inside the synchronized constructor method.
 */
package com.selsario.smi.providers.common;

import com.selsario.smi.providers.jobcontrol.ConcreteJobData;
import com.ws.wbem.provider.jobservice.JobService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelsarioSMIJobManager {
	private static volatile Map<String, ConcreteJobData> runningJobs = null;
	private static volatile JobService jobService = null;
	
	public static Map<String, ConcreteJobData> getRunningJobs() {
		if( runningJobs == null ) {
			synchronized(SelsarioSMIJobManager.class ) {
				constructHashMap();
			}
		}
		
		return runningJobs;
	}
	
	private synchronized static void constructHashMap(){
		if( runningJobs == null ){
			runningJobs = new ConcurrentHashMap<String, ConcreteJobData>();
		}
	}

	public static JobService getJobService() {
		if( jobService == null ){
			synchronized(SelsarioSMIJobManager.class ){
				constructJobService();
			}
		}
		
		return jobService;
	}

	private static synchronized void constructJobService() {
		if( jobService == null ){
			jobService = new JobService();
		}
	}

}
