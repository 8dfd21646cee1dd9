/*
 * Runs a CIM method asynchronously as a tracked job. submitJob() builds a SELSARIO_ConcreteJob,
 * stores it with its owning service in the shared running-jobs map, registers this object with the
 * shared JobService and creates the job there, then starts a daemon thread that calls run(). run()
 * marks the job running at 5 percent and executes the subclass's jobTask() under the
 * Authentication captured at construction. It then records any failure, publishes the final state
 * and schedules removal after TIME_BEFORE_DELETION. Each state change mutates the cached
 * CIM_ConcreteJob and then pushes a fresh instance to the JobService.
 */
package com.selsario.smi.providers.common;

import com.selsario.smi.providers.jobcontrol.ConcreteJobData;
import com.selsario.smi.providers.jobcontrol.ConcreteJobProvider;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base for asynchronous CIM jobs. A subclass supplies jobTask(). submitJob() publishes a
 * SELSARIO_ConcreteJob and runs the task on its own daemon thread. The job's final state stays
 * visible until a timer removes it TIME_BEFORE_DELETION later.
 */
public abstract class SelsarioSMIJob implements JobImplementation, Runnable {

	protected final static Logger mLogger = Logger
			.getLogger("com.ws.wbem.jserver");
	/**
	 * Returned by getJobID while no job has been created yet.
	 */
	private static final String UNKNOWN = "UNKNOWN";
	// 20 minutes
	public static final CIMDateTimeInterval TIME_BEFORE_DELETION = new CIMDateTimeInterval(
			1200000l);
	/**
	 * Used as the job's Name, Owner and Description, and in the worker thread and removal timer
	 * names.
	 */
	private String methodName;
	private List<String> affectedElementClassNames;
	private final String owningJobElementClassName;
	/**
	 * Stays null until set; getAffectedElements then returns an empty array instead.
	 */
	private CIMObjectPath[] affectedElements;
	private CIMObjectPath owningService;
	private final JobService jobService;
	/**
	 * Null means the task succeeded; markServerJobDone and getCIMErrors branch on it.
	 */
	private WBEMException exception;
	/**
	 * Wall-clock milliseconds at job creation; every elapsed-time value is measured from here.
	 */
	private long jobStartedAt;
	private CIM_ConcreteJob theJob;
	/**
	 * Captured on the constructing thread and installed on the job thread only for the duration of
	 * jobTask().
	 */
	private final Authentication mAuthentication;

	/**
	 * Rejects a null method name, a null owning service and a null or zero-length class-name array
	 * with WBEMException; all jobs share the manager's single JobService.
	 */
	public SelsarioSMIJob(String pMethodName, CIMObjectPath pOwningSrvc,
			String[] pAffectedElementClassNames, String pOwningJobElementClassName,
			Authentication pAuthentication) throws WBEMException {
		if (pMethodName == null) {
			throw new WBEMException("MethodName can not be null or empty.");
		} else {
			this.methodName = pMethodName;
		}
		if (pOwningSrvc == null)
			throw new WBEMException("OwningService can not be null or empty.");
		this.owningService = pOwningSrvc;
		if ((pAffectedElementClassNames == null)
				|| (pAffectedElementClassNames.length <= 0))
			throw new WBEMException(
					"AffectElementClassName can not be null or empty.");
		// Arrays.asList gives a fixed-size list backed by the caller's array.
		this.affectedElementClassNames = Arrays
				.asList(pAffectedElementClassNames);
		this.jobService = SelsarioSMIJobManager.getJobService();
		this.owningJobElementClassName = pOwningJobElementClassName;
		this.mAuthentication = pAuthentication;
	}

	/**
	 * Uses fixed SELSARIO association class names and takes the Authentication of the current
	 * thread, so it must be constructed on the thread whose security context the task should run
	 * under.
	 */
	public SelsarioSMIJob(CIMObjectPath pOwningSrvc, String pMethodName,
			CIMObjectPath[] affectedElementPaths) throws WBEMException {
		this(pMethodName, pOwningSrvc, new String[] { "SELSARIO_AffectedJobElement" },
				"SELSARIO_OwningJobElement", getAuthentication());
		this.affectedElements = affectedElementPaths;
	}

