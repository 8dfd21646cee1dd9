/*
 * Spring service that asks Windows data protection agents to quiesce and snapshot storage, and to
 * discover the luns and SMB shares they can protect. Snapshots come in two protocol generations.
 * createSnapshot_V1 sends lun ids and maps each answer back through a caller-supplied id-to-path
 * table. createSnapshot_V2 sends storage ids and files each answer under a prefix-stripped dataset
 * path through setQuiesceResult_Dpa, which keeps only the first result per path. Both build one
 * request and run it through an ExecutorCompletionService backed by DirectExecutor, then turn each
 * per-dataset status into a ZebiException in a map from path to list. Discovery picks the v1 lun
 * call or the v2 dataset call from the agent's reported versions.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.QuiesceHelper;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.CreateSnapshotRequest_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.CreateSnapshotResponse_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.CreateSnapshotTask_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.FindLunRequest_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.FindLunResponse_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.HostLunState_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V1_0.SnapshotStatus_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.CreateDatasetSnapshotRequest_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.CreateDatasetSnapshotResponse_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.CreateSnapshotTask_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.FindDatasetRequest_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.FindDatasetResponse_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.FindDatasetResult_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.SnapshotDatasetResult_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.ZebiRequestId_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.ZebiStorageId_V2;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered as the "dataProtectionAgentService" bean; collaborators are field-injected, and the
 * thread pool is created and destroyed by the lifecycle hooks below.
 */
@Service("dataProtectionAgentService")
public class DataProtectionAgentService extends BaseService {
    
	/**
	 * Supplies this node's host name, which both discovery paths send to the agent as the local
	 * node FQDN.
	 */
	@Autowired
	private SystemInfoService systemInfoService;

	/**
	 * Supplies the peer FQDN for peer discovery and the management GUID sent as arrayGuid in v2
	 * requests.
	 */
	@Autowired
	private ClusterService clusterService;
	
	/**
	 * Created by startService and shut down then nulled by stopService, so it only holds a pool
	 * between those two hooks.
	 */
	private ExecutorService quiesceThreadExec;

    /**
     * The initializer only holds until Spring injects the property. findZebiDatasets copies the
     * agent-reported priority onto each dataset when this is true; otherwise every discovered
     * dataset keeps priority 0.
     */
    @Value("${windows.dpa.support.dataset.usage.priority}")
    private boolean enabledDatasetUsagePriority = true;
    
    /**
     * shutdown() stops new submissions but lets running tasks finish. The field is then cleared so
     * a later start builds a fresh pool.
     */
    @PreDestroy
    public void stopService() {
		quiesceThreadExec.shutdown();
		quiesceThreadExec = null;
    	
    }
    
    /**
     * Runs through the PostInitialize hook once the bean is wired, and builds the pool that
     * stopService later shuts down.
     */
    @PostInitialize
    public void startService() {
    	SelsarioThreadFactory tFactory = new SelsarioThreadFactory("DPA");
    	// Daemon threads keep the pool from holding the JVM open at exit if stopService is never
    	// reached.
    	tFactory.setDaemon(true);
        // A cached pool starts threads on demand and reuses idle ones, so it has no fixed thread
        // count.
        quiesceThreadExec = Executors.newCachedThreadPool(tFactory);
    }
	
	/**
	 * Runs each task synchronously on the calling thread. submit() in the snapshot methods
	 * therefore finishes the whole agent call before returning, and take() returns at once.
	 * Because ExecutorCompletionService wraps the task in a future, an exception thrown by the
	 * task is stored and resurfaces from get() as an ExecutionException, not from submit().
	 */
	class DirectExecutor implements Executor {
		public void	execute(Runnable r) {
			r.run();
	    }
	}
	
	/**
	 * Carries a createSnapshot_V1 result together with the inputs that produced it, so a caller
	 * collecting several completions can tell which agent and lun list each map belongs to.
	 */
	class CreateSnapshotTaskResponse {
		public DataProtectionAgent agent;
		public String snapshotName;
		public HashMap<String, List<ZebiException>> quiesceResults;
		public List<String> zfsList;
	}
	
	/**
	 * Callable wrapper that runs createSnapshot_V1 with fixed arguments, so the call can be handed
	 * to an executor or completion service.
	 */
	class CreateSnapshotTask implements Callable<CreateSnapshotTaskResponse> {
		private final DataProtectionAgent agent;
		private final List<String> zfsList;
		private final String snapshotName;
		private final HashMap<String, String> idToPathMapping;
		
		public CreateSnapshotTask(DataProtectionAgent agent, List<String> zfsList, String snapshotName,
				HashMap<String, String> idToPathMapping) {
			this.agent = agent;
			this.zfsList = zfsList;
			this.snapshotName = snapshotName;
			this.idToPathMapping = idToPathMapping;
		}

