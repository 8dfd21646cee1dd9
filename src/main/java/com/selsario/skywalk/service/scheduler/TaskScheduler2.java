/*
 * Runs schedules on one background thread that wakes once a minute, collects due schedules from
 * the DAO returned for a null pool name and from each pool that is not in its cooling-off period,
 * runs the worker registered for each schedule's worker type, then computes and stores the
 * schedule's next run time. The same DAO helpers also serve callers that add, update, read, enable
 * or delete schedules, and each call goes to the DAO of the schedule's pool name. The worker map
 * must be set before the first pass, and initService must run before stopService, which clears the
 * executor.
 */
package com.selsario.skywalk.service.scheduler;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.dao.JdbcScheduleDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskScheduler2 {
    @Logging
    private Logger logger;

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private PoolResourceService poolResourceService;
    /**
     * Created in initService and cleared in stopService; with one thread, two passes never run at
     * once.
     */
    private ExecutorService singleThreadExec;
    /**
     * Keyed by the worker type string stored in each schedule; a type with no entry is logged and
     * left unscheduled.
     */
    private Map<String, ISchedulerInterface> workerMap;
    /**
     * Checked by the worker loop before each pass; stopService clears it so the loop ends after a
     * pass that was busy when the interrupt came.
     */
    private boolean enabled = true;

    /**
     * Must be called before the worker thread's first pass looks up a worker, since the map is
     * read without a null check.
     */
    public void setWorkerMap(Map<String, ISchedulerInterface> map) {
        this.workerMap = map;
    }

    @PostInitialize
    public void initService() {
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("TSch"));
        enabled = true;
        // Starts the single long-running worker, so passes run on the "TSch" thread and not on the
        // caller's thread.
        singleThreadExec.execute(new TaskSchedulerWorker());
    }

    @PreDestroy
    public void stopService() {
        // shutdownNow interrupts the worker thread, so a pass sleeping between runs gets
        // InterruptedException and leaves the loop.
        enabled = false;
        singleThreadExec.shutdownNow();
        singleThreadExec = null;
    }

    private class TaskSchedulerWorker implements Runnable {

        @Override
        public void run() {
            // The outer try only turns an interrupt during the sleep into an exit from the loop.
            try {
            	// Holds schedules whose next time could not be stored; while such a schedule is
            	// still due, its worker is not run again and only scheduleNext is retried each
            	// pass. Membership depends on Schedule's equals and hashCode.
            	Set<Schedule> failedScheduleSet = new HashSet<Schedule>();
                while (enabled) {
                    try {
                        logger.debug("Run method of TaskSchedulerWorker");
                        // Granted at the start of every pass, before any service or DAO call in
                        // that pass.
                        authService.grantSystemRole();

                        /* STEP:0 */
                        cleanupSchedulesIfRequired();

                        /* STEP:1 - collect due schedule candidate list */
                        List<Schedule> candidateList = getDueScheduleList();

                        /* STEP:2 - run each candidate and compute its next schedule time */
                        for (Schedule s : candidateList) {
                            // Inactive schedules are neither run nor rescheduled, so they stay due
                            // and are checked again on every pass.
                            if (!s.isActive()) {
                                logger.debug("Schedule for {} in not active, skip it", s.getWorkerType());
                                continue;
                            }
                            
                            if (!failedScheduleSet.contains(s)) {
                            	String workerType = s.getWorkerType();
                            	ISchedulerInterface worker = workerMap.get(workerType);
                            	if (null != worker) {
                            		try {
                        				// Runs synchronously on this thread, so a slow worker
                        				// delays every later candidate and the next pass.
                        				worker.run(s.getToken(), s.getPoolName());
                        				
                        			} catch (RunnerNotReadyException rnre) {
                        				logger.info("Task runner type:'{}' with token:'{}' is not ready.", workerType, s.getToken());
                        				// Skips scheduleNext, so the schedule keeps its past next
                        				// time and is tried again on the next pass, about a minute
                        				// later.
                        				continue;
                        				
                        			} catch (Throwable t) {
                        				// Any other failure is only logged; the schedule still
                        				// falls through and gets its next time, so it is not
                        				// retried before then.
                        				logger.error("Task runner caught unexpected exception", t);
                        			}
                            		
                            	} else {
                            		logger.error("Failed to find worker for {}. Will not reschedule it", s);
                            		// Skips only this candidate, which keeps its past next time;
                            		// remaining candidates still run in this pass.
                            		continue;
                            	}
                            }
                            
                            try {
                            	// Reached after a run, or directly for a schedule in the failed
                            	// set; success removes it from the set, so its worker runs again
                            	// when the schedule is next due.
                            	scheduleNext(s);
                            	if (failedScheduleSet.contains(s)) {
                            		failedScheduleSet.remove(s);
                            	}
                            	
                            } catch (Exception se) {
                            	logger.error("Unable to schedule next task for pool " + s.getPoolName(), se);
                            	failedScheduleSet.add(s);
                            }
                        }
                        
                    } catch (Exception e) {
                        // Catches failures outside the per-candidate handling, such as the
                        // null-pool due query, so one bad pass ends without stopping the thread.
                        logger.error("Unexpected Exception in TaskScheduler", e);
                    }

                    try {
                        // 1 * 60 * 1000 = 60000 ms, so a schedule is picked up about one minute
                        // plus pass time after it falls due, at most.
                        Thread.sleep(1 * 60 * 1000); // Sleep for a minute
                    } catch (InterruptedException ie) {
                        throw ie;
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Stopping TaskScheduler thread.. ");
            }
        }

        private List<Schedule> getDueScheduleList() {
            // One timestamp is used for every DAO, so all sources agree on what counts as due in
            // this pass.
            Calendar currentTime = Calendar.getInstance();
            Timestamp ts = new Timestamp(currentTime.getTimeInMillis());

            List<Schedule> dueScheduleList = new ArrayList<Schedule>();
 
            // A failure here is not caught in this method and ends the whole pass.
            JdbcScheduleDao jdbcScheduleDao = getScheduleDaoInstance(null);
    		List<Schedule> systemDueScheduleList = jdbcScheduleDao.getDueScheduleList(ts);
    		if (systemDueScheduleList != null) {
    			dueScheduleList.addAll(systemDueScheduleList);
    		}
 
            List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);
            for (PoolResource p : poolResourceList) {
                // Pools in their cooling-off period are left out of both due collection and
                // cleanup, so their schedules wait until that period ends.
                if (p.isCoolingOffPeriod()) {
                    continue;
                }
                String poolName = p.getPoolName();

                try {
                    jdbcScheduleDao = p.getDao(JdbcScheduleDao.class);
                    List<Schedule> perPoolDueScheduleList = jdbcScheduleDao.getDueScheduleList(ts);
                    for (Schedule s : perPoolDueScheduleList) {
                        // The row mapper does not read a pool name, so it is set here;
                        // scheduleNext later uses it to write the new time back to this pool's
                        // DAO.
                        s.setPoolName(poolName);
                    }

                    dueScheduleList.addAll(perPoolDueScheduleList);

                } catch (Exception pe) {
                    // A failing pool is logged and skipped; the other pools still contribute.
                    logger.error("Unable to get due schedule list of " + poolName, pe);
                }
            }
            
            return dueScheduleList;
        }
        
        // Recomputes next times that lie beyond the expected next run, e.g. after the system time changed
        private void cleanupSchedulesIfRequired() {
            // Loads every schedule, due or not, from the same sources as the due list.
            List<Schedule> candidateList = getAllScheduleList();
            for (Schedule s : candidateList) { 
            	Timestamp nextTime = new Timestamp(s.getNextTime());
            	if (nextTime == null) {
            		continue;
            	}
            	
                Calendar cal = SchedulerUtils.determineScheduleNextTime(s); 
                logger.debug("next schedule time: {}", cal.toString());
                
                try {
	                // A stored time later than the freshly computed one is overwritten: stored
	                // 10:00 tomorrow against a computed 10:05 today triggers scheduleNext, while
	                // stored 10:05 against a computed 10:05 is left alone.
	                if (nextTime.getTime() > cal.getTimeInMillis()) {
	                	logger.debug("Computing schedule next time for {} because system time may have changed", s.getWorkerType());
	                    scheduleNext(s);
	                }
                } catch(Exception e) {
                	logger.error("Unable to adjust next schedule time based on time change", e);
                }
            }
		}
    }

    /**
     * Builds the list the same way as the due list but with loadAll: null-pool rows first, then
     * the rows of each pool not cooling off, each tagged with its pool name. A failing pool is
     * logged and skipped, but a failure of the null-pool DAO propagates to the caller.
     */
    public List<Schedule> getAllScheduleList() {
        JdbcScheduleDao jdbcScheduleDao = getScheduleDaoInstance(null);
    	
		List<Schedule> scheduleList = new ArrayList<Schedule>();

		List<Schedule> systemScheduleList = jdbcScheduleDao.loadAll();
		if (systemScheduleList != null) {
			scheduleList.addAll(systemScheduleList);
		}
		
		List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);
		for (PoolResource p : poolResourceList) {
			if (p.isCoolingOffPeriod()) {
				continue;
			}
			String poolName = p.getPoolName();

			try {
				jdbcScheduleDao = p.getDao(JdbcScheduleDao.class);
				List<Schedule> perPoolScheduleList = jdbcScheduleDao.loadAll();
				for (Schedule s : perPoolScheduleList) {
					s.setPoolName(poolName);
				}

				scheduleList.addAll(perPoolScheduleList);

			} catch (Exception pe) {
				logger.error("Unable to get schedule list of pool " + poolName, pe);
			}
		}

		return scheduleList;
	}
    
    /********************************************************************
    ****************** Methods for Schedule DAO *************************
    ********************************************************************/
    public void scheduleNext(Schedule s) {
        // The next time is computed by SchedulerUtils from the schedule's own interval fields and
        // stored as epoch milliseconds.
        Calendar cal = SchedulerUtils.determineScheduleNextTime(s);

        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        s.setNextTime(ts.getTime());

        JdbcScheduleDao jdbcScheduleDao = getScheduleDaoInstance(s.getPoolName());
		// Writes every column by id to the DAO of the schedule's pool, so s must carry the right
		// pool name and id.
		jdbcScheduleDao.update(s);
    }
    
    /**
     * Stores a fresh next time through scheduleNext, then writes the row again and returns what
     * the DAO update returns.
     */
    public Schedule updateSchedule(Schedule s) {
		scheduleNext(s);

		JdbcScheduleDao jdbcScheduleDao = getScheduleDaoInstance(s.getPoolName());
		s = jdbcScheduleDao.update(s);
		
		return s;
	}
    
    /**
     * The next time is computed before the insert so the new row carries it; the returned schedule
     * holds the generated id.
     */
    public Schedule addSchedule(Schedule s) {
		scheduleNext(s);
		
		JdbcScheduleDao scheduleDao = getScheduleDaoInstance(s.getPoolName());
		s = scheduleDao.insert(s);
		
		return s;
	}
    
    @AutoForward(paramType = ForwardType.DATA_PATH, paramIndex = 0)
	private JdbcScheduleDao getScheduleDaoInstance(String poolName) {
        // The pool name is passed on as given, including null for schedules without a pool.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);

        return poolResource.getDao(JdbcScheduleDao.class);
	}
    
	@AutoForward(paramType = ForwardType.DATA_PATH, paramIndex = 1)
	public void deleteSchedule(Long id, String poolName) {
    	JdbcScheduleDao scheduleDao = getScheduleDaoInstance(poolName);
		scheduleDao.deleteById(id);
	}
	
	@AutoForward(paramType = ForwardType.DATA_PATH, paramIndex = 1)
	public Schedule getSchedule(Long id, String poolName) {
    	JdbcScheduleDao scheduleDao = getScheduleDaoInstance(poolName);
    	
		return scheduleDao.findById(id);
	}
	
	/**
	 * Looks only in the null-pool DAO, so schedules stored in a pool's table are not returned for
	 * the token.
	 */
	public List<Schedule> getScheduler(String token) {
		JdbcScheduleDao jdbcScheduleDao = getScheduleDaoInstance(null);
		return jdbcScheduleDao.getSchedule(token);
	}
	
	public void setScheduleEnabled(Schedule sh, boolean enable) {
		JdbcScheduleDao scheduleDao = getScheduleDaoInstance(sh.getPoolName());
		// Only the is_active column changes; sh itself keeps its old active flag.
		scheduleDao.enableOrDisableSchedule(sh, enable);
	}
}