	/**
	 * Creates the job in state New, status WAITING at 0 percent, records it in the running-jobs
	 * map, registers this object as the SELSARIO_ConcreteJob implementation, then has
	 * ConcreteJobProvider render the instance that is given to JobService.createJob and returned.
	 */
	protected CIMInstance createConcreteJobInServer()
			throws WBEMException {
		String instanceID = genJobInstanceID();
		this.theJob = new CIM_ConcreteJob("SELSARIO_ConcreteJob", instanceID);

		this.theJob
				.setName(this.methodName);

		this.theJob.setOperationalStatus(new UnsignedInteger16[] { CIM_ConcreteJob.OPSTATUS_DORMANT });
		this.theJob.setPercentComplete(new UnsignedInteger16(0));
		this.theJob.setJobState(CIM_ConcreteJob.JobState.New);

		this.theJob.setJobStatus("WAITING");
		this.theJob.setPercentComplete(new UnsignedInteger16(0));

		// Taken at submission, so reported elapsed time also covers the wait before the worker
		// thread starts.
		this.jobStartedAt = System.currentTimeMillis();
		CIMDateTime now = new CIMDateTimeAbsolute();
		this.theJob.setTimeSubmitted(now);
		this.theJob.setStartTime(now);

		this.theJob.setJobRunTimes(new UnsignedInteger32(1L));
		// With DeleteOnCompletion false, the finished job stays visible for this interval, which
		// matches the delay removeJob uses.
		this.theJob.setTimeBeforeRemoval(TIME_BEFORE_DELETION);
		this.theJob.setDeleteOnCompletion(false);

		this.theJob.setHealthState(new UnsignedInteger16(SMIConst.HealthState.OK.getValue()));

		this.theJob.setCaption("SELSARIO_ConcreteJob");
		this.theJob.setElementName("SELSARIO_ConcreteJob");
		this.theJob.setOwner(this.methodName);
		this.theJob.setDescription(this.methodName);

		ConcreteJobData concreteJobData = new ConcreteJobData(null);

		concreteJobData.setOwningElement(owningService);
		concreteJobData.setCimConcreteJob(this.theJob);
		concreteJobData.setSelsarioSMIJob(this);

		// Keyed by instance ID, the same key the removal timer later deletes.
		SelsarioSMIJobManager.getRunningJobs().put(instanceID, concreteJobData);

		this.jobService.registerImplementation("SELSARIO_ConcreteJob", null, this);
		ConcreteJobProvider concreteJobProvider = (ConcreteJobProvider) ProviderRegistry
				.getProvider(ConcreteJobProvider.class);
		CIMInstance jobInstance = concreteJobProvider.generateInstance(owningService,
				concreteJobData);
		this.jobService.createJob(jobInstance);
		
		return jobInstance;
	}

	/**
	 * Appends a fresh random UUID to the SELSARIO_ConcreteJob class schema and ":Job-", so each
	 * call yields a new ID.
	 */
	private String genJobInstanceID() {
		return String.format("%s:Job-%s", GenericBaseProvider.getClassSchema("SELSARIO_ConcreteJob"), UUID
						.randomUUID());
	}

	/**
	 * Never returns null; the FINE log lists the paths and their count.
	 */
	public CIMObjectPath[] getAffectedElements() {
		if (mLogger.isLoggable(Level.FINE)) {
			StringBuilder msg = new StringBuilder("getAffectedElements called ");
			msg.append("for job ");
			msg.append(getJobID());
			msg.append(", affected class names are: ");
			msg.append(this.affectedElementClassNames.toString());
			msg.append(", returning the following ObjectPaths ");
			msg.append(affectedElements == null ? 0 : affectedElements.length );
			msg.append("elements. Elements: ");
			msg.append(Arrays.toString(affectedElements)); 
			mLogger.fine(msg.toString());
		}
		return (null == affectedElements) ? new CIMObjectPath[0]: affectedElements;
	}