		/**
		 * Always returns a response; createSnapshot_V1 reports failures inside the map instead of
		 * throwing for agent errors.
		 */
		public CreateSnapshotTaskResponse call() {
			HashMap<String, List<ZebiException>> quiesceResultsReturned = 
					createSnapshot_V1(agent, zfsList, snapshotName, idToPathMapping);
			CreateSnapshotTaskResponse response = new CreateSnapshotTaskResponse();
			response.agent = agent;
			response.zfsList = zfsList;
			response.snapshotName = snapshotName;
			response.quiesceResults = quiesceResultsReturned;
			
			return response;
		}
	}

	/**
	 * Asks a v1 agent to quiesce and snapshot the given lun ids. Returns a map from dataset path
	 * (looked up in idToPathMapping) to results. Every outcome is encoded as a ZebiException. A
	 * disabled agent, an unsupported version, a submit failure, or a failed or empty call gives
	 * every lun the same failure entry. Otherwise each lun status in the response gets its own
	 * entry.
	 */
	public HashMap<String, List<ZebiException>> createSnapshot_V1(
			DataProtectionAgent agent, List<String> zfsList, String snapshotName, 
			HashMap<String, String> idToPathMapping) {
		
		HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();
		
		if (agent.isEnable()) {

			// check compatibility
			if (agent.isVersionSupported("v1")) {
				DirectExecutor directExecutor = new DirectExecutor();
				CompletionService<CreateSnapshotResponse_V1> completionService =
						new ExecutorCompletionService<CreateSnapshotResponse_V1>(directExecutor);
				CreateSnapshotRequest_V1 request = new CreateSnapshotRequest_V1();
				request.application = agent.getApplicationType();
				request.backupType = agent.getBackupType(); 
	        	request.lunIds = zfsList;
	        	// backupCluster is true only when the agent was registered with the cluster server
	        	// type.
	        	request.backupCluster = agent.getServerType()==WindowsServer.SERVER_TYPE_CLUSTER;
				CreateSnapshotTask_V1 task = new CreateSnapshotTask_V1(agent, request);
				
				try {
					// With DirectExecutor the agent call happens inside this submit. Only a
					// failure to queue or start the task lands in this catch; errors raised by the
					// call itself are kept in the future.
					completionService.submit(task);
				} catch(Exception e) {
					logger.error("Unable to submit a task for creating snapshot on " + agent.getHostname(), e);
					ZebiException result = new ZebiException(
							"Unable to submit a task for creating snapshot on " + agent.getHostname(),
							ZebiErrorCode.EZEBI_QUIESCE_FAILED, e.getMessage());
			        for (String lunId : zfsList) {
			        	String datasetPath = idToPathMapping.get(lunId);
					    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
					}
					return quiesceResults;
				}
				
				try {
					// The single task has already completed, so take() does not block here.
					Future<CreateSnapshotResponse_V1> fut = completionService.take();
					CreateSnapshotResponse_V1 response = fut.get();
					// A null response means the agent call returned nothing. Every requested lun
					// is then marked with a connection failure.
					if (response==null) {
						logger.error("Unable to get response when asking {} to quiece luns", agent.getHostname());
						ZebiException result = new ZebiException(
								"connection to " + agent.getHostname() + " failed",
								ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
				        for (String lunId : zfsList) {
				        	String datasetPath = idToPathMapping.get(lunId);
						    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
						}
					} else {
						// Success is reported as EZEBI_QUIESCE_SNAPSHOT_RENAME_NEEDED, with the
						// agent's snapshot path as the message. COMMAND_NOT_ATTEMPTED becomes a
						// not-found failure, and any other code is passed on as
						// EZEBI_QUIESCE_FAILED with the agent's message and details. Luns absent
						// from snapResults get no entry and are only counted at the end.
						for (SnapshotStatus_V1 status : response.snapResults) {
							ZebiException exception = status.exception;
				        	String datasetPath = idToPathMapping.get(status.lunId);
						    if (exception.getZebiErrorCode() == ZebiErrorCode.COMMAND_SUCCEED) {
						    	ZebiException result = new ZebiException(status.snapshotPath,
						    			ZebiErrorCode.EZEBI_QUIESCE_SNAPSHOT_RENAME_NEEDED);
							    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
						    } else if (exception.getZebiErrorCode() == ZebiErrorCode.COMMAND_NOT_ATTEMPTED) {
						    	logger.debug("lun {} is not found on {}", status.lunId, agent.getHostname());
								ZebiException result = new ZebiException(
								    			"lun " + status.lunId + " is not found on " + agent.getHostname(),
								    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, exception.getDetails());
							    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
						    } else {
						    	logger.error("lun {} cannot be quiesced/snapshoted on {}:{}",
						    			status.lunId, agent.getHostname(), exception.getMessage());
								ZebiException result = new ZebiException(
								    			exception.getMessage(),
								    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, exception.getDetails());
							    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
						    }
						}
					}
				}
				catch(ExecutionException ee) {
					logger.error("Unable to ask " + agent.getHostname() 
							+ " to quiesce luns " + zfsList.toString() + ": " + ee.getMessage(), ee);
					ZebiException result = new ZebiException(
							"connection to " + agent.getHostname() + " timed out",
							ZebiErrorCode.EZEBI_QUIESCE_FAILED, ee.getMessage());
			        for (String lunId : zfsList) {
			        	String datasetPath = idToPathMapping.get(lunId);
					    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
					}
				}
				catch(InterruptedException ie) {
					logger.error("Unable to finish quiescing luns on " + agent.getHostname()
							+ ": " + ie.getMessage(), ie);
					ZebiException result = new ZebiException(
							"connection to " + agent.getHostname() + " is interrupted",
							ZebiErrorCode.EZEBI_QUIESCE_FAILED, ie.getMessage());
			        for (String lunId : zfsList) {
			        	String datasetPath = idToPathMapping.get(lunId);
					    // Only paths still without a result get the interruption failure, so
					    // statuses recorded before the interrupt are kept.
					    if (quiesceResults.get(datasetPath)==null) {
						    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
					    }
					}
				}
				catch(Exception oe) {
					logger.error("Unable to finish quiescing luns on " + agent.getHostname()
							+ ": " + oe.getMessage(), oe);
					ZebiException result = new ZebiException(
							"connection to " + agent.getHostname() + " failed",
							ZebiErrorCode.EZEBI_QUIESCE_FAILED, oe.getMessage());
			        for (String lunId : zfsList) {
			        	String datasetPath = idToPathMapping.get(lunId);
					    // As with interruption, an unexpected error, such as one thrown partway
					    // through the status loop, fills in only the paths that have no result
					    // yet.
					    if (quiesceResults.get(datasetPath)==null) {
						    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
					    }
					}
				}
			}
			else {
				logger.error("TDPS " + agent.getAgentVersion()+ " on "
						+ agent.getHostname() + " is not compatible with this Zebi");
				ZebiException result = new ZebiException(
		    			"TDPS " + agent.getAgentVersion() + " is not compatible",
		    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
		        for (String lunId : zfsList) {
		        	String datasetPath = idToPathMapping.get(lunId);
				    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
				}
			}
		}
		else {
			logger.info(agent.getHostname() + " quiescing is disabled in the Zebi App-Aware settings");
			ZebiException result = new ZebiException(
	    			"TDPS of " + agent.getHostname() + " is disabled",
	    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
	        for (String lunId : zfsList) {
	        	String datasetPath = idToPathMapping.get(lunId);
			    QuiesceHelper.addQuiesceResult(quiesceResults, datasetPath, result);
			}
		}
		// Counts requested luns with no map entry. For example, 5 lun ids and 3 recorded paths log
		// 2 unquiesced luns. Several ids sharing one path also shrink the map and raise this
		// count.
		int i = zfsList.size() - quiesceResults.size();
		if (i > 0) {
			logger.debug("Unable to quiesce " + i + " out of "
				+ zfsList.size() + " on " + agent.getHostname());
		}
		
		return quiesceResults;
	}

	/**
	 * v2 counterpart of createSnapshot_V1. A null agent, null or empty id list, or blank snapshot
	 * name throws at once. Otherwise it always returns a map keyed by prefix-stripped dataset
	 * path. The do/while(false) lets each failure branch break out to the single return. Results
	 * go through setQuiesceResult_Dpa, so the first entry for a path wins and later failure fills
	 * never overwrite it.
	 */
	public HashMap<String, List<ZebiException>> createSnapshot_V2(
			DataProtectionAgent agent, List<ZebiStorageId_V2> v2RequestIds, String snapshotName) {
		long startTime=System.currentTimeMillis();

		if (null == agent
		 || null == v2RequestIds || v2RequestIds.isEmpty()
		 || StringUtil.isWhite(snapshotName)) {
			throw new ZebiException("Invalid parameter passed to create snapshot (v2)");
		}

		HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();
		do {
			// A disabled agent gets a failure entry for every requested dataset, and no request is
			// sent.
			if (!agent.isEnable()) {
				logger.info(agent.getHostname() + " quiescing is disabled in the Zebi App-Aware settings");
				ZebiException result = new ZebiException(
						"TDPS of " + agent.getHostname() + " is disabled",
		    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}
			
			// check compatibility
			if (!agent.isVersionSupported("v2")) {
				logger.error("TDPS " + agent.getAgentVersion()+ " on "
						+ agent.getHostname() + " is not compatible with this Zebi");
				ZebiException result = new ZebiException(
		    			"TDPS " + agent.getAgentVersion() + " is not compatible",
		    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}

			// Same synchronous completion-service pattern as v1: submit runs the agent call, and
			// take() then returns the finished future.
			DirectExecutor directExecutor = new DirectExecutor();
			CompletionService<CreateDatasetSnapshotResponse_V2> completionService =
					new ExecutorCompletionService<CreateDatasetSnapshotResponse_V2>(directExecutor);
			CreateDatasetSnapshotRequest_V2 request = new CreateDatasetSnapshotRequest_V2();
			request.requestIds = v2RequestIds;
			request.arrayGuid = clusterService.getManagementGuid(false);
			request.clusterBackup = agent.getServerType()==WindowsServer.SERVER_TYPE_CLUSTER;
			request.application = agent.getApplicationType();
			request.backupType = agent.getBackupType();
			request.consistency = 1;
			// The caller's snapshot name travels as the snapshot set description, not as a name
			// field.
			request.snapshotSetDescription = snapshotName;
			CreateSnapshotTask_V2 task = new CreateSnapshotTask_V2(agent, request);
			
			try {
				// Reset just before submit, so the tookMs values logged below measure only the
				// agent call and not parameter checks or request building.
				startTime=System.currentTimeMillis();
				completionService.submit(task);
			} catch(Exception e) {
				logger.error("Unable to submit a task for creating snapshot on " + agent.getHostname(), e);
				logger.error("Unable to submit create snapshot task on {}, restfulApi_tookMs:{}", agent.getHostname(),
						System.currentTimeMillis()-startTime);
				ZebiException result = new ZebiException(
						"Unable to submit a task for creating snapshot on " + agent.getHostname(),
						ZebiErrorCode.EZEBI_QUIESCE_FAILED, e.getMessage());
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}
			
			try {
				Future<CreateDatasetSnapshotResponse_V2> fut = completionService.take();
				
				CreateDatasetSnapshotResponse_V2 response = fut.get();
				// A null response or a null snapResults array both mean the agent returned nothing
				// usable, so every requested dataset is marked failed.
				if (null == response || null == response.snapResults) {
					logger.error("Unable to get response when asking {} to quiece luns", agent.getHostname());
					ZebiException result = new ZebiException(
							"connection to " + agent.getHostname() + " may have failed, and returned empty results",
							ZebiErrorCode.EZEBI_QUIESCE_FAILED, "");
			        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
				} else {
			        // Iterates the request ids, not the agent's answers. Every requested dataset
			        // gets exactly one outcome, and any extra results the agent returns are
			        // ignored.
			        for (ZebiStorageId_V2 v2RequestId : v2RequestIds) {

			        	// Match up request datasets to result datasets
			        	SnapshotDatasetResult_V2 status = findv2SnapshotResult(v2RequestId, response.snapResults);
			        	// No result matched this request's dataset path. The dataset is recorded
			        	// as skipped, and processing moves on to the next request.
			        	if (!(null != status)) {
							logger.error("Unable to find request in response when asking {} to quiesce luns or shares",
									agent.getHostname());
							ZebiException result = new ZebiException(
									"Not attempted or missing snapshot response from " + agent.getHostname(),
									ZebiErrorCode.EZEBI_QUIESCE_FAILED,
									"Skipped snapshot for " + v2RequestId.zfsDatasetPath);

							// Map result back to client dataset path.
						    setQuiesceResult_Dpa(quiesceResults, v2RequestId.zfsDatasetPath, result);

			                continue;
			        	}
			        	
			        	// Process the valid result returned to create entries in the dpa quiesce results
						ZebiException exception = status.exception;
						// This placeholder is replaced in every switch branch, including default,
						// before it is stored.
						ZebiException result = new ZebiException("Unknown error");
						switch (exception.getZebiErrorCode()) {
						    // Besides the rename-needed marker, success records the owning client
						    // machine and the final snapshot name on the result for later restore.
						    case COMMAND_SUCCEED:
						    	result = new ZebiException(status.zfsSnapshotPath,
				    			ZebiErrorCode.EZEBI_QUIESCE_SNAPSHOT_RENAME_NEEDED);
						    	// Add quiesce status information needed for restore later
					    		QuiesceHelper.setQuiesceClientMachine(result, status.resultId.ownerMachine);
						    	QuiesceHelper.setFinalSnapshotName(result, status.zfsSnapshotFinalName);
								// Map result back to client dataset path.
					    		setQuiesceResult_Dpa(quiesceResults, v2RequestId.zfsDatasetPath, result);
					    		break;
						    // The agent did not find or attempt this dataset. It is stored as a
						    // failure, with the agent's details kept.
						    case COMMAND_NOT_ATTEMPTED:
						    	logger.debug("dataset {} is not found or attempted on {}", status.zfsSnapshotPath, agent.getHostname());
								result = new ZebiException(
								    			"lun " + status.zfsSnapshotPath + " is not found on " + agent.getHostname(),
								    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, exception.getDetails());
								// Map result back to client dataset path.
							    setQuiesceResult_Dpa(quiesceResults, v2RequestId.zfsDatasetPath, result);
							    break;
						    default:
						    	logger.error("dataset {} cannot be quiesced/snapshoted on {}:{}",
						    			status.zfsSnapshotPath, agent.getHostname(), exception.getMessage());
								result = new ZebiException(
								    			exception.getMessage(),
								    			ZebiErrorCode.EZEBI_QUIESCE_FAILED, exception.getDetails());
								// Map result back to client dataset path.
							    setQuiesceResult_Dpa(quiesceResults, v2RequestId.zfsDatasetPath, result);
							    break;
						}
					}
				}
			}
			catch(ExecutionException ee) {
				logger.error("Unable to ask " + agent.getHostname() 
						+ " to quiesce luns : " + ee.getMessage(), ee);
				logger.error("Unable to fut.get create snapshot task on {}, restfulApi_tookMs:{} ", agent.getHostname(),
						System.currentTimeMillis()-startTime);
				ZebiException result = new ZebiException(
						"connection to " + agent.getHostname() + " timed out",
						ZebiErrorCode.EZEBI_QUIESCE_FAILED, ee.getMessage());
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}
			catch(InterruptedException ie) {
				logger.error("Unable to finish quiescing luns on " + agent.getHostname()
						+ ": " + ie.getMessage(), ie);
				ZebiException result = new ZebiException(
						"connection to " + agent.getHostname() + " is interrupted",
						ZebiErrorCode.EZEBI_QUIESCE_FAILED, ie.getMessage());
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}
			catch(Exception oe) {
				logger.error("Unable to finish quiescing luns on " + agent.getHostname()
						+ ": " + oe.getMessage(), oe);
				ZebiException result = new ZebiException(
						"connection to " + agent.getHostname() + " failed",
						ZebiErrorCode.EZEBI_QUIESCE_FAILED, oe.getMessage());
		        addFailedQuiesceResults(quiesceResults, v2RequestIds, result);
		        break;
			}
		} while(false);
		
		return quiesceResults;
	}

	/**
	 * Linear scan for the first result whose zfsDatasetPath exactly equals the request's raw path.
	 * Null entries, entries without a resultId, and blank-path entries are skipped. A null array
	 * or no match returns null, which the caller treats as a skipped snapshot.
	 */
	private SnapshotDatasetResult_V2 findv2SnapshotResult(ZebiStorageId_V2 v2RequestId, SnapshotDatasetResult_V2[] snapResults) {
		do {
			if (null == snapResults) {
				logger.error("Invalid null snapresults to match");
				break;
			}
			for (SnapshotDatasetResult_V2 snapResult : snapResults) {
				if (null == snapResult || null == snapResult.resultId || StringUtil.isWhite(snapResult.resultId.zfsDatasetPath)) {
					logger.debug("Invalid snapshot result returned for {}, skipping result", v2RequestId.zfsDatasetPath);
					// Continue for invalid datasets!
					continue;
				}
				// If this result matches the path of the snapshot request, return it at once.
				if (snapResult.resultId.zfsDatasetPath.equals(v2RequestId.zfsDatasetPath)) {
					return snapResult; 
				}
					
        	}
		} while (false);
		// No matching result was found.
		return null;
	}


	/**
	 * Gives every request id the same failure result. A null result records nothing. Ids with a
	 * blank dataset path are logged and skipped, and setQuiesceResult_Dpa leaves paths that
	 * already have a result untouched.
	 */
	private void addFailedQuiesceResults(
			HashMap<String, List<ZebiException>> quiesceResults,
			List<ZebiStorageId_V2> v2RequestIds, ZebiException result) {
        
		do {
			if (null == result) {
				logger.error("Invalid result to set quiesce status, treating as skipped snapshot");
				break;
			}
			
	        for (ZebiStorageId_V2 v2RequestId : v2RequestIds) {
	        	if (StringUtil.isWhite(v2RequestId.zfsDatasetPath)) {
	        		logger.error("Invalid zfs path to log status, skipping quiesce, type:{} id:{} path:{}",
	        				v2RequestId.idType, v2RequestId.name, v2RequestId.zfsDatasetPath);
	        		continue;
	        	}
			    setQuiesceResult_Dpa(quiesceResults, v2RequestId.zfsDatasetPath, result);
			}
		} while (false);
		// Processing complete.
	}

	// returns true if successfully added
	private boolean setQuiesceResult_Dpa(Map<String, List<ZebiException>> quiesceResultsOut,
			String datasetPathIn, ZebiException resultIn) {
	
		// The key is the dataset path after ProtectedDataset.removeZfsDatasetPathPrefix. Blank
		// input, a null result, a blank stripped path, or an existing entry under that key all
		// return false without changes. The first result for a path therefore always wins, and the
		// callers here ignore the return value.
		do {
			if (StringUtil.isWhite(datasetPathIn)) {
				logger.error("Invalid zfs dataset path paassed to set QuiesceResult");
				break;
			}
			if (null == resultIn) {
				logger.error("Invalid result passed  to set QuiesceResult for " + datasetPathIn);
				break;
			}
			String zfsDatasetPathRlt = ProtectedDataset.removeZfsDatasetPathPrefix(logger, datasetPathIn); 
			if (StringUtil.isWhite(zfsDatasetPathRlt)) {
				logger.error("Invalid zfs path passed  to set QuiesceResult for " + datasetPathIn);
				break;
			}
			// If an entry already exists, skip it (log it).
			if (null != quiesceResultsOut.get(zfsDatasetPathRlt)) {
				logger.debug("Duplicate zfs dataset path passed to set QuiesceResult : " + datasetPathIn);
				break;
			}

			QuiesceHelper.addQuiesceResult(quiesceResultsOut, zfsDatasetPathRlt, resultIn);
			
			// Successfully added
			return true;
		} while (false);
		// Looks like we had a problem, return not added.
		return false;
	}

	/* findAgentDatasets
	 * 		"Factory" protected dataset object builder dispatcher
	 * Once a connection to an agent has been established, return
	 * 	 the datasets (luns or shares) that are discorvered for
	 *  	the agent.
	 */
	public Map<String, ProtectedDataset> findAgentDatasets(
			DataProtectionAgent agent, Hashtable<String, String> smbServerNamesIn) {

		// Return with no datasets if unavailable agent
		//   or one that can't discover its datasets
		Map<String, ProtectedDataset> pathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
		// A disabled agent yields the empty map from allocatePathToDatasetMap; no discovery call
		// is made.
		if (!agent.isEnable()) {
			return pathToDatasetMap;
		}

		// If we have a legacy v1 agent only without support for
		//  generic clients, take the deprecated call path.
		if (agent.isVersionSupported("v1")
		 && !agent.isVersionSupported("v2")) {
			// Used only by agents that report v1 but not v2. Their luns are discovered with the
			// older lun-id call and wrapped as volumes.
			List<String> lunList = new ArrayList<String>();

			// Add the local lun list and the peer list 
			lunList.addAll(findZebiLuns(agent, HAService.LOCAL_NODE));
			// Peer luns are added only when haSupported() is true. Luns seen by both nodes
			// collapse to one map entry in convertToPathDatasetMap.
			if (haSupported()) {
				lunList.addAll(findZebiLuns(agent, HAService.PEER_NODE));
			}

			return convertToPathDatasetMap(lunList, agent.getId());
		}

		// Agent supports v2 or greater, possibly dataset and share
		//  dataset discovery. Send call down common input parameters.
		if (agent.isVersionSupported("v2")) {
			// An agent reporting neither v1 nor v2 skips both branches and gets the empty map.
			pathToDatasetMap = findZebiDatasets (agent, smbServerNamesIn);
		}

		return pathToDatasetMap;
	}

	/**
	 * Builds a ProtectedVolume per lun id, keyed by the raw lun id and tied to agentId, with an
	 * empty string as the second constructor argument. A repeated id replaces the earlier entry.
	 */
	private Map<String, ProtectedDataset> convertToPathDatasetMap(List<String> zfsLunIdList, Long agentId) {

		Map<String, ProtectedDataset> pathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
		for (String zfsLunId : zfsLunIdList) {
	    	pathToDatasetMap.put(zfsLunId, new ProtectedVolume(zfsLunId, "", agentId)); 
		}

		return pathToDatasetMap;
	}

	/* findZebiLuns (v1)
	 * DPA storage discovery (v1 only)
	 */
	private List<String> findZebiLuns(DataProtectionAgent agent, boolean local){

		// The enable and v1-only check is repeated here, so a direct call with any other agent
		// returns an empty list without contacting it.
		List<String> lunList = new ArrayList<String>();

		if (agent.isEnable()
		 && agent.isVersionSupported("v1")
		 && !agent.isVersionSupported("v2")) {

			// Construct find lun request for v1
			FindLunRequest_V1 request = new FindLunRequest_V1();
			// The local search names this node's host; the peer search names the cluster peer's
			// FQDN.
			request.zebiNodeFqdn = (local) ? systemInfoService.getSystemHost().toString() : clusterService.getPeerFQDN();
			request.zebiNodeId = "";
			request.lunIds = new ArrayList<String>();
			// The single "*" id asks for every lun. The echoed "*" entry in the reply is skipped
			// below.
			request.lunIds.add("*");
			request.clusterSearch = agent.getServerType()==WindowsServer.SERVER_TYPE_CLUSTER;
			// make REST call
			FindLunResponse_V1 response = agent.findZebiLun(request);

			// parse results into a list
			for (HostLunState_V1 lun : response.findResults) {
				// Any status other than success or requested-lun-not-found throws the agent's own
				// exception and stops discovery; luns collected so far are discarded with it.
				if (lun.exception != null 
						&& lun.exception.getZebiErrorCode() != ZebiErrorCode.COMMAND_SUCCEED 
						&& lun.exception.getZebiErrorCode() != ZebiErrorCode.E_TDPA_REQUESTEDLUN_NOTFOUND) {
					throw lun.exception;
				}
				// The agent's stored exception is cleared for each entry that passes the error
				// check, including not-found entries.
				agent.setException(null);
				if ("*".equals(lun.lunId)) {
					continue;
				}
				lunList.add(lun.lunId);
			}
		}

		return lunList;
	}

	/*
	 * findZebiDatasets
	 * DPA discovery Lun discovery implementation for DPA v2.
	 * This includes dataset and share discovery
	 */
	public Map<String, ProtectedDataset> findZebiDatasets (
			DataProtectionAgent agent, Hashtable<String, String> smbServerNamesIn) {

		// Return empty dataset map if the agent is down or unsupported
		Map<String, ProtectedDataset> pathToDatasetsFound = new HashMap<String, ProtectedDataset>();
		// Guards direct callers: only enabled v2 agents are contacted, and others get an empty
		// map.
		if (!agent.isEnable()
		 || !agent.isVersionSupported("v2")) {
			return pathToDatasetsFound;
		}

		FindDatasetRequest_V2 request = new FindDatasetRequest_V2();
		request.requestIds = new ArrayList<ZebiRequestId_V2>();
		// One share wildcard request of type 2 goes out per SMB server name, in the form
		// \\server\*. Only the keys of the table are used.
		for (String serverName : smbServerNamesIn.keySet()) {
			ZebiRequestId_V2 requestId = new ZebiRequestId_V2(
					String.format("\\\\%s\\*", serverName),
					2);
			request.requestIds.add(requestId);
		}
		// Add the request id for the block (lun) namespace.
		ZebiRequestId_V2 requestId = new ZebiRequestId_V2("*", 1);
		request.requestIds.add(requestId);

		// add source and peer if applicable
		request.zebiNodeFqdns = new ArrayList<String>();
		request.zebiNodeFqdns.add(systemInfoService.getSystemHost().toString());
		// The peer is added only when its FQDN is non-blank, so standalone systems send just the
		// local node.
		if (!StringUtil.isWhite(clusterService.getPeerFQDN())) {
			request.zebiNodeFqdns.add(clusterService.getPeerFQDN());
		}
		request.arrayGuid = clusterService.getManagementGuid(false);
		request.clusterSearch = agent.getServerType()==WindowsServer.SERVER_TYPE_CLUSTER;

		// Find all the datasets that match the given discovery request.
		FindDatasetResponse_V2 response = agent.findZebiDataset(request);

		// look through the array of results to transform the ones without errors into udata objects
		ProtectedDataset datasetFound = new ProtectedVolume();
		Set<String> zfsLunIdSet = new HashSet<String>();
		for (FindDatasetResult_V2 findResult : response.findResults) {

			ProtectedDataset.traceFindDatasetResult(logger, findResult, agent, "just discovered");

			// For the purposes of dataset discovery, ignore ids that have not been found.
			if (findResult.exception != null) {
				if (findResult.exception.getZebiErrorCode() != ZebiErrorCode.COMMAND_SUCCEED
			      && findResult.exception.getZebiErrorCode() != ZebiErrorCode.E_TDPA_REQUESTEDLUN_NOTFOUND ) {
					logger.debug("UIAA: Aborting on unexpected storage discovery error");
					throw findResult.exception;
				}
				if (findResult.exception.getZebiErrorCode() == ZebiErrorCode.E_TDPA_REQUESTEDLUN_NOTFOUND) {
					agent.setException(null);
					if (null != findResult.resultId) {
						logger.debug("UIAA: Skipping not found dataset {}", findResult.resultId.name);
					}
					continue;
				}
			}

			agent.setException(null);

			// A result without a resultId cannot be typed or keyed, so it is skipped after the
			// agent's exception has been cleared.
			if (null == findResult.resultId) {
				logger.error("UIAA: unexpected null resultId returned from agent {}, skipping", agent.getHostname());
				continue;
			}

        	// Derive a dataset object depending on the result type returned (1 = lun, 2 = share).
			datasetFound = null;
    		// Unknown id types leave datasetFound null, so nothing is added for them.
    		switch (findResult.resultId.idType) {
    			case 1: {
					ProtectedVolume protectedVolume = new ProtectedVolume();
					protectedVolume.setZfsLunId(findResult.resultId.name);
					protectedVolume.setZfsDatasetPath(findResult.resultId.zfsDatasetPath);
					
					// Track all volumes enumerated.
					zfsLunIdSet.add(protectedVolume.getZfsLunId());

					datasetFound = protectedVolume;
	        		break;
    			}
    			case 2: {
    				ProtectedShare protectedShare = new ProtectedShare();
    				protectedShare.setUncPath(findResult.resultId.name);

    				datasetFound = protectedShare;
	        		break;
    			}
    			default: {
    				logger.debug("Unknown dataset id type found, skipping dataset {} id:{}",
    						findResult.resultId.name, findResult.resultId.idType);
    			}
	    	} 
    		// Add the dataset to the enumarated dataset list
    		// Make sure we return the results by the same name "key"
    		// used when located a dataset by name (e.g. lun dataset path names)
    		if (null != datasetFound) {
    			// The key comes from the dataset itself, so entries here match the keys used when
    			// a dataset is later looked up by name.
    			String keyNameFound = datasetFound.generateDatasetMapKey();

    			// Default the dataset agent priority
    			datasetFound.setPriority(0);
    			// If the dataset usage priority is enabled, parse it from the discovery result
    			if (enabledDatasetUsagePriority) {
    				datasetFound.setPriority(findResult.priority);
    			}

        		if (!StringUtil.isWhite(keyNameFound)) {
        			// When two results produce the same key, the first is kept and the later one
        			// is logged and dropped.
        			if (pathToDatasetsFound.containsKey(keyNameFound)) {
        				logger.error("Detected dataset with a mapping to a previously enumerated name:{}-{}. Please remove this extra dataset mapping on the Windows machine({}).",
        						keyNameFound, findResult.resultId.name, findResult.resultId.ownerMachine);
		    			continue;
        			}else {
        				// Add the agent id to the uiaa protected dataset it can be found again.
	        			datasetFound.addDpAgentId(agent.getId());

	        			pathToDatasetsFound.put(keyNameFound, datasetFound);
	        			ProtectedDataset.traceProtectedDataset(logger, datasetFound, "findZebiDatasetsV2");
        			}
        		} else {
        			logger.error("Unexpected empty key for discovered dataset {}", findResult.resultId.name);
        		}
    		} 
    	}

		// Save off the initiators reported by the agent
		if (response.initiators != null) {
			agent.setInitiatorList(response.initiators);
		}

		// The list of datasets found has been complted, return the datasets found.
		return pathToDatasetsFound;
	}

	/**
	 * Applies the same enable and v2 checks as findZebiDatasets and then delegates to it, so it
	 * returns either that method's map or an empty one.
	 */
	public  Map<String, ProtectedDataset> findZebiDatasets_V2 (
			DataProtectionAgent agent, Hashtable<String, String> smbServerNames) {

		Map<String, ProtectedDataset> datasetsFound = new HashMap<String, ProtectedDataset>();

		// Ensure the agent is available and supports appropriate version.
		if (agent.isEnable()
		 && agent.isVersionSupported("v2")) {
			return findZebiDatasets (agent, smbServerNames);
		}

		// Return empty dataset list if the request could not be completed.
		return datasetsFound;
	}

	/*
	 * Legacy lun discovery for v1-only agents using the dataset factory method.
	 */
	public  Map<String, ProtectedDataset> findZebiLuns_V1 (DataProtectionAgent agent) {

		// Return empty dataset map unless the agent is enabled and v1-only
		if (agent.isEnable()
		 && agent.isVersionSupported("v1")
	   	 && !agent.isVersionSupported("v2")) {
			// Passing null for the SMB server names is fine here, because the v1-only branch of
			// findAgentDatasets never reads them.
			return findAgentDatasets (agent, null);
		}

		return ProtectedDataset.allocatePathToDatasetMap();
	}
	
	/**
	 * Returns the scan outcome as a ZebiException value instead of throwing. A null agent gives an
	 * invalid-parameter result, and a disabled or non-v2 agent gives EZEBI_HOST_UNREACHABLE.
	 * Otherwise the agent's own result is returned, and any exception from the call is wrapped
	 * with the host name.
	 */
	ZebiException rescanHba(DataProtectionAgent agent) {
		ZebiException result = new ZebiException("Unexpected scan hba error");
		do {
			if (null == agent) {
				result = new ZebiException("Invalid parameter passed to rescan HBAs (v2)");
				break;
			}
			try {
				long startTime = System.currentTimeMillis();
				// If the agent is not configured or disabled, return scan not required/supported.
				if (!agent.isEnable()
				 || !agent.isVersionSupported("v2")) {
					logger.debug(agent.getHostname() + " agent is disabled or the wrong version in the webui App-Aware settings, unable to scan hba");
					// Unable to continue the task without a supported agent.
					result = new ZebiException(
							"DPS of agent " + agent.getHostname() + " is disabled or unsupported.", 
							ZebiErrorCode.EZEBI_HOST_UNREACHABLE, "");
					break;
				}
				// Ask the agent to rescan its hba's
				result = agent.rescanHba();
				logger.debug("Rescan HBA on {}, took: {}ms result: {}",
						agent.getHostname(), System.currentTimeMillis() -startTime, result.toString());
			}
			catch(Exception ex) {	
				// Log the failure and return it as the result.
				logger.debug("WinDPS detected unexpected error returned from scanning the host HBA", ex);
				result = new ZebiException(
						String.format("Failed to successfully issue rescan HBAs on windows host %s",
								agent.getHostname()),
								ex);
				break;
			}
		} while (false);

		return result;
	}
}
