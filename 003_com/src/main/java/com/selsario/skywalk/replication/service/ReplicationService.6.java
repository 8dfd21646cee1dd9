package com.selsario.skywalk.replication.service;

import com.selsario.common.io.OutOfRangeException;
import com.selsario.common.io.OutputStreamCreator;
import com.selsario.common.io.SkipOutputStream;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.LoggableByteArray;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import javax.net.SocketFactory;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;

@RemotingDestination
public class ReplicationService implements IReplicationService,
												   ISchedulerInterface,InitializingBean{

	@Logging
    private Logger logger;


    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    @Qualifier("secured-socket-factory")
    private SocketFactory securedSocketFactory;

    @Autowired
	@Qualifier("plan-socket-factory")
	private SocketFactory planSocketFactory;

    @Autowired
    private InetAddressService inetAddressService;

	// Size of the buffer used to copy data from the zfs send stream to the socket.
	private int bufferSize = 1024 * 128;

	/**
	 * Used both as the connect timeout and as the read timeout for the target's flag byte.
	 */
	@Value("${replication.conn.timeout}")
	private int CONNECT_TIMEOUT = 10000;

	@Value("${replication.compression.enabled:true}")
	private boolean enableCompression;


	/**
	 * Both maps are keyed by getCompositeKey of pool name and config id.
	 */
	private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess>();
	private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus>();



	public void abandonReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
		ReplicationTask task = taskEntry.getTask();
		logger.debug("Abandoning replication task {}.", task);
		disposeSendResouce(taskEntry);
		logger.debug("Abandoning replication task {} has completed.", task);
	}

	public void abandonReplicationProcess(ReplicationProcess process, boolean notify) {
		ReplicationConfig config = process.getConfig();
		String uuid =  getCompositeKey(config.getPoolName(), config.getId());
		logger.debug("Abandoning replication process {}.", process);
		if (notify) {
			String message = "Replication from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + " abandoned.";
			String details = "This may be due to pool switch over.";
			String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
			sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_ABANDONED, null, uuid, targetEntity, message, details, null, config);
		}


	}

	public void pauseReplicationProcess(ReplicationProcess process, TaskEntry taskEntry, boolean notify) {

		logger.info("Pausing replication process {}.", process);
		ReplicationConfig config = process.getConfig();
		ReplicationStatus status = process.getStatus();
		// PAUSING is set before resources are released; PAUSED only after the DB is updated.
		status.setCurrentStatus(ReplicationStatus.State.PAUSING);
		if (null != taskEntry) {
			disposeSendResouce(taskEntry);
		}


		try {
			// A failure to reach the remote target does not stop the local pause.
			getReplicationTargetService(config.getPeerGuid(),config.getRemoteHost());
		} catch (Exception e) {
			// The remote target may not be reachable; the failure is ignored.
			logger.warn("Ignore Failed in pause replication at remote target location Host:'" + config.getRemoteHost()
					+ "', Pool:'" + config.getRemotePoolName()
					+ "', Project:'" + config.getRemoteProjectName() + "'.");
		}

		ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
		// The pause is stored on the config read from the DB, not on the in-memory config, before
		// the tasks are saved.
		dbConfig.setPaused(true);
		replicationConfigService.updateReplicationConfig(dbConfig);

		//Store the tasks back to DB.
		List<ReplicationTask> tasks = process.getTaskList();
		if (null != tasks && tasks.size() > 0) {
			synchReplicationTasksToDb(tasks);
		}

		String compositeKey = getCompositeKey(config.getPoolName(), config.getId()) ;
		// Both maps change under this lock, so code synchronizing on this service sees a process
		// in at most one of them. Only a process that was active is moved to the inactive map.
		synchronized (this) {
			status.setCurrentStatus(ReplicationStatus.State.PAUSED);
			if (null != activeReplicationGroup.remove(compositeKey)) {
				inactiveReplicationGroup.put(compositeKey, process.getStatus());
			}
		}

		// Cleared after the move so the inactive status holds no reference to the process.
		status.setProcess(null);

		if (notify) {
			String message = "Replication from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + " paused.";
			String desc = "Initiated by the user to pause this replication.";
			String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
			sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_PAUSED, null, compositeKey, targetEntity, message, desc, status, config);
		}
	}


	/*
	 *
	 * This Creator class is to create a socket and get the socket's OutputStream lazily.
	 */
	
	public class DelaySocketCreator implements OutputStreamCreator {

		final ReplicationChannel channel;
		final TaskEntry taskEntry;
		final ReplicationConfig config;
		
		public DelaySocketCreator(ReplicationChannel channel, TaskEntry taskEntry, ReplicationConfig config){
			this.channel=channel;
			this.taskEntry = taskEntry;
			this.config = config;
		}

		@SuppressWarnings("resource")
		@Override
		public OutputStream createOutputStream() throws IOException {
			Socket socket = null;
			OutputStream os = null;

			ReplicationTask task = taskEntry.getTask();
			
			SocketFactory factory = channel.isSecured() ? securedSocketFactory : planSocketFactory;

			logger.trace("Using SocketFactory {}.", factory);

			try {
				socket = getNextSocket(factory,task, channel, config);
				
				// A null socket means no target IP connected, which is reported as a network error
				// rather than an IOException.
				if (socket == null) {
					logger.error("Failed to connect to {} at port {}.", task.getDstDataSet(), channel.getReceivePort());

					throw new ReplicationException(
							ReplicationException.ReplicationErrorCode.NETWORK_ERROR,
							" Unable to connect to Replication Target.");
				}

				logger.debug("Socket for sending is created to IP:{} and port:{}",socket.getInetAddress(),socket.getPort());
				
				
				// Kept on the task entry so startSendStream's finally block closes it whatever
				// happens.
				taskEntry.setSocket(socket);

				os = socket.getOutputStream();

				logger.info("Replication from " + task.getSrcDataSet()
						+ " to " + task.getDstHostName()+":"+channel.getReceivePort()+"[" + Integer.toHexString(channel.getReceivePort())+"] using local port " + taskEntry.getSocket().getLocalPort()+"[" + Integer.toHexString(taskEntry.getSocket().getLocalPort())+"]");
				return os;
				
			} catch (IOException e) {
				logger.error("Failed to connect to {} at port {}.", task.getDstDataSet(), channel.getReceivePort());
				throw e;
			}
		}
	}
	/**
	 * Builds the connect order: last used IP, then the IP the target host name resolves to, then
	 * the other target networks in list order. Returns the first socket that both connects and
	 * passes verifyTargetGuid, or null when every IP fails or there are no target networks.
	 */
	private Socket getNextSocket(SocketFactory socketFactory, ReplicationTask replicationTask, ReplicationChannel replicationChannel, ReplicationConfig config) {

		Socket sendSocket = null;
		String targetHost = replicationTask.getDstHostName();
		String targetHostIp = "";
		try{
			targetHostIp = inetAddressService.getByName(targetHost).getHostAddress();
		}catch(Exception e){
			logger.error("Target host '"+targetHost+"' cannot be resolved to a valid IP address.");
		}

		logger.trace("In getNextSocket target Host IP:{}.",targetHostIp);
		String lastUsedIp = null;
		boolean targetHostMatch = false;
		List<ReplicationNetwork> targetNetworks = replicationTask.getTargetNetworks();
		List<String> replicationIps = new ArrayList<String>();
		if(targetNetworks!=null && targetNetworks.size() > 0){
			for (ReplicationNetwork net : targetNetworks) {
				// This check comes before the management check, so a last used IP is still tried
				// first even on an ARRAY_MANAGEMENT network. An IP listed on several networks is
				// added once per network.
				if(!StringUtil.isEmpty(config.getLastUsedIp()) && config.getLastUsedIp().equals(net.getIpAddress())){
					lastUsedIp = net.getIpAddress();
				} else if (net.getType() == ReplicationNetwork.IpType.ARRAY_MANAGEMENT) {
					// Do not replicate on management interface
					continue;
				} else if(net.getIpAddress().equals(targetHostIp)){
					// The target host IP is put in front of the other replication IPs after the loop.
					targetHostMatch = true;
				}else{
					replicationIps.add(net.getIpAddress());
				}
			}
		}
		if (targetHostMatch){
			logger.trace("Prioritizing configured host IP: {}",targetHostIp);
			// Inserted before the last used IP is inserted at 0, so the final order puts the last
			// used IP first and this one second. If name resolution failed, targetHostIp is "" and
			// this never matches.
			replicationIps.add(0,targetHostIp);
		}
		if(lastUsedIp != null){
			logger.debug("Prioritizing last used IP: {}", lastUsedIp);
			replicationIps.add(0,lastUsedIp);
		}

		for(String replicationIp: replicationIps){
			try{
				logger.trace("getNextSocket Try to connect to {} with timeout:{} ms.",replicationIp,CONNECT_TIMEOUT);
				sendSocket = ConnectionUtil.connect(replicationIp, replicationChannel.getReceivePort(), replicationChannel.getToken(), socketFactory, CONNECT_TIMEOUT);
				verifyTargetGuid(sendSocket, replicationIp);
				logger.debug("connected to target ip:{}, port:{}", replicationIp,replicationChannel.getReceivePort());
				// Stored on the config so the next task on this process tries the same IP first.
				config.setLastUsedIp(replicationIp);
				break;
			}catch(IOException e){
				// Only set when connect succeeded and the GUID check then failed; the socket is
				// closed so it is not leaked before the next IP is tried.
				if (sendSocket != null) {
					// No need to reset Timeout since we are moving on.
					try {
						sendSocket.close();
					} catch (IOException ioe) {
						logger.debug("Error when closing socket to IP: {}", replicationIp);
					}
					sendSocket = null;
				}
				logger.warn("Error connecting to target ip:{}, port:{}, trying next ip",replicationIp,replicationChannel.getReceivePort());
			}
		}
		return sendSocket;
	}

	/****
	 * This method is used to verify that the target the connection is made to is the expected target.
	 * Before the actual replication passes data, the target sends a 1 byte flag.
	 * If the flag is 1, then this connection is not attached to the target we expect to connect to.
	 * @param sendSocket the connected socket
	 * @param ipAddress the target IP, used for logging
	 * @throws IOException if the check fails
	 */
	private void verifyTargetGuid(Socket sendSocket, String ipAddress) throws IOException {
		byte[] sizeBytes = new byte[1];
		 // The same timeout bounds the wait for the flag byte, so a target that never sends it
		 // fails with a timeout and the next IP is tried. The timeout stays set on a socket that
		 // passes.
		 sendSocket.setSoTimeout(CONNECT_TIMEOUT);
		int ret = sendSocket.getInputStream().read(sizeBytes);
		// read on a one-byte array blocks until a byte arrives or EOF, so ret is 1 or -1 here. Any
		// flag value other than 1 counts as a pass.
		if(ret < 0 || sizeBytes[0]==1){ // either stream is already at the EOF or 1st byte is of 1.
			logger.debug("Target host management GUID check failed for IP: {}.",ipAddress);
			throw new IOException("Target host management GUID check failed for IP" + ipAddress);
		}
		logger.debug("Target host management GUID check successful for IP: {}.",ipAddress);
	}



	/**
	 * Requires status to have a process, because its config is read first. Sets SENDING before any
	 * stream is created.
	 */
	protected void startSendStream(ReplicationChannel channel, TaskEntry taskEntry, ReplicationStatus status, String uuid) {

		ReplicationTask task = taskEntry.getTask();
		ReplicationConfig config = status.getProcess().getConfig();


		InputStream is = null;
		OutputStream os = null;
		SkipOutputStream skipOs = null;

		OutputStreamCreator creator = new DelaySocketCreator(channel,taskEntry,config);
		
		status.setCurrentStatus(ReplicationStatus.State.SENDING);

		try {
			// Resume an existing send stream if there is one.
			ZFSSend sender = taskEntry.getZfsSend();

			// A stored sender means an earlier attempt on this task entry was interrupted, so the
			// buffered stream is restarted from the channel's starting position instead of sending
			// again from the beginning.
			if (sender != null) {

				try {
					skipOs = taskEntry.getSkipOs();

					// Try to recover stream
					IOException restartIoe = null;
					for(int restartTries = 0; restartTries < 10 ; ++restartTries) {

						try {
							// An OutOfRangeException is rethrown past the retry handling to the
							// catch at 336, which drops the buffered stream and starts a new zfs
							// send.
							skipOs.restartFrom(creator, channel.getStartingPosition());
						} catch (OutOfRangeException oore) {
							// Skip count out of range of the buffered zfs send data.
							throw oore;
						}

						restartIoe = skipOs.fetchIOExcpetion();
						if (null == restartIoe) break;

						logger.debug("Failed to restart replication stream.", restartIoe);
						logger.info("Retrying the resume replication task {}, restart try count={}.", task, restartTries);
						status.addDataSent(0L);
						throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, restartIoe);
					}

					if (null != restartIoe) throw restartIoe;

					is = taskEntry.getZfsIs();
					os = taskEntry.getReplicationOs();
				} catch (OutOfRangeException oore) {
					logger.error("Unable to resume replication from existing bufferred stream.", oore);
					// Clears the stored send resources so the task entry does not keep the stream
					// that cannot be resumed.
					disposeSendResouce(taskEntry);
					// Fall back to a new send stream.
					sender = null;
				}
			}

			if (sender == null)
			{
				try {
					sender = new ZFSSend();
					taskEntry.setZfsSend(sender);
					logger.debug("Creating ZFS send stream for the task:{}", task);
					// A non-empty clone origin makes the send start from that origin.
					boolean fromOrigin = !StringUtil.isEmpty(task.getCloneOrigin());

					// Kernel compression is controlled by replication.compression.enabled.
					logger.info("Kernel compression is {}",enableCompression);

					is = sender.createSendStream(task.getSrcDataSet(), task.getStartSnapshot(), task.getEndSnapshot(),
							false, task.isIncludeSnapshot(), fromOrigin, false,
							false, task.getReceiveCheckPoint(),enableCompression);
					taskEntry.setZfsIs(is);
					logger.debug("ZFS send stream is created.");
					
					long startingPos = channel.getStartingPosition();

					logger.debug("Starting sending data from position={}.", startingPos);
					
					skipOs = new SkipOutputStream(creator, startingPos ,getCacheSize());
					taskEntry.setSkipOs(skipOs);

					switch (task.getCompression()) {
						case GZIP:
							logger.debug("Chain the output stream through GZIP compressor.");
							os = new GZIPOutputStream(skipOs);
							break;
						default:
							logger.debug("No GZIP compression is configured.");
							os = skipOs;
							break;
					}

					taskEntry.setReplicationOs(os);
				}
				catch (ReplicationException re) {
					logger.warn("Failed to create zfs send process. error:{}",re.getMessage());
					throw re;
				}
				catch (ZFSException ze) {
					logger.error("ZFS create send error.", ze);
					// A missing source dataset marks the task completed and returns normally
					// instead of failing it.
					if (ze.getCode() == ErrorCode.EZFS_NOENT) {
						logger.error("ZFS create send error. dataset {} not exist",task.getSrcDataSet());
						task.setCompleted(true);
						return;
					}
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, ze);
				} catch (IOException e) {
					logger.error("Failed to create and initialize the send process.", e);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
				}
			}


			// stream data to socket
			byte[] buffer = null;

			//Give a try to the requested (or default) buffer size.
			try {
				// 128 KB by default; an allocation failure falls back to 4 KB instead of failing
				// the task.
				buffer = new byte[bufferSize];
			} catch (OutOfMemoryError me) {
				logger.warn("Not enough memory for creating buffer at size {} KB. Using 4KB only.", bufferSize / 1024);
				buffer = new byte[4096];
			}

			logger.trace("Created buffer at size {} KB.", buffer.length / 1024);

			int size = 0;
			long count = 0;
			int logDelay = 500;
			long logCount = 0;

			logger.debug("Replication start streaming data to {} for the dataset:{}.", task.getDstHostName(), task.getSrcDataSet());

			while (true) {

				try {
					size = is.read(buffer);
				} catch (IOException e) {
					logger.error("Fail reading from ZFS Send prococess.", e);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
				}

				if (size < 0) {
					// Closing finishes the GZIP trailer when compression is on and closes the skip
					// stream under it.
					os.close();
					break;
				}

				count += size;

				if (logger.isTraceEnabled()) {
					// The check uses the value before decrement, so values 500 down to 0 pass and
					// the 502nd read logs. The bytes of 501 reads are reported; the logging read's
					// own bytes are not added.
					if (logDelay-- < 0) {
						logger.trace("====> Read {} bytes from zfs send. percent complete={}.", logCount, status.getPercentComplete());
						logDelay = 500;
						logCount = 0;
					} else {
						logCount += size;
					}
				}
				
				try {
					os.write(buffer, 0, size);

					// Check for a write error recorded by the skip stream.
					IOException writeException = skipOs.fetchIOExcpetion();

					if (null != writeException) throw writeException;

					// Counters only advance after a write with no recorded error.
					status.addDataSent(size);
					task.addDataSentForTask(size);
				} catch (IOException e) {
					logger.error("Fail writing to remote at posistion {}.", count, e);
					if (isDumpDebugData()) {
						logger.debug("Data in zfs send buffer:");
						LoggableByteArray lba = new LoggableByteArray(buffer, 0, size, status.getDataSent());

						while (lba.hasNext()) {
							logger.debug(lba.next());
						}

						logger.debug("Data in stream send buffer:");

						lba = skipOs.genLoggableBufferArray();
						while (lba.hasNext()) {
							logger.debug(lba.next());
						}
					}

					status.addDataSent(0L);

					throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, e);

				}

			}

			logger.trace("ZFS sender done. wait for 5sec");
			int ret = 0;
			try {
				// Waits at most 5 seconds. If the wait or the return code fails, ret stays 0 and
				// the send is treated as successful.
				sender.waitFor(5000);
				ret = sender.getReturnCode();
			} catch (Exception e) {
				logger.warn("Unable to get zfs send return code for:{}.", task, e);
			}
			
			logger.trace("startSendStream: ZFS send returned {}", ret);
			if (ret != 0) {
				String errDesc = sender.getErrorDescription();
				logger.error("ZFS send createSendStream error code={} and description:{}", sender.getErrorCode(), errDesc);
				// The error text prefix decides the error code: "incremental source" means the
				// start snapshot is gone, "target" means the end snapshot is gone. Other nonzero
				// codes are only logged.
				if (errDesc.startsWith("incremental source")) {
					logger.debug("Replication task {} start snapshot {} missing .", task, task.getStartSnapshot());

					throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING,
							"start snapshot missing. error:" + errDesc);
				}
				if (errDesc.startsWith("target")) {
					logger.error("Missing end snapshot the for the task:{}", task);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING, errDesc);
				}
			}

			logger.debug("Sent {} bytes through a single socket connection for the dataset:{}.", count, task.getSrcDataSet());

		} catch (ReplicationException re) {
			throw re;
		} catch (Throwable t) {
			//This is any IOException , NPE, RunTime
			logger.error("Unexpected exception in replication task " + task + ".", t);
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, t);
		}
		finally {
			// Only the socket is released here. The zfs send, its input stream and the skip stream
			// stay in the task entry so a later call can resume from them.
			if (null != taskEntry.getSocket()) {
				try {
					taskEntry.getSocket().close();
				}
				catch (Exception e) {
					//ignore
				}
			}

			taskEntry.setSocket(null);
		}
	}

	private void checkProcessInterrupt(ReplicationProcess process) {

		// Checked in this order, so an aborted process reports ABORTING even if it is also
		// abandoned or paused.
		if (process.isAborted()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process + ".");
		}

		if (process.isAbandoned()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process + ".");
		}

		if (process.isPaused()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "Pausing replication process " + process + ".");
		}

	}

	// Overloads delegating to the full runReplicationTask.

	protected void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS) {
		runReplicationTask(process, taskEntry, previousTaskDS, false);
	}

	protected  void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS, boolean resume) {
		runReplicationTask(process, taskEntry, previousTaskDS, resume, false, false);
	}

}