	public String[] getAffectedJobElementClassName() {

		return this.affectedElementClassNames
				.toArray(new String[this.affectedElementClassNames.size()]);
	}

	public String getAssociatedJobMethodResultClassName() {
		return "SELSARIO_MethodResult";
	}

	public CIM_ConcreteJob getJob() {
		return this.theJob;
	}

	private CIMDateTimeInterval getJobDeleteInterval() {
		return TIME_BEFORE_DELETION;
	}

	/**
	 * Logs a severe message and falls back to UNKNOWN when called before createConcreteJobInServer
	 * has set the job.
	 */
	public String getJobID() {
		CIM_ConcreteJob job = getJob();
		String ret;
		if (job != null) {
			ret = job.getInstanceID();
		} else {
			mLogger.severe("Unable to find job");

			ret = UNKNOWN;
		}
		return ret;
	}

	public String getMethodName() {
		return this.methodName;
	}

	/**
	 * Ties the method name to this job's instance ID.
	 */
	public CIM_MethodResult getMethodResult() {
		return new CIM_MethodResult(getMethodName(),
				getJobID());
	}

	public CIMObjectPath getOwningElement() {
		return this.owningService;
	}

	public String getOwningJobElementClassName() {
		return this.owningJobElementClassName;
	}

	/**
	 * Called only from the removal timer; a WBEMException is logged rather than thrown because
	 * nothing on that timer thread could handle it.
	 */
	protected void markServerjobComplete() {
		try {
			if (getJob() != null) {
				this.jobService.completeJob(getJob().getCIMInstance(this.owningService));
				mLogger.info("Job, " + getJobID() + " completed");
			}
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Exception marking job complete: " + we.getMessage(), we);
		}
	}

	/**
	 * Sets 100 percent first, which also pushes elapsed time, then picks the outcome by whether
	 * exception is null: success gives error code 0, Completed and OK plus Completed; failure
	 * gives error code 1, the exception message, Exception and Error plus Completed. Does nothing
	 * when no job exists.
	 */
	protected void markServerJobDone() {
		CIM_ConcreteJob job = getJob();
		if (job != null) {
			updateServerJobPercentComplete(100);
			if (this.exception == null) { /* job was successful */
				updateElapsedTime();

				job.setErrorCode(new UnsignedInteger16(0));

				job.setJobState(CIM_ConcreteJob.JobState.Completed);

				job.setJobStatus("COMPLETED");
				job.setOperationalStatus(new UnsignedInteger16[] { CIM_ConcreteJob.OPSTATUS_OK, CIM_ConcreteJob.OPSTATUS_COMPLETED });
			} else {
				job.setErrorCode(new UnsignedInteger16(1));
				job.setErrorDescription(this.exception.getLocalizedMessage());

				job.setJobState(CIM_ConcreteJob.JobState.Exception);
				job.setJobStatus("FAILED");

				job.setOperationalStatus(new UnsignedInteger16[] { CIM_ConcreteJob.OPSTATUS_ERROR, CIM_ConcreteJob.OPSTATUS_COMPLETED });

				mLogger.log(Level.SEVERE, "Exception completing job "
						+ getJobID(), this.exception);
			}
			try {
				// A failed update is only logged, so run() still goes on to schedule removal.
				this.jobService.updateJob(job.getCIMInstance(this.owningService));
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Exception updating concrete job "
						+ getJobID(), e);
			}
		}
	}

	/**
	 * Moves the job to Running with status PROCESSING and OK, setting the given percent; does
	 * nothing when no job exists.
	 */
	protected void markServerJobStarted(int percent) {
		CIM_ConcreteJob job = getJob();
		if (job == null)
			return;
		job.setOperationalStatus(new UnsignedInteger16[] { CIM_ConcreteJob.OPSTATUS_OK });
		updateServerJobPercentComplete(percent);
		job.setJobState(CIM_ConcreteJob.JobState.Running);
		job.setJobStatus("PROCESSING");
		try {
			this.jobService.updateJob(job.getCIMInstance(this.owningService));
		} catch (WBEMException e) {
			Logger logger = Logger.getLogger("com.ws.wbem.jserver");
			logger.log(Level.SEVERE, "Exception updating concrete job: " + getJobID(), e);
		}
	}

	/**
	 * After the interval (1200000 ms, 20 minutes) removes the map entry, tells the JobService the
	 * job is complete and unregisters this implementation; the Timer thread is a daemon, so a
	 * pending removal never keeps the JVM alive.
	 */
	protected void removeJob() {
		Timer t = new Timer(this.methodName + ": Removal", true );
		t.schedule( new TimerTask() {
			@Override
			public void run() {
				SelsarioSMIJobManager.getRunningJobs().remove( getJobID());
				mLogger.log( Level.INFO, "Telling J Server to remove job: {0}", getJobID());
				markServerjobComplete();

				jobService.unregisterImplementation("SELSARIO_ConcreteJob", null,
						SelsarioSMIJob.this);
			}
		}, getJobDeleteInterval().getTotalMilliseconds() );
		}

	/**
	 * The paths are stored before logging, and any Throwable raised while building the log message
	 * is logged at FINE and swallowed, so the call itself never fails.
	 */
	public void setAffectedElements(CIMObjectPath[] affectedElementPaths) {
			this.affectedElements = affectedElementPaths;
		try {
			if (mLogger.isLoggable(Level.INFO)) {
				final String jobInstanceID = null != getJob() ? getJob().getInstanceID() : UNKNOWN;
				final int pathLen = null != affectedElementPaths ? affectedElementPaths.length: 0;
				final String pathStr = Arrays.toString(affectedElementPaths);
				mLogger.log(Level.INFO,
						"Setting Affected elements for job {0}, there are  {1} elements, Affected element class: {2},affected element objectpaths: {3}", new Object[] {
								jobInstanceID,
								pathLen,
								Arrays.toString(getAffectedJobElementClassName()), pathStr });
			}
		} catch (Throwable t){
			mLogger.log(Level.FINE, "Exception trying to log affected elements for job " + getJobID(), t);
		}
	}

	protected void setException(WBEMException error) {
		this.exception = error;
	}

	/**
	 * Returns null when no exception was recorded, i.e. the job succeeded.
	 */
	public CIMInstance[] getCIMErrors() {
		if (this.exception != null) {
			return this.exception.getCIMErrors();
		}
		return null;
	}

	/**
	 * The job is created in the server before the thread starts, so run() always finds theJob set;
	 * if creation throws, no thread is started and the exception propagates.
	 */
	public CIM_ConcreteJob submitJob() throws WBEMException {
		this.createConcreteJobInServer();
		Thread t = new Thread(this, String.format("SMIS Concrete Job thread for method :%s", this.methodName));
		t.setDaemon(true);
		t.start();

		return getJob();
	}

	/**
	 * Wraps the new job's object path, built relative to the owning service, as an output argument
	 * of type CIM_ConcreteJob named outArgName.
	 */
	public CIMArgument<CIMObjectPath> submitJob(String outArgName) throws WBEMException {
		CIM_ConcreteJob job = submitJob();
		return new CIMArgument<CIMObjectPath>(
				outArgName, new CIMDataType("CIM_ConcreteJob"),
				job.getCIMObjectPath(this.owningService));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractJobImplementation [methodName=");
		builder.append(this.methodName);
		builder.append(", affectedElementClassNames=");
		builder.append(this.affectedElementClassNames);
		builder.append(", owningJobElementClassName=");
		builder.append(this.owningJobElementClassName);
		builder.append(", affectedElements=");
		builder.append(Arrays.toString(this.affectedElements));
		builder.append(", owningService=");
		builder.append(this.owningService);
		builder.append(", jobService=");
		builder.append(this.jobService);
		builder.append(", exception=");
		builder.append(this.exception);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Elapsed is now minus jobStartedAt: a job started at 1000 ms and checked at 6000 ms reports a
	 * 5000 ms interval; a failed push is logged as a warning.
	 */
	void updateElapsedTime() {
		if (getJob() != null) {
			long now = System.currentTimeMillis();
			long elapsed = now - this.jobStartedAt;
			getJob().setElapsedTime(new CIMDateTimeInterval(elapsed));
			try {
				updateJob(getJob().getCIMInstance(this.owningService));
			} catch (WBEMException e) {
				Logger logger = Logger.getLogger("com.ws.wbem.jserver");
				logger.log(Level.WARNING, "Failed to update ConcreteJob("
						+ getJobID() + " elapsed time", e);
			}
		}
	}

	public void updateJob(CIMInstance cimInstance) throws WBEMException {
		this.jobService.updateJob(cimInstance);
	}

	/**
	 * Each call pushes the instance twice, once inside updateElapsedTime and once here; failures
	 * are logged at INFO only.
	 */
	protected void updateServerJobPercentComplete(int percent) {
		Logger logger = Logger.getLogger("com.ws.wbem.jserver");
		if (getJob() != null) {
			getJob().setPercentComplete(new UnsignedInteger16(percent));
			updateElapsedTime();
			try {
				this.jobService.updateJob(getJob().getCIMInstance(this.owningService));

				logger.info("updated job " + getJobID() + " percent complete to: "
						+ percent);
			} catch (WBEMException e) {
				logger.log(Level.INFO, "Exception updating % complete in concrete job" + getJobID(), e);
			}
		}
	}

	/**
	 * SecurityContextHolder's context is per thread by default, so this must run on the job thread
	 * itself.
	 */
	protected void grantAuthentication() {
		SecurityContextHolder.getContext().setAuthentication(mAuthentication);
	}

	protected void removeAuthentication() {
		SecurityContextHolder.getContext().setAuthentication(null);
	}

	/**
	 * Executed on the daemon thread started by submitJob.
	 */
	@Override
	public void run() {
		markServerJobStarted(5);
		CIMObjectPath[] affectedElementsAfterTask = null;

		try {
			// Make sure the Authentication is available in the context holder.
			// Since our thread uses this context.
			grantAuthentication();

			affectedElementsAfterTask = jobTask();
			setAffectedElements(affectedElementsAfterTask);
		} catch (WBEMException e) {
			// A WBEMException is kept as is so its CIM errors reach getCIMErrors.
			exception = e;
		} catch (Exception e) {
			// Any other exception is wrapped as an other-failure error naming InvokeMethod, the
			// method name and the owning service's class.
			exception = GenericOperationErrors.getOtherFailureException(new CIMObjectPath(this.owningService.getObjectName()),
					String.format("Unexpected error: %s", e.getMessage()), "InvokeMethod", getMethodName());
		} finally {
			// Runs whether or not jobTask throws, so the worker thread never keeps the caller's
			// Authentication.
			removeAuthentication();
		}

		// Outside the try, so both success and failure are published before removal is scheduled.
		markServerJobDone();

		removeJob();
	}

	/** This is all that a extending class needs to do to run their task.
	 *  Exception should be thrown when there was a problem processing the task, 
	 *  its returned so the abstract class can populate the CIM_Error.
	 *  
	 * @return CIM_ObjectPath[] of any elements that are affected by a job, 
	 * 				should be null if none were affected.
	 * @throws WBEMException
	 */
	protected abstract CIMObjectPath[] jobTask() throws WBEMException;
	
	/**
	 * Reads the Authentication of whichever thread calls the constructor.
	 */
	private static Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

}
