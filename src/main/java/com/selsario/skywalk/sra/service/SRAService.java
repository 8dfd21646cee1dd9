/*
 * Answers replication-adapter commands by turning an XML request into an XML response plus the log
 * lines captured while it ran. execute builds one SRATask per request; the task parses the
 * command, sets up a per-task logback logger, calls the public method whose name equals the
 * command, and serialises the dom4j response document together with the buffered log events.
 * Command methods read replication configs, projects, shares, volumes and SAN objects from the
 * injected services and write groups, devices, recovery points, errors and warnings into one
 * response document. The failover and test-failover commands also change storage: they create host
 * groups and initiators, add LUN views and NFS ACLs, clone or roll back replica projects, and
 * bring projects up or down. Task ids and their progress percentages are kept in service-wide
 * state that all tasks share.
 */
package com.selsario.skywalk.sra.service;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.InetSubnet;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.ArraySystemHost;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.sra.dto.SRARequest;
import com.selsario.skywalk.sra.dto.SRAResponse;
import com.selsario.skywalk.sra.log.LevelConverter;
import com.selsario.skywalk.sra.service.CommandRequest.FailoverAccessGroup;
import com.selsario.skywalk.sra.service.CommandRequest.FailoverInitiator;
import com.selsario.skywalk.sra.service.CommandRequest.FailoverParameters;
import com.selsario.skywalk.sra.service.CommandRequest.FailoverTargetDevice;
import com.selsario.skywalk.sra.service.CommandRequest.FailoverTargetGroup;
import com.selsario.skywalk.sra.service.CommandRequest.QuerySource;
import com.selsario.skywalk.sra.service.CommandRequest.QuerySourcesParameters;
import com.selsario.skywalk.sra.service.CommandRequest.QueryTargetsParameters;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("sraService")
public class SRAService implements ISRAService {

	/**
	 * SRM_PREFIX followed by "_" starts the names of cloned test projects. SRM_SNAPSHOT_PREFIX
	 * ("SRM-") starts the names of host groups created here and of the snapshots that
	 * prepareFailover takes.
	 */
	public static final String SRM_PREFIX = "SRM"; 
	public static final String SRM_SNAPSHOT_PREFIX = SRM_PREFIX+"-"; 
	/**
	 * Sync id reported when the replication status has no start snapshot. attachSyncStatus treats
	 * it as a full sync, which counts as complete as soon as the config has any last snapshot
	 * name.
	 */
	private static final String FULL_SYNC_ID = "full";
	
	// Set this value to false will cause SRA to report export groups(views groups).
	private boolean ENABLE_WWN_ID = true;
	/**
	 * When true, buildStoragePorts removes management addresses from the NFS port list. On HA
	 * systems these are the logical management hostnames; otherwise they are the addresses on
	 * links ipmp0 and mgmt0, the array management address and system host A's address.
	 */
	@Value("${sra.mask.mgmt.ip}")
	private boolean ENABLE_MASK_MGMT_IP = true;
	/**
	 * Read by queryRecoveryPoints and handleCheckCommands. When it is false, snapshots whose names
	 * begin with "replica-" are ignored.
	 */
	@Value("${sra.allow.replica.snapshot}")	// If this is false, SRA will not report Snapshot on replica side
	private boolean ENABLE_REPLICA_SNAPSHOT = true;
	/**
	 * Used only by selectAccessGroupProtocol, when the LUN protocol is Unknown and the access
	 * group has both FC and iSCSI target groups.
	 */
	@Value("${sra.san.prefer.fc}") // For the case array has both FC and iSCSI target and initiator
	private boolean PREFER_FC = true;
	/**
	 * cloneProject clamps this value to between 1 and 10 attempts. For example, 0 gives 1 attempt
	 * and 25 gives 10.
	 */
	@Value("${sra.clone.retries}") // For the case cloning a replica project has conflict.
	private int CLONE_RETRIES = 4;
	/**
	 * When true, setupLunAccessControl replaces a multi-group FC target list, or an absent one,
	 * with a single target group named "All", so that one view covers every target.
	 */
	private boolean ENABLE_ALL_TARGET = false;

    /**
     * Service-wide logger. LoggerHandler forwards every task log call here, whether or not a
     * per-task logger exists.
     */
    @Logging
    private Logger logger;
	@Autowired
	private SRAConfigService sraConfigService;
	@Autowired
	private ReplicationConfigService repConfigService;
	@Autowired
	private ReplicationService repService;
	@Autowired
	private ReplicationSnapshotHelper repSnapshotHelper; 
	@Autowired
	private MachineAccountDao machineAccountDao;
	@Autowired
	private PoolService poolService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private SubProjectService subProjectService;
	@Autowired
	private VolumeService volService;
	@Autowired
	private SnapshotService snapService;
	@Autowired
	private DeleteService deleteService;
	@Autowired
	private NetworkService netService;
	@Autowired
	private FcService fcService;
	@Autowired
	private IscsiService iscsiService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private SRAHelperService sraHelper;
	@Autowired
	private SystemInfoService sysInfoService;
	
	@Autowired
	private CommonInfoService commonInfoService;
	
    /**
     * The per-task logger name is LOG_NAME plus the task id, for example "sra-7". PATTERN uses the
     * custom %sralevel conversion word, which configLogger registers before the layout is used.
     */
    private static String LOG_NAME = "sra-";
    private static String PATTERN = "%d {%sralevel} %msg%n";
		
	/**
	 * Handles one request from start to finish on the calling thread: build the task, dispatch the
	 * command, build the response. The parse result from buildSRATask is only logged. Dispatch
	 * happens either way, and handleSRACommand turns any failure into an error element.
	 */
	@Override
	public SRAResponse execute(SRARequest request) {
		logger.debug("Got SRARequest taskId={}, version={}", request.taskID, request.version);
		logger.trace("Got SRARequest command XML={}", request.sraCmdXml);
		SRATask task = new SRATask();
		boolean ret = task.buildSRATask(request);
		logger.debug("BuildSRATask returned:{}", ret);
		
		task.handleSRACommand();
		return task.generateSRAResponse();
	}

	/**
	 * Counter for the ids given to long-running commands. getNextTaskId returns the current value
	 * and then increments it, so the first id is 0.
	 */
	private int nextTaskId = 0;
	/**
	 * Progress percentage per task id, shared by every task of this service. Hashtable
	 * synchronises each get and put. generateSRAResponse removes an entry once its value reaches
	 * 100.
	 */
	final Hashtable<Integer, Integer> inFlightProgress = new Hashtable<Integer, Integer>();
	/**
	 * Synchronized so that two concurrent tasks never receive the same id.
	 */
	protected synchronized int getNextTaskId() {
		return nextTaskId++;
	}

	/**
	 * Action run on each consistency group by handleQuerySourcesCommands. It is called only for
	 * ids that resolve to a cached replication config, so config is never null inside process.
	 */
	private interface IProcessConsistencyGroup {
		public void process(Element cg, QuerySource source, ReplicationConfig config);
	}
	
	/**
	 * Holds all state for one command: the parsed request, the response document being built, and
	 * the sets that attachIdentity fills for the InitiatorGroups and StoragePorts sections. As an
	 * inner class it uses the service's injected services and flags directly. A new instance is
	 * made for each request, so the replication config cache and the default FC target group
	 * lookup last only for one command.
	 */
	protected class SRATask {
		
		/**
		 * Suffixes added to the names of host groups created here, giving for example "SRM-ag1-fc"
		 * or "SRM-ag1-iscsi" for access group ag1.
		 */
		private static final String FC_HOST_GROUP_SUFFIX = "fc";
		private static final String ISCSI_HOST_GROUP_SUFFIX = "iscsi";
		/**
		 * formatWwn upper-cases its input before checking for this prefix, so a lower-case "wwn."
		 * is stripped as well.
		 */
		private static final String WWN_PREFIX = "WWN.";
		
		public Thread thread;
		/**
		 * Per-task logback logger created in configLogger. Until then it is null, and
		 * LoggerHandler logs only to the service logger.
		 */
		public ch.qos.logback.classic.Logger rLogger;
		/**
		 * Collects this task's log events in memory. generateSRAResponse encodes each event into
		 * one string of response.logs.
		 */
		public ListAppender<ILoggingEvent> appender;
	    public PatternLayoutEncoder encoder;
	    /**
	     * Buffer the encoder writes into. generateSRAResponse reads it and resets it after each
	     * event, so each string holds exactly one formatted event.
	     */
	    public ByteArrayOutputStream os;
	    
	    public int taskId;
		public SRARequest request;
		public Document responseDoc;
		public CommandRequest cmdRequest;
		
		/**
		 * The host and target group sets are filled by attachIdentity only when views identify
		 * LUNs (ENABLE_WWN_ID false). nfsPools is filled for every reported share.
		 * buildInitiatorGroups and buildStoragePorts read these sets.
		 */
		protected Set<String> sanHostGroups;
		protected Set<String> nfsPools;
		protected Set<String> sanTargetGroups;
		/**
		 * Cache from config GUID to replication config. getHAReplicationConfigMap builds it on
		 * first use, and it is kept for the rest of this task.
		 */
		HashMap<String, ReplicationConfig> repConfigMap;
		
		/**
		 * Creates empty collections and the proxy logger only. The per-task logback logger waits
		 * until buildSRATask knows the task id and the log level.
		 */
		public SRATask() {
	        nfsPools = new HashSet<String>();
	        sanTargetGroups = new HashSet<String>();
	        sanHostGroups = new HashSet<String>();
	        initLogger();
		}
		
		/**
		 * slf4j Logger proxy built by initLogger. Task methods log through logger() so that each
		 * message reaches both the per-task logger and the service logger.
		 */
		protected Logger proxyLogger;
		
		public Logger logger() {
			return proxyLogger;
		}

		// Sends every log call to the per-task logger (if any) and to the service logger
		private class LoggerHandler implements InvocationHandler {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				// The per-task call runs first. The return value always comes from the service
				// logger call.
				if (rLogger != null) {
					method.invoke(rLogger, args);
				}
				return method.invoke(logger, args);
			}
		}
		
		private void initLogger() {
			// The proxy implements only org.slf4j.Logger, and every method call on it goes through
			// LoggerHandler.
			proxyLogger = (Logger)Proxy.newProxyInstance(Logger.class.getClassLoader(), 
					new Class<?>[] { Logger.class }, 
					new LoggerHandler());
		}
		
		/**
		 * Needs request to be set already, because the level comes from request.logLevel. Logback
		 * returns the same logger for the same name, so tasks with equal ids share one logger.
		 * Detaching all appenders first drops any appender left behind by an earlier task with
		 * that name.
		 */
		private void configLogger() {
			
			rLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(LOG_NAME+taskId);

	        encoder = new PatternLayoutEncoder();
				
	    	// The encoder writes into this in-memory buffer instead of a file. The initial
	    	// 1024-byte capacity grows as needed.
	    	os = new ByteArrayOutputStream(1024);
			
			try {
				// If init fails, the failure is only logged and setup continues with the same
				// encoder.
				encoder.init(os);
			} catch (IOException e1) {
				logger.error("Failed to init PatternLayoutEncoder.", e1);
			}
			LoggerContext context = rLogger.getLoggerContext();
			// The context must be set before start(), because start builds the layout from the
			// pattern.
			encoder.setContext(context);
			encoder.setPattern(PATTERN);

			encoder.start();
			
			// The "sralevel" converter is registered on the layout after encoder.start() has
			// already parsed the pattern. Stopping and starting the layout again makes it parse
			// the pattern with that converter.
			PatternLayout layout = (PatternLayout)encoder.getLayout();
			layout.getInstanceConverterMap().put("sralevel", LevelConverter.class.getName());
			layout.stop();
			layout.start();
			rLogger.detachAndStopAllAppenders();
			// LevelConverter maps the request's log level onto a logback level. Events below that
			// level never reach the appender and are missing from response.logs.
			rLogger.setLevel(LevelConverter.sraLogLevelToLevel(request.logLevel));
			appender = new ListAppender<ILoggingEvent>();
			rLogger.addAppender(appender);
			rLogger.setAdditive(false); /* set to true if root should log too */
			appender.start();
		}
		
		/**
		 * Order matters: request and taskId must be stored before configLogger, which names the
		 * logger after taskId and reads request.logLevel. The parse result is returned to execute,
		 * and a failure is logged here.
		 */
		public boolean buildSRATask(SRARequest request) {
			this.request = request;
			this.taskId = this.request.taskID;
			configLogger();
			cmdRequest = new CommandRequest();
			boolean result = cmdRequest.parseRawCommand(request.sraCmdXml);
			if (!result) {
				logger.error("Invalid input: \n{}", cmdRequest.getRawCommand());
			}
			return result;
		}
	
		/**
		 * Replaces any response document built so far with a new one that holds only this Error
		 * under Response, because createResponseElement resets responseDoc.
		 */
		protected void buildError(String desc, String fixHint) {
			Element e = createResponseElement();
			attachError(e, desc, fixHint);
		}
		
		/**
		 * returnCode starts at 1 and changes only when taskId is not -1. It becomes 0 with
		 * progress 100 once the stored progress reaches 100; otherwise it becomes -1 with the
		 * stored progress. For example, stored progress 60 gives returnCode -1 and progress 60,
		 * and the entry is kept for the next poll.
		 */
		protected SRAResponse generateSRAResponse() {
			SRAResponse response = new SRAResponse();
			response.returnCode = 1;
			// A command that built no document still returns a well-formed Response carrying a
			// generic Error.
			if (responseDoc == null) {
				buildError("Unexpected Error.", "Please check log files and fix the error.");
			}
			if (this.taskId != -1) {
				response.taskID = this.taskId;
				Integer progress = inFlightProgress.get(new Integer(this.taskId));
				if (progress.intValue() >= 100) {
					response.progress = 100;
					response.returnCode = 0;
					// No matter if there is failure or not, the progress to be removed
					inFlightProgress.remove(new Integer(this.taskId));
				} else {
					response.returnCode = -1;
					response.progress = progress;
				}
			}
			// Pretty-printed UTF-8 XML. On an IOException, sraResultXml is left unset and the
			// failure is only logged.
			try {
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 OutputFormat format = OutputFormat.createPrettyPrint();
				 format.setEncoding("UTF-8");
				 XMLWriter writer = new XMLWriter( out, format );
				 writer.write( responseDoc );
				 writer.close();
				 response.sraResultXml = out.toString( "UTF-8" );
				logger.debug("Generating XML from doc {}, :{}", responseDoc,
						response.sraResultXml);
			} catch (IOException e) {
				logger.error("Unable to generate SRA response XML.", e);
			}
			
			logger.debug("ListAppender size={}",
					appender.list.size());
			response.logs = new ArrayList<String>();
			// Each event is encoded into os, read as one string, and then os is reset. The result
			// is one formatted line per event, in event order. An event that fails to encode is
			// skipped, but the buffer is still reset, so the next event is not mixed with its
			// remains.
			for (ILoggingEvent e : appender.list) {
				try {
					encoder.doEncode(e);
					String log = os.toString("UTF-8");
					response.logs.add(log);
					logger.trace("Added '{}' to log response.", log);
				} catch (Exception ee) {
					logger.debug("Error covnverting into logs for {}", e, ee);
				}
				os.reset();
			}
			return response;
		}
		
		/*
		 * Dispatches the command to the public method named after it.
		 */
		public void handleSRACommand() {
			// The lookup passes no parameter types, so only a public method with no arguments
			// matches. A missing method produces an "unsupported" error element instead of an
			// exception.
			String cmdName = cmdRequest.getCmdName();
			
			try {
				Method m = null;
				try {
					m = this.getClass().getMethod(cmdName);
				} catch (NoSuchMethodException nsme) {
					// reported as unsupported below
				}
				logger().info("Commencing {}.", cmdName);
				if (null != m) {
					m.invoke(this);
				} else {
					buildError("Command '"+cmdName+"' is not supported by IntelliFlash "+sysInfoService.getSoftwareVersion()+".","Please check the compatibility matrix for supported version.");
				}
				logger().info("Completed {}.", cmdName);
			} catch (InvocationTargetException ie) {
				logger().error("Unable to execute command '{}'", cmdName, ie);
				buildError("Unable to execute command '"+cmdName+"' caused by '"+ie.getCause().getMessage()+"'.","Please check log for more details.");
			} catch (Exception e) {
				logger().error("Unable to execute command '{}'", cmdName, e);
				buildError("Unable to execute command '"+cmdName+"' caused by '"+e.getMessage()+"'.","Please check log for more details.");
			}
		}
		
		/**
		 * The device id is pool/project, plus "/name" for a sub-project. For example, pool p1,
		 * project web and volume lun0 give "p1/web/lun0".
		 */
		private String genSRAId(ReplicationConfig config, SubProject sub) {
			StringBuilder sb = new StringBuilder(config.getPoolName());
			sb.append("/").append(config.getProjectName());
			if (sub != null) {
				sb.append("/").append(sub.getName());
			}
			return sb.toString();
		}

		/**
		 * Starts a new document and makes it the task's responseDoc, dropping any earlier one. The
		 * root element carries the namespace that every response uses.
		 */
		private Element createResponseElement() {
			Document document = DocumentHelper.createDocument();
			Element response = document.addElement( "Response", "http://www.vmware.com/srm/sra/v2" );
			responseDoc = document;
			return response;
		}
		
		private Element createTopElement(String topName) {
			Element topElement =
		        createResponseElement().addElement(topName);
			return topElement;
		}
		
		/**
		 * dom4j only appends, so the new child is added last. The pos nodes in front of it are
		 * then detached one at a time from the front and appended again, which rotates the new
		 * child to index 0. For example, with children [A, B] and new C at pos 2: first [B, C, A],
		 * then [C, A, B].
		 */
		private Element insertFirstElement(Element parent, String elementName) {
			Element childElement = parent.addElement(elementName);
			int pos = parent.indexOf(childElement);
			for (int i=0; i<pos; i++) {
				try {
					// parent have been changed after every add(node)
					// Safe to access the first node
					Node node = parent.node(0);
					node.detach();
					parent.add(node);
				} catch (IndexOutOfBoundsException e) {
					// ignore this since mis-ordered child elements
					// will still work regardless.
					break;
				}
			}
			return childElement;
		}
		
		/**
		 * Compares the requested array id with this array's management GUID. On a mismatch the
		 * whole response becomes a single Error, and false tells the command to stop.
		 */
		private boolean checkArrayId(String arrayId) {
			String myArrayId = clusterService.getManagementGuid(false);
			if (!StringUtil.equals(myArrayId, arrayId)) {
				Element response = createResponseElement();
				logger().error("Received arrayId='{}', but server's ID is '{}'.", arrayId, myArrayId);
				attachError(response, "Array ID '"+myArrayId+" does not match server's ID.", "Please check the SRM logs for more details.");
				return false;
			}
			return true;
		}
			
		// discoverArrays
		public void discoverArrays() {
			// Reports this array with its id, name, model and replication software, plus one
			// PeerArray for each distinct peer host id among the enabled, non-reserved machine
			// accounts.
			List<MachineAccount> list = machineAccountDao.loadAll();
			HashMap<String, MachineAccount> map = new HashMap<String, MachineAccount>();
			
			Element arrays = createTopElement("Arrays");
			Element myself = arrays.addElement("Array");
			myself.addAttribute("id", clusterService.getManagementGuid());
			// Falls back to the management name when no management host name is set.
			String name = clusterService.getArrayManagementHostName();
			if (StringUtils.isEmpty(name)) {
				name = clusterService.getManagementName();
			}
			myself.addElement("Name").addText(name);
			Element model = myself.addElement("Model");
			model.addElement("Name").addText("IntelliFlash");
			model.addElement("Vendor").addText("Acme Storage Corp.");
			Element repSoftware = myself.addElement("ReplicationSoftware");
			repSoftware.addElement("Name").addText("IntelliFlash Replication v3");
			repSoftware.addElement("Version").addText("3.0"); // TODO: get release verison from config?
			  
			Element peerArrays = myself.addElement("PeerArrays");
			  
			for (MachineAccount ma : list) {
				// TODO: support both directions of replication
				if (!ma.isReservedAccount() && ma.isEnabled()) {
				  // The map is keyed by peer host id, so a second account for the same peer is
				  // logged and skipped. The first account loaded wins.
				  if (map.containsKey(ma.getPeerHostId())) {
					  // Ignore this one becasue of duplicate peer host ID
					  logger.debug("Found '{}' has the same Array ID as '{}'", 
							  ma.getPeerHostName(), map.get(ma.getPeerHostId()).getPeerHostName());
					  continue;
				  }
				  map.put(ma.getPeerHostId(), ma);
				}
			}
			// PeerArray elements follow HashMap iteration order, not the order in which accounts
			// were loaded.
			for (MachineAccount ma : map.values()) {
				Element peerArray = peerArrays.addElement("PeerArray");
				peerArray.addAttribute("id", ma.getPeerHostId());
			}
			 
			// With no peers, the Array element is removed, leaving an empty Arrays element.
			if (peerArrays.nodeCount() == 0) {
				myself.detach();
			}
		}
		
		// Map from configGuid to ReplicationConfig
		protected HashMap<String, ReplicationConfig> getHAReplicationConfigMap() {
			
			// Built once per task from the replication configs of every HA pool. Only configs with
			// isSrmPartner set are kept, keyed by config GUID. A later config with the same GUID
			// replaces an earlier one.
			if (repConfigMap != null) {
				logger().trace("Returning a cached replication config map.");
				return repConfigMap;
			}
			
			repConfigMap = new HashMap<String, ReplicationConfig>();
			logger().trace("Build replication config map cache.");
			List<Pool> poolList = poolService.getHAPoolList(); 
			for (Pool pool : poolList) {
				logger().debug("Listing ReplicationConfigs from pool '{}'.", pool.getPoolName());
				List<ReplicationConfig> perPoolRepList = 
						repConfigService.getReplicationConfigList(pool);
				for (ReplicationConfig repConfig : perPoolRepList) {
					if (!repConfig.isSrmPartner()) {
						logger().trace("Skipped replication config '{}' as SRM is not enabled.", repConfig);
						continue;
					}
					logger().trace("Added replication config '{}' into replication config map cache.", repConfig);
					repConfigMap.put(repConfig.getConfigGuid(), repConfig);
				}
			}
			return repConfigMap;
		}
		
		// returns replication metadata by id
		protected ReplicationConfig getHAReplicationConfigById(String id) {
			// Returns null when the id is not a cached config. Each caller reports that case as an
			// error element.
			return getHAReplicationConfigMap().get(id);
		}
		
		// returns replication metadata list by peer id
		protected List<ReplicationConfig> getHAReplicationConfigList(String peerArrayId) {
			// An empty peer id, as judged by StringUtil.isEmpty, matches every cached config.
			// Otherwise only configs whose peer GUID equals the given id are returned.
			List<ReplicationConfig> repList = new ArrayList<ReplicationConfig>();
			logger().debug("Find all replication config with peer ID '{}'.", peerArrayId);
			for (ReplicationConfig repConfig : getHAReplicationConfigMap().values()) {
				if (StringUtil.isEmpty(peerArrayId) ||
						StringUtil.equals(peerArrayId, repConfig.getPeerGuid())) {
					logger().debug("Added replication config '{}' as peer ID matches.", repConfig);
					logger().trace("  Peer Id in replication config is '{}', peerId in request is '{}'.", repConfig.getPeerGuid(), peerArrayId);
					repList.add(repConfig);
					continue;
				}
				logger().debug("Skipped replication config '{}' as peer ID doesn't match.", repConfig);
			}
			return repList;
		}
		
		// discoverDevices
		public void discoverDevices() {
			CommandRequest.DiscoverDevicesParameters param = cmdRequest.getDiscoverDevicesParameters();
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			
			Element repDevices = createTopElement("ReplicatedDevices");
			
			List<ReplicationConfig> repList = getHAReplicationConfigList(param.peerArrayId);
			List<ReplicationConfig> srcRepList = new ArrayList<ReplicationConfig>();
			List<ReplicationConfig> tgtRepList = new ArrayList<ReplicationConfig>();
			
			// Divide into two groups
			for (ReplicationConfig config : repList) {
				if (config.isSourceRole()) {
					srcRepList.add(config);
				} else {
					tgtRepList.add(config);
				}
			}
			
			// Handle source role first, then report LUNs on target size
			if (srcRepList.size() > 0) {
				Element cgs = repDevices.addElement("ConsistencyGroups");
				
				for (ReplicationConfig config : srcRepList) {
					buildSourceDevices(config, cgs);
				}
				
				if (cgs.nodeCount() == 0) {
					cgs.detach();
				}
			}
			
			// Report replication partner as target if necessary.
			if (tgtRepList.size() > 0) {
				Element tgs = repDevices.addElement("TargetGroups");
				
				for (ReplicationConfig config : tgtRepList) {
					buildTargetDevices(config, tgs);
				}
				
				if (tgs.nodeCount() == 0) {
					tgs.detach();
				}
			}

			buildInitiatorGroups(repDevices);
			buildStoragePorts(repDevices);
		}
		
		// TODO: how to manage host group conflicting with custom ESXi binding?
		
		private String formatWwn(String zebiWwn) {
			int gp=2;
			String upWwn = zebiWwn.toUpperCase();
			
			if (upWwn.startsWith(WWN_PREFIX)) {
				upWwn = upWwn.substring(WWN_PREFIX.length());
			}
			char[] wwnArray = upWwn.toCharArray();
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < wwnArray.length; index = index+2) {
				if (index != 0) {
					sb.append(':');
				}
				sb.append(wwnArray, index, 2);
			}
			return sb.toString(); 
		}
		
		/**
		 * Source-side form: a volume always gets an Identity, even when it has no views.
		 */
		private void attachIdentity(Element e, SubProject sub) {
			attachIdentity(e, sub, false);
		}
		
		/**
		 * A share is identified by its mount point, and its pool is recorded for NFS port
		 * reporting. A volume is identified by its formatted WWN when ENABLE_WWN_ID is set;
		 * otherwise it gets one Lun element per view, with the view's LUN number and host group,
		 * and both groups are recorded. With isTarget set, a volume without any view gets no
		 * Identity at all.
		 */
		private void attachIdentity(Element e, SubProject sub, boolean isTarget) {
			if (sub instanceof Share) {
				Element identity = e.addElement("Identity");
				String nfsMount = sub.getMountPoint();
				identity.addElement("NfsName").addText(nfsMount);
				nfsPools.add(sub.getPoolName());
			} else {
				// PERF: It'll be faster to list all views on a volume and cache the info.
				Volume vol = (Volume)sub;
				String wwn = formatWwn(vol.getLuName());
				// Views are listed even in WWN mode, because the isTarget check below needs their
				// count.
				List<ITView> views = volService.listViews(vol); 
				// TODO: fix this for shadow lun
				if (isTarget && views.size() == 0) {
					return;
				}
				Element identity = e.addElement("Identity");
				if (ENABLE_WWN_ID) {
					identity.addElement("Wwn").addText(wwn);
				} else {
					for (ITView view : views) {
						String tg = view.getTargetGroup().getTargetGroupName();
						String hg = view.getHostGroup().getHostGroupName();
						sanTargetGroups.add(tg);
						sanHostGroups.add(hg);
						Element lun =identity.addElement("Lun");
						lun.addAttribute("initiatorGroupId", hg);
						lun.addText(""+view.getLunNbr());
					}
				}
			}
		}
		
		private void attachInitiator(Element group, String type, String id) {
			Element init = group.addElement("Initiator");
			init.addAttribute("type", type);
			init.addAttribute("id", id);
		}
		
		/**
		 * Runs only when LUNs are reported by view instead of by WWN. For each host group
		 * collected by attachIdentity, it lists the members as FC initiators (formatted WWNs) or
		 * iSCSI initiators, according to the host group's intent protocol. A group with any other
		 * protocol is removed again.
		 */
		private void buildInitiatorGroups(Element repDevices) {
			if (ENABLE_WWN_ID) {
				return;
			}
			Element groups = repDevices.addElement("InitiatorGroups");
			if (sanHostGroups != null) {
				for (String hg : sanHostGroups) {
					String proto = fcService.getHostGroupIntentProtocol(hg);
					Element group = groups.addElement("InitiatorGroup");
					group.addAttribute("id", hg);
					if ("FC".equals(proto)) {
						for (String host : fcService.listHostGroupMember(hg)) {
							// FIXME: It could be a IQN.
							String wwn = formatWwn(host);
							attachInitiator(group, "FC", wwn);
						}
					} else if ("iSCSI".equals(proto)) {
						for (String host : iscsiService.listHostGroupMember(hg)) {
							attachInitiator(group, "iSCSI", host);
						}
					} else {
						group.detach();
						logger().warn("There is no target in HostGroup {}",hg);
					}
				}
			}
			
			// An empty InitiatorGroups element is not left in the response.
			if (groups.nodeCount() == 0) {
				groups.detach();
			}
		}
		
		private void attachStoragePort(Element ports, String type, String id) {
			Element port = ports.addElement("StoragePort");
			port.addAttribute("id", id);
			port.addAttribute("type", type);
		}

		private void buildStoragePorts(Element repDevices) {
			Element ports = repDevices.addElement("StoragePorts");
			
			// Collects the service IPs of the pools that hold reported shares. Without HA the loop
			// stops after the first pool in set order, so only one pool's addresses are gathered.
			if (nfsPools != null) {
				Set<String> ips = new HashSet<String>();
				for (String pool : nfsPools) {
					for (String ip : netService.getServiceIPListByPool(pool)) {
						ips.add(ip);
					}
					
					if (!clusterService.haSupported()) {
						break;
					}
				}
				
				// Management addresses are removed so that only data addresses are offered as NFS
				// ports.
				if (ENABLE_MASK_MGMT_IP) {
					// remove all management IPs from NFS list
					logger.trace("Mask out IPs on management links.");
					if (clusterService.haSupported()) {
						List<String> mgmtIps = clusterService.getManagementLogicalHostnameList();
						logger.trace("Found HA management links {}.", mgmtIps);
						for (String ip : mgmtIps) {
							ips.remove(ip);
							logger().trace("Filtering out IP '{}' on management links.", ip);
						}
					} else {
						// On a system without HA, the links named ipmp0 and mgmt0 are treated as
						// management links.
						List<String> mgmtLinks = Arrays.asList("ipmp0","mgmt0");
						List<IPInterface> ipIfList = netService.getIPInterfaceByLink(mgmtLinks);
						logger.trace("Found SS management links {}.", ipIfList);
						for (IPInterface ip : ipIfList) {
							ips.remove(ip.getIpAddress());
							logger().trace("Filtering out IP '{}' on management link '{}'.", ip.getIpAddress(), ip.getLinkName());
						}
						
						// to handle single system, use system host info to filter IP
						logger.trace("Use system host info to filter IP {}.");
						ArraySystemHost sysHost = netService.getArraySystemHost();
						String ip = sysHost.getArrayMgmtAddress();
						if (!StringUtil.isEmpty(ip)) {
							ips.remove(ip);
							logger().trace("Filtering out IP '{}' on array managment address.", ip);
						}
						
						ip = sysHost.getSystemHostA().getIpAddress();
						if (!StringUtil.isEmpty(ip)) {
							ips.remove(ip);
							logger().trace("Filtering out IP '{}' on system host.", ip);
						}		
					}
				}
				
				// Remove IP in exclude list
				List<InetSubnet> excludeSubnetList = sraConfigService.getExcludedSubnetList();
				// Each IP is checked against every excluded subnet, and a match skips it through
				// the labelled continue. An IP that cannot be parsed is logged for that subnet,
				// and it is still reported unless another subnet matches it.
				nextIp:
				for (String ip: ips) {
					for (InetSubnet subnet : excludeSubnetList) {
						try {
							if (subnet.contains(InetAddress.getByName(ip))) {
								logger().trace("IP:{} is in exclude subnet {}, skip it.",ip, subnet);
								// goto next IP
								continue nextIp;
							}
						} catch (UnknownHostException e) {
							logger().warn("Unable to parse IP:{}.", ip, e);
						}
					}
					attachStoragePort(ports, "NFS", ip);
				}
			}
			
			// SAN ports are reported only when views identify LUNs. All FC ports, as formatted
			// WWNs, come before all iSCSI target names.
			if (!ENABLE_WWN_ID) {
				List<String> iscsiTargets = new ArrayList<String>();
				List<String> fcPorts = new ArrayList<String>();
				if (sanTargetGroups != null) {
					for (String tg : sanTargetGroups) {
						String proto = fcService.getTargetGroupIntentProtocol(tg);
						if ("FC".equals(proto)) {
							fcPorts.addAll(fcService.listTargetGroupMember(tg));
						} else if ("iSCSI".equals(proto)) {
							iscsiTargets.addAll(iscsiService.listTargetGroupMember(tg));
						} else {
							logger().warn("There is no target in HostGroup {}",tg);
						}
					}
				}
				for (String fcPort: fcPorts) {
					String fcWwn = formatWwn(fcPort);
					attachStoragePort(ports, "FC", fcWwn);
				}
				for (String target: iscsiTargets) {
					attachStoragePort(ports, "iSCSI", target);
				}
			}
			
			
			// An empty StoragePorts element is removed.
			if (ports.nodeCount() == 0) {
				ports.detach();
			}
		}
		
		
		// TEST: if all TGT's get filtered, what does SRA framework do? 
		// will it skip attaching this TGT to XML or will it cause problems?
		
//<!ELEMENT TargetGroup 
//      (Name, 
//       (TargetDevices, RecoveryPoints, Snapshot?)?, 
//       (ConsistencyGroupKey, 
//          ((ConsistencyFailures, SourceDeviceKeys)? |
//           (TargetDevices?, RecoveryPoints?, Snapshot?))
//       )?
//       TargetDeviceKeys?)>
//<!ATTLIST TargetGroup  key CDATA #REQUIRED
//                       id CDATA #IMPLIED
//                       state (read-only | read-write | recovering | attaching | suspected) "read-only">
//
//<!ELEMENT TargetDevices (TargetDevice, Error*)>
//
//<!ELEMENT TargetDevice
//      (Name, (State, Identity+)?, 
//        Error*)>
//<!ATTLIST TargetDevice key CDATA #REQUIRED
//                       id CDATA #IMPLIED
//                       state (read-only | read-write | recovering | attaching | suspected) "read-only">
//
//<!ELEMENT RecoveryPoints (TargetGroup?, RecoveryPoint*, Error*)>
//

		protected ArrayList<SubProject> filterSubProject(ReplicationConfig config, List<SubProject> datasets) {
			// Keeps only the sub-projects that the config's include/exclude rule accepts, with
			// shares ahead of LUNs. Shares are inserted at index 0, so they come out in reverse
			// input order while LUNs keep theirs. For example, [s1, v1, s2] becomes [s2, s1, v1].
			ArrayList<SubProject> repDatasets = new ArrayList<SubProject>();
			
			// Filter sub-project per inc/exc rule
			for (SubProject sub : datasets) {
				if (config.isReplicable(sub.getName())) {
					if (sub instanceof Share) {
						repDatasets.add(0, sub);
						logger().debug("Added share '{}' into device list.", sub);
					} else {
						repDatasets.add(sub);
						logger().debug("Added LUN '{}' into device list.", sub);
					}
				} else {
					logger().debug("Skipped '{}' becasue it's not replicated to SRM partner.", sub);
				}
			}
			
			return repDatasets;
		}
		
		private void buildSourceDevices(ReplicationConfig config, Element cgs) {

			boolean local = config.isLocal();
			
			// A config with no last snapshot name has not finished its first replication, so
			// nothing is reported for it.
			if (StringUtil.isEmpty(config.getLastSnapshotName())) {
				logger().debug("Project '{}/"+(local?"Local":"Replica")+"/{}' hasn't completed first round of replication. Will not report this to SRM.", 
						config.getPoolName(), config.getProjectName());
				return;
			}
			logger().debug("Lookup Project '{}/"+(local?"Local":"Replica")+"/{}'.", 
					config.getPoolName(), config.getProjectName());
			// The last argument selects the Local or the Replica project according to
			// config.isLocal().
			Project proj = projectService.findProject(config.getPoolName(), config.getProjectName(), local);
			if (proj == null) {
				logger().error("Failed to find Project '{}' for ReplicationConfig '{}'.", 
						config.getProjectName(), config);
				return;
			}
			List<SubProject> datasets = subProjectService.getShareAndVolumeList(proj);
			
			ArrayList<SubProject> repDatasets = filterSubProject(config, datasets);
			
			// A project with no replicated share or volume produces no ConsistencyGroup at all.
			if (repDatasets.size() == 0) {
				return;
			}
			// One ConsistencyGroup per config, identified by the config GUID. Its TargetGroup key
			// is the same GUID that buildTargetDevices and the failover commands use to look the
			// config up.
			Element cg = cgs.addElement("ConsistencyGroup");
			
			cg.addAttribute("id", config.getConfigGuid());
			cg.addElement("Name").setText(proj.getZfsDataSetName());
			cg.addAttribute("state", local ? "read-write" : "read-only");

			cg.addElement("TargetGroup").addAttribute("key", config.getConfigGuid());

			Element srcDevices = cg.addElement("SourceDevices");
			// Each SourceDevice's TargetDevice key is the sub-project GUID. The failover commands
			// use that key to match the requested devices.
			for (SubProject sub : repDatasets) {
				Element device = srcDevices.addElement("SourceDevice");
				device.addAttribute("id", genSRAId(config, sub));
				device.addElement("Name").setText(sub.getZfsDataSetName());
				
				// Local projects are reported read-write with an Identity; replica projects are
				// reported read-only and without one.
				if (local) {
					device.addAttribute("state", "read-write");
					// For local storage, we need to report initiator group and target groups
					attachIdentity(device, sub);
				} else {
					device.addAttribute("state", "read-only");
				}
				
				Element tgtDevice = device.addElement("TargetDevice");
				tgtDevice.addAttribute("key", sub.getGuid());
			}
		}
		
		private void buildTargetDevices(ReplicationConfig config, Element tgs) {
			
			boolean local = config.isLocal(); 
			
			if (StringUtil.isEmpty(config.getLastSnapshotName())) {
				logger().debug("Project '{}/"+(local?"Local":"Replica")+"/{}' hasn't completed first round of replication. Will not report this to SRM.", 
						config.getPoolName(), config.getProjectName());
				return;
			}
			logger().debug("Lookup Project '{}/"+(local?"Local":"Replica")+"/{}'.", 
					config.getPoolName(), config.getProjectName());
			Project proj = projectService.findProject(config.getPoolName(), config.getProjectName(), local);
			if (proj == null) {
				logger().error("Failed to find Project '{}' for ReplicationConfig '{}'.", 
						config.getProjectName(), config);
				return;
			}
			
			List<SubProject> datasets = subProjectService.getShareAndVolumeList(proj);
			
			ArrayList<SubProject> repDatasets = filterSubProject(config, datasets);
			
			if (repDatasets.size() == 0) {
				return;
			}
			
			Element tg = tgs.addElement("TargetGroup");
			
			// A stored test clone name means a test failover is active. For a replica project, the
			// clone's snapshot and devices are then reported under a Snapshot element.
			String testCloneProjectName = sraHelper.getTestCloneProjectName(config);
			boolean hasClone = !StringUtil.isEmpty(testCloneProjectName);
			
			// Configure the top level Target Group (LUNs on replication site)
			tg.addAttribute("key", config.getConfigGuid());
			// id and the read-write state are set only for local projects. A replica group carries
			// just its key.
			if (local) {
				tg.addAttribute("id", config.getConfigGuid());
				tg.addAttribute("state", "read-write");
			}
			tg.addElement("Name").setText(proj.getZfsDataSetName());
			
			Element tgtDevices = tg.addElement("TargetDevices");
			for (SubProject sub : repDatasets) {
				Element device = tgtDevices.addElement("TargetDevice");
				device.addElement("Name").setText(sub.getZfsDataSetName());
				if (local) {
					device.addAttribute("state", "read-write");
					device.addAttribute("id", genSRAId(config, sub));
					// isTarget is true, so a local volume without views is listed with no
					// Identity.
					attachIdentity(device, sub, true); // FIXME: fix LUN number for shadow LUN
				} else {
					device.addAttribute("state", "read-only");
				}
				
				device.addAttribute("key", sub.getGuid());
			}
			
			if (!local && hasClone) {
				Project clonedProject = projectService.findProject(config.getPoolName(), testCloneProjectName);
				if (null == clonedProject) {
					logger().warn("Failed to find cloned project '{}'.", testCloneProjectName);
				} else {
					// The clone's origin has the form dataset@snapshot. It must start with this
					// project's dataset name before it is split at "@". For example,
					// "p1/Replica/web@s1" gives the path "p1/Replica/web" and the snapshot "s1".
					String origin = clonedProject.getOrigin();
					// PERF: maybe we need a verification here to make sure filed SUBPROJECT count 
					// and project's origin is valid.
					if (StringUtil.isEmpty(origin) || !origin.startsWith(proj.getZfsDataSetName())) {
						// This shouldn't happen
						logger().warn("The origin of Cloned project '{}' is '{}', not as expected.", 
								testCloneProjectName, origin );
					} else {
						String[] names = origin.split("@");
						Snapshot snapshot = snapService.getSnapshotForPath(names[0], names[1]);
						
						// FIXME: need to check if the clone is configured
						Element ss = tg.addElement("Snapshot");
				        ss.addAttribute("id", snapshot.getSnapshotName());
				        attachRecoveryPoint(ss, snapshot);
				        
				        Element tds = ss.addElement("TargetDevices");
				        // The clone's devices are keyed by the clone's own sub-project GUIDs. Each
				        // carries a Snapshot element with an identity; a volume without views gets
				        // no Identity.
				        for (SubProject sp : subProjectService.getShareAndVolumeList(clonedProject)) {
				        	Element td = tds.addElement("TargetDevice");
				        	// TEST: handle both Share and Volume
				        	Element dss = td.addElement("Snapshot");
				        	dss.addAttribute("id", snapshot.getSnapshotName());
				        	attachIdentity(dss, sp, true);
				        	td.addAttribute("key", sp.getGuid());
				        }
					}
				}
			}
		}
		
		// TODO: add everything in this section
//		<!ELEMENT Replication (SourceDevicesKeys?, TargetDevicesKeys?)>
//		<!ATTLIST Replication key CDATA #REQUIRED>
//
//		<!ELEMENT ReplicationSettings (Setting+, Error*)>
//		 
//		<!ELEMENT QueryReplicationSettingsResults (Error?,(Replications | Replication | ReplicationSettings)?)>
//		<!ELEMENT QueryReplicationSettingsParameters (ArrayId, Replications?)>
		public void queryReplicationSettings() {
			// When reached through dispatch, handleSRACommand turns this exception into an error
			// response.
			throw new UnsupportedOperationException();
		}
		
//		<!ELEMENT QueryRecoveryPointsResults (TargetDevices?, TargetGroups?)>
//		<!ATTLIST QueryRecoveryPointsResults key %SRA.Int; #REQUIRED>
//		<!ELEMENT TargetGroups (RecoveryPoint+)>
//				<!ELEMENT QueryRecoveryPointsParameters (ArrayId, TargetDevicesKeys?, TargetGroupsKeys?)>

		public void queryRecoveryPoints() {
			// Lists every snapshot of the config's base dataset as a RecoveryPoint, subject to the
			// replica-snapshot filter. Any standalone target devices are answered with errors
			// first.
			CommandRequest.QueryTargetsParameters param = cmdRequest.getQueryRecoveryPointsParameters();
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			Element qrpResults = createTopElement("QueryRecoveryPointsResults");
			
			handleTargetDevices(qrpResults, param);
			
			// Without target group keys, the response holds only the TargetDevices errors, if
			// there are any.
			if (param.targetGroupsKeys == null) {
				return;
			}
			
			Element tgs = qrpResults.addElement("TargetGroups");
			for (String key: param.targetGroupsKeys) {
				ReplicationConfig config = getHAReplicationConfigById(key);
				Element tg = tgs.addElement("TargetGroup");
				tg.addAttribute("key", key);
				// An unknown key still gets its TargetGroup element, with an Error in place of
				// RecoveryPoints.
				if (null == config) {
					attachError(tg, "Unable to find TargetGroup with key='"+key+"'.", "Please make sure the Project exist and refresh devices list.");
					continue;
				}
				Element rcPoints = tg.addElement("RecoveryPoints");
				// Get all snapshots on the dataset
				List<Snapshot> snapshots = snapService.getSnapshotListForPath(config.getBaseDataSetName());
				for (Snapshot snap : snapshots) {
					// TODO: should only report Snpahsots that all LUNs have?
					if (!ENABLE_REPLICA_SNAPSHOT && snap.getSnapshotName().startsWith("replica-")) {
						continue;
					}
					attachRecoveryPoint(rcPoints, snap);
				}
			}
		}

		public void queryDeviceDetails() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Builds an element of the given type (Error or Warning) holding a Description and a
		 * FixHint.
		 */
		private void attachErrOrWarn(Element e, String type, String desc, String fixHint) {
			Element t = e.addElement(type);
			t.addElement("Description").setText(desc);
			t.addElement("FixHint").setText(fixHint);
		}
		
		/**
		 * Reuses an existing Warnings child, so repeated warnings on one element share a single
		 * container.
		 */
		private Element getWarningAttachPoint(Element e) {
			Element warnings = e.element("Warnings");
			if (null == warnings) {
				warnings = e.addElement("Warnings");
			}
			return warnings;
		}
		
		/**
		 * Code-only warning. syncOnce uses code 500 when a replication is already running.
		 */
		private void attachWarning(Element e, int code) {
			Element attachE = getWarningAttachPoint(e);
			Element t = attachE.addElement("Warning");
			t.addAttribute("code", ""+code);
		}
		
		// Attach warnings to "Warnings", create one is needed
		private void attachWarning(Element e, String desc, String fixHint) {
			Element attachE = getWarningAttachPoint(e);
			attachErrOrWarn(attachE, "Warning", desc, fixHint);
		}
		
		// Put error as a children under element e
		private void attachError(Element e, String desc, String fixHint) {
			attachErrOrWarn(e, "Error", desc, fixHint);
		}

		/**
		 * The snapshot name is used as both Name and id. The time is formatted by snapService with
		 * SRAConstants.TIME_FORMAT. VmImageConsistencyEnabled is added only when the quiesce
		 * status is exactly "yes".
		 */
		private void attachRecoveryPoint(Element e, Snapshot snap) {
			Element rcPoint = e.addElement("RecoveryPoint");
			rcPoint.addElement("Name").setText(snap.getSnapshotName());
			
			String date = snapService.convertDate(snap.getSnapshotCreationTime(), SRAConstants.TIME_FORMAT);
			rcPoint.addElement("Time").setText(date);
			rcPoint.addAttribute("id", snap.getSnapshotName());
	        
	        if ("yes".equals(snap.getQuiesceStatus())) {
	        	rcPoint.addElement("VmImageConsistencyEnabled");
	        }
		}
		
		/**
		 * Only groups are handled. Every standalone TargetDevice in a failover request gets an
		 * error carrying its key.
		 */
		private void handleTargetDevices(Element results, CommandRequest.FailoverParameters param) {
			if (param.targetDevices != null) {
				Element tds = results.addElement("TargetDevices");
				for (FailoverTargetDevice ftd : param.targetDevices) {
					Element dev = tds.addElement("TargetDevice");
					dev.addAttribute("key", ftd.key);
					attachError(dev, "Standalone TargetDevice is not supported by Acme SRA.", "Please contact support for additional help.");
				}
			}
		}
		
		/**
		 * Same handling as the failover form, but for device keys from query-style parameters.
		 */
		private void handleTargetDevices(Element results, CommandRequest.QueryTargetsParameters param) {
			if (param.targetDevicesKeys != null) {
				Element tds = results.addElement("TargetDevices");
				for (String key : param.targetDevicesKeys) {
					Element dev = tds.addElement("TargetDevice");
					dev.addAttribute("key", key);
					attachError(dev, "Standalone TargetDevice is not supported by Acme SRA.", "Please contact support for additional help.");
				}
			}
		}
		
		/**
		 * Shared by checkTestFailoverStart and checkFailover. A requested target group succeeds
		 * when its base dataset has at least one snapshot that passes the replica-snapshot filter;
		 * otherwise it gets an error.
		 */
		protected void handleCheckCommands(String respondString, CommandRequest.QueryTargetsParameters param) {
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			Element qrpResults = createTopElement(respondString);
			
			handleTargetDevices(qrpResults, param);
			
			if (param.targetGroupsKeys == null) {
				return;
			}
			
			Element tgs = qrpResults.addElement("TargetGroups");
			for (String key: param.targetGroupsKeys) {
				ReplicationConfig config = getHAReplicationConfigById(key);
				Element tg = tgs.addElement("TargetGroup");
				tg.addAttribute("key", key);
				if (null == config) {
					attachError(tg, "Unable to find TargetGroup with key='"+key+"'.", "Please make sure the Project exist and refresh devices list.");
					continue;
				}
				// Get all snapshots on the dataset
				List<Snapshot> snapshots = snapService.getSnapshotListForPath(config.getBaseDataSetName());
				boolean validSnapshotExist = false;
				// Stops at the first acceptable snapshot, since existence is all that is checked.
				for (Snapshot snap : snapshots) {
					// TODO: should only report Snpahsots that all LUNs have?
					if (!ENABLE_REPLICA_SNAPSHOT && snap.getSnapshotName().startsWith("replica-")) {
						continue;
					}
					validSnapshotExist = true;
					break;
				}
				if (validSnapshotExist) {
					tg.addElement("Success");
				} else {
					attachError(tg, "There is no available snapshots.", "Please make sure the replication has been completed");
				}
			}
		}
		
		// checkTestFailoverStart(CheckTestFailoverStartParameters) -> CheckTestFailoverStartResults
		public void checkTestFailoverStart() {
			handleCheckCommands("CheckTestFailoverStartResults", cmdRequest.getCheckTestFailoverStartParameters());
		}	
		
		/**
		 * The name is "SRM-<access group id>-<suffix>". After a name clash it tries
		 * "...-1", "...-2" and so on. Any other creation failure is thrown to the caller.
		 */
		private HostGroup createHostGroupForSRA(FailoverAccessGroup ag, String type) {
			
			HostGroup sraHG = null;
			String sraHGNameBase = SRM_SNAPSHOT_PREFIX+ag.id+"-"+type;
			String sraHGNameTry = sraHGNameBase;
			int numOfTry=0;
			
			do {
				try  {
					fcService.createHostGroup(sraHGNameTry);
					// If created HostGroup successfully, return result
					sraHG = new HostGroup();
					sraHG.setHostGroupName(sraHGNameTry);
				} catch (ZebiException e) {
					switch (e.getZebiErrorCode()) {
					case EZEBI_RESOURCE_EXIST:
					case EZEBI_RESOURCE_INUSE:
						break;
					default:
						throw e;
					}
					logger().trace("Failed to create HostGroup '{}', try another name.", sraHGNameTry, e);
				}
				// Add numbered suffix to name and retry.
				sraHGNameTry = sraHGNameBase+"-"+(++numOfTry);
			} while (sraHG == null);
			
			logger().debug("Created HostGroup '{}' for AccessGroup id='{}'.", sraHG.getHostGroupName(), ag.id);
			
			return sraHG;
		}
		
		
		// TODO: cancel FC on recovery site if not in this list?
		// Create HostGroups for SRA
		// TODO: or add FC initiator to TIR's default group? If so, there will also be confliting
		// Currently using Acess Group ID(ESXi) as HostGroup name
		protected void prepareSANAccessControl(Map<String, FailoverAccessGroup> accessGroupMap) {
			
			// Create index by WWN for FC HBA port remote ports
			HashMap<String, List<FcRemoteHbaPort>> fcRemotePorts = new HashMap<String, List<FcRemoteHbaPort>>();
			
			// Fills each access group's FC and iSCSI host group maps and, for each host group, the
			// target groups its initiators can reach. setupLunAccessControl later turns these into
			// LUN views. Remote ports are gathered only from local ports that belong to a target
			// group, and they are indexed by upper-cased WWN, so one WWN can map to several remote
			// ports.
			for (FcHbaPort fcHbaPort : clusterService.getClusterFcHbaPortList()) {
				TargetGroup targetGroup = fcHbaPort.getTargetGroup();
				if (targetGroup == null || StringUtil.isEmpty(targetGroup.getTargetGroupName())) {
					// This port is not in use, skip it
					logger().debug("FC HBA port '{}' is not assigned to any target group, ignore it.", 
							fcHbaPort.getPortWWN());
					continue;
				}
				
				for (FcRemoteHbaPort frhp : fcHbaPort.getRemotePorts()) {
					List<FcRemoteHbaPort> rpList = fcRemotePorts.get(frhp.getPortWWN().toUpperCase()); 
					if (null == rpList) {
						rpList = new ArrayList<FcRemoteHbaPort>();
						fcRemotePorts.put(frhp.getPortWWN().toUpperCase(), rpList);	
					}
					rpList.add(frhp);
				}
			}
			
			HashMap<String, IscsiInitiator> iscsiInitiators = new HashMap<String, IscsiInitiator>();
			
			// Existing iSCSI initiators by name, plus, for each target, the set of initiator names
			// that have a session with it. Both are used below to find which targets an initiator
			// is connected to.
			for (IscsiInitiator ii : iscsiService.getIscsiInitiatorList()) {
				iscsiInitiators.put(ii.getInitiatorName(), ii);
			}
			logger.debug("There are {} iSCSI initiators on system.", iscsiInitiators.size());
			
			List<IscsiTarget> iscsiTargets = iscsiService.getIscsiTargetList();
			logger.debug("There are {} iSCSI targets on system.", iscsiTargets.size());
			
			HashMap<String, Set<String>> itSessions = new HashMap<String, Set<String>>();
			for (IscsiTarget it : iscsiTargets) {
				// TODO: how to handle target group here? create iscsi target group for all target and use it?
				// Notes:RHELs uses initiatior as iSCSI client
				Set<String> sessions = sraHelper.listSession(it.getTargetName());
				itSessions.put(it.getTargetName(), sessions);
				logger.debug("There are {} sessions on iSCSI target '{}'.", sessions.size(), it.getTargetName());
				logger.trace("Sessions on target '{}' are: {} ", it.getTargetName(), sessions.toArray());
			}
			HostGroup sraHG= null; 
		    // sraHG is reset for each access group and again between FC and iSCSI. So at most one
		    // new FC host group and one new iSCSI host group are created per access group, shared
		    // by all of its initiators that had none.
		    for (FailoverAccessGroup ag : accessGroupMap.values()) {
		    	sraHG= null;
		    	for (FailoverInitiator in : ag.fcInitiators) {
		    		// Colons are removed from the requested id so it can match the colon-free keys
		    		// of the index.
		    		String wwn = in.id.replaceAll(":", "");
		    		List<FcRemoteHbaPort> rpList = fcRemotePorts.get(wwn);
		    		// An initiator that no target port can see becomes a warning on the access
		    		// group. setupLunAccessControl later copies it into the response.
		    		if (rpList == null || rpList.size() == 0) {
		    			logger().warn("FC initiator with id='{}' is not visible to any target port.", in.id);
		    			ag.warnings.add(new CommandRequest.Report("FC initiator '"+in.id+"' is not visible to any target port.",
		    					"Please make sure the FC port is online and SAN network is configured properly."));
		    			continue;
		    		}
		    		// There may be multiple remote ports share same WWN if zone is not set up properly. 
		    		// Just randomly pick one.
		    		FcRemoteHbaPort rPort = rpList.get(0);
		    		// Only a remote port without a host group is moved into the group created
		    		// here. A port already in a host group keeps it, and that group is used.
		    		if (rPort.getHostGroup() == null) {
		    			if (sraHG == null) {
		    				sraHG = createHostGroupForSRA(ag, FC_HOST_GROUP_SUFFIX);
		    			}
		    			rPort.setHostGroup(sraHG);
		    			fcService.addInitiatorToHostGroup(rPort);
		    			// TODO: add initiator without HostGroup to default?
		    			logger().info("Created FC initiator id='{}' and added to host group '{}'.", in.id, sraHG.getHostGroupName());
		    		}
		    		HostGroup hostGroup = rPort.getHostGroup();
		    		// Then add HostGroup to access group
		    		logger().debug("Adding host group '{}' to AccessGroup for id='{}'.", hostGroup.getHostGroupName(), in.id);
		    		ag.fcHostGroups.put(hostGroup.getHostGroupName(), hostGroup);
		    		// Every remote port with this WWN adds its target group, keyed first by host
		    		// group name and then by target group name, so duplicates collapse.
		    		for (FcRemoteHbaPort rp : rpList) {
		    			TargetGroup targetGroup = rp.getTargetGroup();
		    			assert (targetGroup != null);
		    			Map<String, TargetGroup> tgMap = ag.fcTargetGroupMap.get(hostGroup.getHostGroupName());
		    			if (null == tgMap) {
		    				logger().debug("Create target group map for host group '{}' for id='{}'.", hostGroup.getHostGroupName(), in.id);
		    				tgMap = new HashMap<String, TargetGroup>();
		    				ag.fcTargetGroupMap.put(hostGroup.getHostGroupName(), tgMap);
		    			}
	    				logger().debug("Adding target group '{}' to AccessGroup for id='{}'.", 
	    						targetGroup.getTargetGroupName(), in.id);
		    			tgMap.put(targetGroup.getTargetGroupName(), targetGroup);
		    		}
		    	}
		    	sraHG = null;
		    	for (FailoverInitiator in : ag.iScsiInitiators) {
		    		String initName = in.id;
		    		// An initiator name unknown to the array is created and placed in the iSCSI
		    		// host group created here. A known initiator keeps its existing host group.
		    		IscsiInitiator ii = iscsiInitiators.get(initName);
		    		if (ii == null) {
		    			if (sraHG == null) {
		    				sraHG = createHostGroupForSRA(ag, ISCSI_HOST_GROUP_SUFFIX);
		    			}
		    			ii = new IscsiInitiator();
		    			ii.setInitiatorName(initName);
		    			ii.setHostGroup(sraHG);
		    			iscsiService.saveIscsiInitiator(ii, false);
		    			logger().info("Created iSCSI initiator id='{}' and added to host group '{}'.", initName, sraHG.getHostGroupName());
		    		} 
		    		HostGroup hostGroup = ii.getHostGroup();
		    		logger().debug("Adding host group '{}' to AccessGroup for id='{}'.", hostGroup.getHostGroupName(), in.id);
		    		ag.iScsiHostGroups.put(hostGroup.getHostGroupName(), hostGroup);
		    		
		    		// From here on out, it either create a HostGroup and associate it with Access Group or
		    		// finds an existing one for this Access Group
		    		boolean foundTargetGroup=false;
		    		// Target groups come from the targets that currently have a session from this
		    		// initiator. A newly created initiator with no session gets none, and only a
		    		// warning is logged.
		    		for (IscsiTarget it : iscsiTargets) {
		    			Set<String> sessions = itSessions.get(it.getTargetName());
		    			if (sessions != null && sessions.contains(initName)) {
			    			Map<String, TargetGroup> tgMap = ag.iScsiTargetGroupMap.get(hostGroup.getHostGroupName());
			    			if (null == tgMap) {
			    				logger().debug("Create target group map for host group '{}' for id='{}'.", hostGroup.getHostGroupName(), in.id);
			    				tgMap = new HashMap<String, TargetGroup>();
			    				ag.iScsiTargetGroupMap.put(hostGroup.getHostGroupName(), tgMap);
			    			}
			    			TargetGroup targetGroup = it.getTargetGroup();
		    				logger().debug("Adding target group '{}' to AccessGroup for id='{}'.", targetGroup.getTargetGroupName(), in.id);
			    			tgMap.put(targetGroup.getTargetGroupName(), targetGroup);
			    			foundTargetGroup=true;
		    			}
		    		}
		    		if (!foundTargetGroup) {
		    			logger().warn("iSCSI initiator id='{}' in AccessGroup id='{}' is not connected to any target.", initName, ag.id);
		    		}
		    	}
		    }
		}

	    /**
	     * Chooses FC or iSCSI for one access group. The LUN's protocol comes from the existing
	     * views when known, otherwise from the volume. A matching protocol is used if the group
	     * has target groups for it; otherwise the other protocol is used and flagged as a
	     * conflict. With an Unknown LUN protocol the choice is by availability, with PREFER_FC
	     * breaking a tie, and the result is iSCSI even when the group has neither protocol.
	     */
	    private String selectAccessGroupProtocol(FailoverTargetDevice device, FailoverAccessGroup ag, Volume vol, String viewProto) {
	    	String proto = null;
			String lunProto = "Unknown";
			boolean protoConflict = false;
			boolean agHasValidFC =  ag.fcTargetGroupMap.size() > 0;
			boolean agHasValidISCSI =  ag.iScsiTargetGroupMap.size() > 0;
			
			// Check if intent protocol matches
			if (null != viewProto && !"Unknown".equals(viewProto)) {
				lunProto = viewProto;
			} else {
				lunProto = vol.getProtocol();
			}
			
			// For a known LUN protocol, null means the group has target groups for neither
			// protocol.
			if ("FC".equals(lunProto)) {
				if (agHasValidFC) {
					proto = "FC";
				} else if (agHasValidISCSI) {
					proto = "iSCSI";
					protoConflict = true;
				}
			} else if ("iSCSI".equals(lunProto)) {
				if (agHasValidISCSI) {
					proto = "iSCSI";
				} else if (agHasValidFC) {
					proto = "FC";
					protoConflict = true;
				}
			} else {
				assert ("Unknown".equals(lunProto));
				// Sounds like SRA test doesn't need to explicitly tell the protocol
				// we needs to pick up one protocol. Test passes if recovery site has
				// any LUN view pre-configured.
				if (agHasValidFC && agHasValidISCSI) {
					if (PREFER_FC) {
						proto = "FC";
					} else {
						proto = "iSCSI";
					}
				} else if (agHasValidFC) {
					proto = "FC";
				} else {
					proto = "iSCSI";
				}
			}
			
			// A conflict turns the result into "Unknown" only when the protocol came from existing
			// views. A conflict driven by the volume's own protocol keeps the switched protocol.
			// For example, FC views with an iSCSI-only group give Unknown, while an FC volume
			// without views and an iSCSI-only group give iSCSI.
			if (protoConflict) {
				// TBD: force protocol will override LUN intent protocol?
				logger().debug("Found conflict when selecting SAN protocol, Volume='{}' View='{}' Access Group FC='{}' iSCSI='{}'.", 
						vol.getProtocol(), viewProto, agHasValidFC, agHasValidISCSI);
				// There may be some complication here, the right thing to to is to clone the LUN
				
				// to handle this issue better, the fix is to return a special value 
				if (null != viewProto && !"Unknown".equals(viewProto)) {
					proto = "Unknown";
				}
				logger().debug("Selected '{}' protocol after conflict resolution.", proto);
			}
			return proto;
	    }
	    
	    
        /**
         * Walks the device's access groups and skips those with a null result. The test is on
         * viewProto, not on the group's result. When viewProto is anything but "Unknown"
         * (including null), the first non-null result is returned. When viewProto is "Unknown",
         * every non-null result is dropped, and the method returns "Unknown" if any group had a
         * result, null otherwise.
         */
        private String selectAccessGroupProtocol(FailoverTargetDevice device, Volume vol, String viewProto) {
    		String proto = null;
    		boolean sawUnknown=false;
    		for (FailoverAccessGroup fag : device.accessGroups) {
    			proto = selectAccessGroupProtocol(device, fag, vol, viewProto);
    			
    			if (proto == null) {
    				continue;
    			}
    			if (!"Unknown".equals(viewProto)) {
    				// not restart with other protocol
    				break;
    			}
    			sawUnknown=true;
    			// if we have seen UNKNOWN, keep looking for valid protocol
    			proto = null;
    		}
    		// when the view and DS is FC and iSCSI, this value will remain UNKNOWN.
    		if (sawUnknown && proto==null) {
    			proto = "Unknown";
    		}

	    	return proto;
        }
	  
        protected void buildNFSAclList(FailoverTargetDevice device, List<NetworkACL> aclList, Element e) {
        	boolean allowRoot=false;
        	HashMap<String, NetworkACL> aclMap = new HashMap<String, NetworkACL>();
        	if (aclList.size() == 0) {
        		allowRoot=true;
        	} else {
	    		for (NetworkACL acl : aclList) {
	    			aclMap.put(acl.getIP(), acl); // key: @a.b.c.d
	    			if (acl.isRootAccessForNFS()) {
	    				allowRoot=true;
	    			}
	    		}
        	}
        	for (CommandRequest.FailoverAccessGroup fag : device.accessGroups) {
        		for (CommandRequest.FailoverInitiator fi : fag.nfsInitiators) {
        			// TODO: handle multiple luns
        			// use each initiator's luns has better perf
        			// use each lun's initiator ID has better flexibility
        			if (!"NFS".equals(fi.type)) {
        				logger().warn("Initiator type '{}' is not compatible with Share TargetDevice key='{}'.", fi.id, device.key);
        				attachWarning(e, "Initiator type '" + fi.type +"' is not compatible with Share.",
    					"Make sure only NFS with IPv4 is used on this device.");
        				continue;
        			}
        			
        			String ip = fi.id;
        			// NOTES: skip IPv6 for now
        			if (ip.indexOf(':') >= 0) {
        				logger().warn("NFS Initiator with IPv6 '{}' is not supported.", fi.id);
    				attachWarning(e, "NFS Initiator with IPv6 '"+fi.id+"' is not supported.",
    						"Only IPv4 is currently supported." );	
        				continue;
        			}
        			
        			String ipACE = "@"+ip;
        			NetworkACL nAcl = aclMap.get(ipACE);
        			
        			if (null == nAcl) {
        				nAcl = new NetworkACL();
        				nAcl.setIP(ipACE);
        				aclList.add(nAcl);
        				aclMap.put(nAcl.getIP(), nAcl); 
        				// TODO: shall we check to make sure fi.mask == 32 for CIDR?
        				logger().debug("Created an NFS RW access control for IP '{}'.", fi.id);
        			} else {
        				// TODO: shall we check the access mode and root access?
        				logger().debug("Found existing NFS access control:'{}'.", nAcl);
        			}
        			// Set to read-write mode anyway
        			// TEST: should we add ReadOnly mode to failover location for good measure?
        			nAcl.setAccessMode("Read-Write");
        			if (allowRoot) {
        				nAcl.setRootAccessForNFS(true);
        			}
        		}
        	}
	  }
	  
	    /**
	     * With fromScratch, the share's current ACLs are ignored and replaced by the initiator
	     * entries alone; otherwise the existing list is extended. The override and edit flags are
	     * set before the NFS properties are saved.
	     */
	    protected void setupShareAccessControl(Share share, FailoverTargetDevice device, Element tg, boolean fromScratch) {
	    	
	    	ArrayList<NetworkACL> aclList = null; 
	    	if (fromScratch) {
		    	// lets use a new one
		    	aclList = new ArrayList<NetworkACL>();
	    	} else {
	    		aclList = share.getNfsNetworkACLList();
	    		logger.debug("Got existing network acl '{}' from Share '{}'.", aclList, share);
	    	}
	    	assert(aclList != null);
	    	// should we revisit this for delta update ?
	    	share.setOverrideSharenfs(true);
	    	share.setEdit(true);
    		logger.debug("Commence building network ACLs for Share '{}'.", share);
	    	buildNFSAclList(device, aclList, tg);
    		logger.debug("Completed building network ACLs '{}' from Share '{}'.", aclList, share);
	    	share.setNfsNetworkACLList(aclList);
	    	subProjectService.saveNFSPropertiesOfShare(share);
	    	logger().info("NFS configuration of '{}' being saved.", share);
	    }
	    
	    /**
	     * Adds a view of vol for host group hg on each usable target group, and returns false if
	     * any add failed. On HA systems the input list is narrowed first: for iSCSI, only target
	     * groups serving the volume pool's resource group are kept; for FC, only the pool's
	     * default NPIV group and the non-NPIV groups are kept.
	     */
	    private boolean setupViews(Volume vol, Element tg, HostGroup hg, 
	    		Collection<TargetGroup> inTgList, Set<ITView> existingViewSet, List<ITView> hgViewList) {
			boolean multiTarget = false;
			short lunNbr = -1;
			boolean noFailure = true;
			
			assert(inTgList != null);
			assert(existingViewSet != null);
			assert(hgViewList != null);
			
			// create view using HostGroup & TargetGroup
	    	Collection<TargetGroup> tgList = null;
			
	    	if (clusterService.haSupported()) {
	    		tgList = new ArrayList<TargetGroup>();
	    		if ("iSCSI".equals(hg.getIntendedProtocol())) {
	    			String rgName = clusterService.getResourceGroupNameByPool(vol.getPoolName()); 
	    			// Elements in tgList can be null
	    			for (TargetGroup targetGroup : inTgList) {
	    				if (targetGroup.getResourceGroupNameList().contains(rgName)) {
	    					tgList.add(targetGroup);
	    					logger().trace("Include target group '{}' for view creation.", targetGroup.getTargetGroupName());
	    				} else {
				    		logger().trace("Exclude target group '{}' for view creation.", targetGroup.getTargetGroupName());
				    		logger().trace("Target group '{}' resource group name list is '{}'.", targetGroup.getTargetGroupName(), targetGroup.getResourceGroupNameList());
	    				}
	    			}
	    		} else {
	    			String defaultNpivTgName = FcService.getDefaultNpivTargetGroupName(vol.getPoolName());
	    			// Elements in tgList can be null
	    			for (TargetGroup targetGroup : inTgList) {
	    				if (targetGroup.isNpiv()) {
	    					if (StringUtil.equals(targetGroup.getTargetGroupName(), defaultNpivTgName)) {
			    				tgList.add(targetGroup);
			    				logger().trace("Include virtual FC target group '{}' for view creation.", targetGroup.getTargetGroupName());
	    					}
	    				} else {
	    					assert (targetGroup.isDefaultGroup());
	    					tgList.add(targetGroup);
	    					logger().trace("Include default physical FC target group '{}' for view creation.", targetGroup.getTargetGroupName());
	    				}
	    			}
	    		}
	    	} else {
	    		tgList = inTgList;
	    	}
			
			// multiTarget means the LUN number must match across views. That is the case when
			// several target groups are used, or when this host group already has views of the
			// LUN.
			if (tgList.size() > 1) {
				multiTarget = true;
			} else if (hgViewList.size() > 0) {
				multiTarget = true;
			}
			
			// The LUN number is taken from the first existing view of this host group whose target
			// group is in the list. If none matches it stays -1 until the first newly added view
			// returns its number, which later views in the loop then reuse.
			if (multiTarget && hgViewList != null) {
				// Reuse the LUN number of the first existing view on one of the target groups
				viewLoop:
				for (ITView view : hgViewList) {
					for (TargetGroup tGroup : tgList) {
						if (StringUtil.equals(view.getTargetGroup().getTargetGroupName(), tGroup.getTargetGroupName())) {
							logger().debug("Use view '{}' to set LUN number.", view);
							lunNbr = view.getLunNbr();
							break viewLoop;
						}
					}
				}
			}
			logger().trace("Existing Views on LUN '{}' are '{}'.", vol.getZfsDataSetName(), existingViewSet);
			for (TargetGroup targetGroup : tgList) {
				ITView itView = new ITView(lunNbr, hg, targetGroup);
				// A view that already exists, by ITView equality, is skipped. A failed add is
				// logged and the loop moves on to the next target group.
				if (existingViewSet.contains(itView)) {
					logger().debug("View '{}' alreasy exists on LUN '{}'.", itView, vol.getZfsDataSetName());
					continue;
				} 
				
				try {
					logger().debug("Start adding view '{}' to LUN '{}'.", itView, vol.getZfsDataSetName());
					List<ITView> updatedViews = volService.addViewToVolume(itView, vol);
					// Use the new view object with LUN NUMBER set
					for (ITView v : updatedViews) {
						if (v.equals(itView)) {
							if (multiTarget && lunNbr == -1) {
								logger().debug("Use newly added view '{}' to set LUN number.", v);
								lunNbr = v.getLunNbr();
							}
							itView = v;
							break;
						}
					}
					logger().info("Completed adding view '{}' to LUN '{}'.", itView, vol.getZfsDataSetName());
					// New views are added to the shared set so that later access groups and host
					// groups of the same device see them.
					existingViewSet.add(itView);
					// Add the newly created View to the list so that lun number can be set.
					hgViewList.add(itView);
				} catch (Exception e) {
					logger().error("Failed to add view '{}' to LUN '{}'.", itView, vol.getZfsDataSetName(), e);
					noFailure = false;
				}
			}
			return noFailure;
	    }
	    
	    // DUMMY_FCTG marks that the default physical FC target group has not been looked up yet.
	    // FIXME: create TargetGroup and add an assertion here to make sure it not NULL
	    private final TargetGroup DUMMY_FCTG = new TargetGroup();
	    /**
	     * Starts as the sentinel. After the first lookup it holds the default physical FC group or
	     * null, so a missing group is looked up only once per task.
	     */
	    private TargetGroup defaultPhyFCTg = DUMMY_FCTG;
		
	    /**
	     * Returns the first target group that is a default group, not NPIV, and intended for FC,
	     * or null when there is none.
	     */
	    protected TargetGroup getDefaultPhyFCTargetGroup() {
	    	
	    	if (DUMMY_FCTG == defaultPhyFCTg) {
	    		for (TargetGroup tg : fcService.listTargetGroup()) {
	    			if (tg.isDefaultGroup() && !tg.isNpiv() && "FC".equals(tg.getIntendedProtocol())) {
	    				defaultPhyFCTg = tg;
	    				break;
	    			}
	    		}
	    		if (DUMMY_FCTG == defaultPhyFCTg) {
	    			defaultPhyFCTg = null;
	    		}
	    	}
	    	return defaultPhyFCTg;
	    }
	    
	    /**
	     * Sets the protocol and views on a volume for one failover target device. The device-wide
	     * protocol is chosen once and saved on the volume with view override turned on; then each
	     * access group's host groups get views on their target groups. With fromScratch, used on
	     * test clones, the volume's views are deleted when view override is set; otherwise
	     * existing views drive protocol detection and are kept.
	     */
	    protected void setupLunAccessControl(Project project, Volume vol, FailoverTargetDevice device, Element tg, boolean fromScratch) {
	    	
	    	List<String> luList = new ArrayList<String>();
	    	List<ITView> existingViews = null;
	    	String viewProto = null;
	    	
	    	if (fromScratch) {
	    		// lets do a complete override here
	    		if (vol.isOverrideViews()) {
	    			logger().debug("Cleaning up existing views LUN '{}'.", vol.getZfsDataSetName());
		    		volService.deleteAllViewsFromVolume(vol);
	    		}
	    	} else {
	    		if (vol.isOverrideViews()) {
	    			// figure out REAL protocol here
	    			// either from old view or from DS
	    			// TODO: support delta update which will have more complicated handling
	    			existingViews = volService.listViews(vol);
	    			if (existingViews != null && existingViews.size() > 0) {
	    				// check protocol consistency(FC-> Unknown; iSCSI->Unknown; Unkown->Unknown); protocol
	    				viewProto = fcService.detectIntentProtocol(existingViews);
	    			}
	    		}
	    	}
	    	
	    	// A null or Unknown protocol stops here with a warning, before the protocol is saved.
	    	String proto = selectAccessGroupProtocol(device, vol, viewProto);
	    	logger().debug("Selected protocol '{}' for TargetDevice key='{}'.", proto, device.key);
	    	if (null == proto) {
	    		attachWarning(tg, "Unable to determine protocol for TargetDevice with key='"+device.key+
	    			"' because there is no initiator connected to array.",
	    			"Please make sure ESXi initiator is connected to array." );
	    		return;
	    	} else if ("Unknown".equals(proto)) {
	    		attachWarning(tg, "Unable to set protocol for TargetDevice with key='"+device.key+
    			"' becasue requested procotol does not match existing protocol on device.",
    			"Please make sure proper protocol is configured on TargetDevice." );
	    		return;
	    	}
	    	// The device-wide choice becomes viewProto for the access groups below, so each
	    	// group's own selection is checked against that protocol.
	    	viewProto = proto;
	    	vol.setEdit(true);
	    	vol.setOverrideViews(true);
	    	vol.setProtocol(proto);
	    	volService.saveVolume(vol);
	    	
	    	logger().debug("The protocol and view override of LUN '{}' is saved.", vol.getZfsDataSetName());
	    	
	    	// Views are listed after the save when they were not read earlier, for example in
	    	// fromScratch mode.
	    	if (existingViews == null) {
	    		existingViews = volService.listViews(vol);
	    	}
	    	luList.add(vol.getLuName());
	    	Set<ITView> existingViewSet = (existingViews == null) ? 
	    			new HashSet<ITView>() : new HashSet<ITView>(existingViews);
	    	// Existing views grouped by host group name. setupViews uses them to reuse LUN
	    	// numbers.
	    	HashMap<String, List<ITView>> hgViewMap = new HashMap<String, List<ITView>>();
	    	for (ITView view : existingViewSet) {
	    		List<ITView> viewList = hgViewMap.get(view.getHostGroup().getHostGroupName());
	    		if (null == viewList) {
	    			viewList = new ArrayList<ITView>();
	    			hgViewMap.put(view.getHostGroup().getHostGroupName(), viewList);
	    		}
	    		viewList.add(view);
	    	}
	    	
	    	// Host and target groups are taken from the FC or iSCSI maps according to the
	    	// device-wide protocol, not according to each group's own result.
	    	boolean isFC = "FC".equals(proto);
	    	logger().trace("There are {} AccessGroups specified for TargetDevice key='{}'.", device.accessGroups.size(), device.key);
	    	
	    	String npivStatusStr = project.getNpivStatus();
	    	NpivStatus npivStatus = null;
	    	
	    	// An npiv status string that is not a NpivStatus constant falls back to NOT_SUPPORTED.
	    	// Enum.valueOf throws on null as well as on unknown names.
	    	try {
	    		npivStatus = NpivStatus.valueOf(npivStatusStr);
	    	} catch (Exception e) {
	    		logger().warn("Prject's npiv_status has unexpected value '{}', please report a bug.", npivStatusStr);
	    		npivStatus = NpivStatus.NOT_SUPPORTED;
	    	}
	    	logger().debug("NpivStatus is set to '{}' based on Project's npiv_status '{}'.", npivStatus, npivStatusStr);
	    	for (FailoverAccessGroup fag : device.accessGroups) {
	    		String fagProto = null;
	    		// Warnings recorded by prepareSANAccessControl, such as FC initiators that no port
	    		// can see, are copied onto the target group.
	    		if (fag.warnings.size() > 0) {
	    			for (CommandRequest.Report r : fag.warnings) {
    					attachWarning(tg, r.description, r.fixHint);
	    			}
	    		}
	    		
	    		fagProto = selectAccessGroupProtocol(device, fag, vol, viewProto);
	    		if (null == fagProto) {
	        		attachWarning(tg, "Unable to set SAN access for AccessGroup '"+fag.id+"' on TargetDevice '"+device.key+
        			"' because there is no initiator connected to array.",
        			"Please make sure ESXiinitiator in AccessGroup '"+fag.id+"' is connected to array." );
	    			continue;
	        	} else if ("Unknown".equals(fagProto)) {
	        		attachWarning(tg, "Unable to set SAN access for AccessGroup '"+fag.id+"' on TargetDevice '"+device.key+
    	        			"' becasue requested procotol does not match existing protocol on device.",
    	        			"Please make sure proper protocol is configured on TargetDevice." );
	        		continue;
	        	}
	    		
	    		Collection<HostGroup> hgList = null;
	    		Map<String, Map<String, TargetGroup>> tgMap = null;
	    		// Now pick corresponding HostGroup and TargetGroup from the access group
	    		
	    		hgList = isFC ? fag.fcHostGroups.values() : fag.iScsiHostGroups.values();
	    		tgMap = isFC ? fag.fcTargetGroupMap : fag.iScsiTargetGroupMap;
	    		
	    		if (null == hgList || hgList.size() == 0) {
	    			// One exception is that this case could also be a protocol mismatch
	    			logger().warn("Unable to find any usable access control mapping for AccessGroup id='{}' on TargetDevice '{}'.", 
	    					fag.id, device.key);
	    			continue;
	    		}
	    		
	    		// FIXME: need a flag to skip warning in some cases?
	    		boolean noWarning = true;
	    		
	    		// For each host group, we will iterate over target groups
	    		for (HostGroup hg : hgList) {
	    			
	    			Collection<TargetGroup> tgList = null;
	    			if (tgMap.get(hg.getHostGroupName()) == null || tgMap.get(hg.getHostGroupName()).size() == 0) {
	    				logger().info("There isn't any suitable target group found for host group '{}'. ", hg.getHostGroupName());
	    			} else {
	    				tgList = tgMap.get(hg.getHostGroupName()).values();
			    		// ENABLED keeps only NPIV groups, and NOT_SUPPORTED keeps only non-NPIV
			    		// groups. SUPPORTED keeps everything except a default NPIV group. If such
			    		// a group was dropped and no default physical group is present, the
			    		// array's default physical FC group is added.
			    		if (isFC) {
				    		// Keep only the FC target groups that match the project's NPIV status
		    				Collection<TargetGroup> origTgList = tgList;
			    			tgList = new ArrayList<TargetGroup>();
			    			boolean hasPhyFC = false;
			    			boolean skipVirtFC = false;
				    		for (TargetGroup fcTg : origTgList) {
				    			// TEST: handle the case SRA return >2 NPIV TargetGroups 
				    			if (npivStatus == NpivStatus.ENABLED) {
				    				if (!fcTg.isNpiv()) {
				    					continue;
				    				}
				    			} else if (npivStatus == NpivStatus.NOT_SUPPORTED) {
				    				if (fcTg.isNpiv()) {
				    					continue;
				    				}
				    			} else if (npivStatus == NpivStatus.SUPPORTED) {
				    				// npiv could be any value in this state
				    				if (fcTg.isDefaultGroup()) {
					    				if (fcTg.isNpiv()) {
					    					skipVirtFC = true;
					    					continue;
				    					} else {
				    						hasPhyFC = true;
					    				}
				    				}
				    			}
				    			tgList.add(fcTg);
				    		}
				    		
				    		// no virtual target group is created
				    		// report physical one based on spec
				    		if (npivStatus == NpivStatus.SUPPORTED && skipVirtFC && !hasPhyFC) {
				    			if (getDefaultPhyFCTargetGroup() != null) {
					    			logger().debug("Adding default physical FC Target group found for host group '{}'. ", hg.getHostGroupName());
				    				tgList.add(getDefaultPhyFCTargetGroup());
				    			}
				    		}
				    		
				    		if (tgList.size() > 1) {
				    			logger().debug("There are more than 1 target group '{}'.", tgList.toArray());
				    			if (ENABLE_ALL_TARGET) {
				    				logger().info("Use target group 'ALL' to create view.");
				    				tgList = null;
				    			}
				    		}
			    		}
	    			}

		    		// tgList is null when the host group has no target groups. Unless
		    		// ENABLE_ALL_TARGET is set, it becomes an empty list, and the host group is
		    		// skipped below.
		    		if (tgList == null) {
		    			tgList = new ArrayList<TargetGroup>();
		    			if (ENABLE_ALL_TARGET) {
			    			logger().info("Use target group 'ALL' to create view for host group '{}.", hg.getHostGroupName());
		    				// target would be null when there is no target connected to initiators
		    				// or in conflict WWN group case
		    				// Create a View for ALL targets
		    				TargetGroup targetGroup = new TargetGroup();
		    				targetGroup.setTargetGroupName("All");
		    				tgList.add(targetGroup);
		    			}
		    		}

	    			assert(tgList != null);
	    			if (tgList.size() == 0) {
	    				// isFC == true; when there is no npiv target but Intent protocol is FC
	    				logger().info("There isn't any target group for host group '{}'.", hg.getHostGroupName());
	    				continue;
	    			}
	    			
					List<ITView> hgViewList = hgViewMap.get(hg.getHostGroupName());
					if (hgViewList == null) {
						hgViewList = new ArrayList<ITView>();
						hgViewMap.put(hg.getHostGroupName(), hgViewList);
					}
					
					// Only the first failing host group of an access group adds a warning.
					if (!setupViews(vol, tg, hg, tgList, existingViewSet, hgViewList)) { 
						if (noWarning) {
							attachWarning(tg, "There are some error when applying AccessGroup id='"+fag.id+"' to TargetDevice '"+device.key+"'.",
									"Please check if there is any access conflict.");
							noWarning = false;
						}
					}
	    		}
	    	}
	    	
	    	// post-change action for TIR
	    	fcService.updateCCRByLu(luList);
	    }
    	/**
    	 * Returns the requested recovery point snapshot on the project's dataset. When no recovery
    	 * point is given, it returns the first snapshot in the project's list that exists on every
    	 * requested device dataset. Null means failure. An error is attached to tg when the
    	 * project has no snapshots or the named snapshot is missing; the no-common-snapshot case
    	 * leaves the error to the caller.
    	 */
    	protected Snapshot resolveRecoverySnapshot(Project project, Element tg, FailoverTargetGroup group) {

    		assert(project != null);
    		Snapshot snapshot = null;

    		// Use the recovery point given in the request if there is one.
    		String snapshotName = group.recoveryPointId;
    		// FIXME: if recoveryPointId is invalid, will we get exception?
    		if (StringUtil.isEmpty(snapshotName)) {
    			// No recovery point given: find a snapshot that exists on all requested datasets.
    			List<Snapshot> snapshotList = snapService.getSnapshotListForProject(project);
    			
    			if (snapshotList.size() == 0) {
    				attachError(tg, "Unable to find any snapshot on TargetGroup with key='"+group.key+"'.", "Please make sure the Project exist.");
    				return snapshot;
    			}
    			
    			// Gathering Sub-Projects
    			HashMap<String, SubProject> subProjectMap = new HashMap<String, SubProject>();
    			List<String> datasetList = new ArrayList<String>();
    			for (SubProject sp : subProjectService.getShareAndVolumeList(project)) {
    				subProjectMap.put(sp.getGuid(), sp);
    			}
    			
    			// Device keys that match no sub-project are left out of the common-snapshot check.
    			for (FailoverTargetDevice device : group.targetDevices) {
    				SubProject sp = subProjectMap.get(device.key);
    				// error should have been reported outside.
    				if (null == sp) {
    					continue;
    				}
    				String datasetName = sp.getZfsDataSetName();
    				datasetList.add(datasetName);
    				logger().trace("Adding '{}' into dataset list.", datasetName);
    			}

    			// pick the first snapshot that exists on all datasets
    			for (Snapshot snap : snapshotList) {
    				snapshotName = snap.getSnapshotName();
    				if (sraHelper.snapshotExitsForAllDatasets(project, snapshotName, datasetList)) {
    					snapshot = snap;
    					break;
    				}
    				
    				logger().debug("Sanpshot '{}' does not exist in all {} datasets.", 
    						snapshotName, datasetList.size());
    			} 
    			
    			if (null == snapshot) {
    				// the error is reported by the caller
    				logger().error("No RecoveryPoint is specified, unable to find valid snapshot for all required Targets.");
    				return snapshot;
    			}
    			
				logger().info("No RecoveryPoint is specified, use snapshot '{}' to clone test TargetGroup.", snapshotName);
    		} else {
    			snapshot = snapService.getSnapshotForPath(project.getZfsDataSetName(), group.recoveryPointId);
    			if (null == snapshot) {
    				attachError(tg, "Unable to find RecoveryPoint with id='"+group.recoveryPointId+
    						"' on TargetGroup with key='"+group.key+"'.", "Please make sure the RecoveryPoint(Snapshot) exist.");
    				return snapshot;
    			} 
    		}
			
			return snapshot;
		}
		
    	
    	/**
    	 * Returns the test clone for this config, reusing the stored one if it still exists.
    	 * Otherwise it clones the chosen snapshot into a new project next to the original, trying
    	 * the names SRM_<project>, SRM_1_<project>, SRM_2_<project> and so on for the clamped
    	 * number of attempts. Returns null after attaching an error to tg.
    	 */
    	protected Project cloneProject(ReplicationConfig config, Project project, Element tg, FailoverTargetGroup group) {
    		Project clonedProject = null;
    		String testCloneName = sraHelper.getTestCloneProjectName(config);

    		// is cloned project already exists?
    		if (!StringUtil.isEmpty(testCloneName)) {
    			clonedProject = projectService.findProject(project.getPoolName(), testCloneName);
    			if (clonedProject != null) {
    				logger().debug("Previous clone '{}' exists for TargetGroup key='{}'.", 
    						testCloneName, group.key);
    				return clonedProject;
    			} 
    			logger().info("Previous clone '{}' is missing from dataset for TargetGroup key='{}', recreate it.",
    					testCloneName, group.key);
    			// A stale stored name is forgotten before a new clone is made, so a failure below
    			// does not leave a name pointing at nothing.
    			sraHelper.deleteTestCloneProjectName(config);
    			// Goes through original workflow
    		} 

    		Snapshot snapshot = resolveRecoverySnapshot(project, tg, group);
    		if (null == snapshot) {
				attachError(tg, "Unable to find common snapshot for all TargetDevices under TargetGroup key='"+group.key+"'.", 
						"Please make sure replication is completed and recovery site has at lease one common snapshot.");
    			return null;
    		}

        	// use this name as <targetProjectMountPoint>/<targetProjectName>
        	// TODO: use mount-point or place under mount-point?
        	String baseMountPoint = project.getMountPoint().substring(0, project.getMountPoint().lastIndexOf("/")+1);
        	String clonedProjectName = null;
        	String tryClonedProjectName;
        	// use the ESXi cluster or VM to identify the cloned project? 
        	tryClonedProjectName = SRM_PREFIX+"_"+project.getProjectName();

        	logger().debug("Use snapshot '{}' to clone test TargetGroup key='{}'.", 
        			snapshot.getSnapshotName(), group.key);

        	String clonedMountPoint;
        	// Clamped to between 1 and 10 attempts. With CLONE_RETRIES 4, the names tried are
        	// SRM_web, SRM_1_web, SRM_2_web and SRM_3_web.
        	int retries = Math.min(Math.max(1, CLONE_RETRIES), 10);
        	// should we handle abort/rollback here? how long will it take to rollback???
        	for (int i=1; i<=retries; i++) {// retries to find an available Project name
        		CloneOption cloneOption = new CloneOption();
                cloneOption.setKeepLuGuid(false);
                cloneOption.setReadonly(false);
                cloneOption.setInherit(false);
                // testFailoverStart looks up the clone's sub-projects by the requested device
                // keys, which are the source GUIDs, so those GUIDs must carry over into the clone.
                cloneOption.setKeepGuid(true);
                
                // baseMountPoint keeps everything up to and including the last "/". For example,
                // "/export/web" gives "/export/", so the clone mounts at "/export/SRM_web".
                clonedMountPoint = baseMountPoint + tryClonedProjectName;
        		logger().debug("Use '{}' as base mountpoint for TargetGroup key='{}'.", 
            			clonedMountPoint, group.key);

                cloneOption.setTargetProjectName(tryClonedProjectName);
                cloneOption.setSnapshotName(snapshot.getSnapshotName());
                cloneOption.setTargetProjectMountPoint(clonedMountPoint);
                // A project that is already there before cloning is never cleaned up here.
                boolean preExisting = projectService.dataSetPathExists(project.getPoolName()+"/"+"Local"+"/"+tryClonedProjectName);
                try {
                	logger().debug("Start cloning project '{}' to '{}'.", 
                			project.getProjectName(), tryClonedProjectName);
        			// TODO: handle exceptions
        			snapService.cloneReplicaProjectSnapshot(project, cloneOption);
        			logger().debug("Finished cloning project '{}' to '{}'.", 
                			project.getProjectName(), tryClonedProjectName);
        			
        			clonedProjectName = tryClonedProjectName;
        			
        			// The name is stored with the config before the project is read back. Later
        			// calls to this method, testFailoverStop and failover rely on it.
        			sraHelper.storeTestCloneProjectName(config, clonedProjectName);
        			logger().debug("Saved failover test info into SRA Config guid='{}'.", config.getConfigGuid());
        			clonedProject = projectService.findProject(project.getPoolName(), clonedProjectName);
        			clonedProject.setGuid(null); // TODO: should we evaluate TIR logic to see if it's still needed?
        			projectService.saveGeneralPropertiesOfProject(clonedProject);
        			
        			return clonedProject;
        		} catch (ZebiException ze) {
        			// Every ZebiException leads to cleanup and a retry with the next name; the two
        			// codes only choose the log message. Other exception types are not caught and
        			// leave the method.
        			switch (ze.getZebiErrorCode()) {
        			case EZEBI_RESOURCE_EXIST:
        				logger().warn("Project name space '{}' is already taken, wil retry.", tryClonedProjectName);
        				break;
        			case EZEBI_RESOURCE_INUSE:
        				logger().warn("Project mountpoint '{}' is already in use, wil retry.", tryClonedProjectName);
        				break;
        			default:
        				break;
        			}
        			
        			// FIXME: will we handle this out side of catch block cleanly with try with resources?
        			String clonedDsName = project.getPoolName()+"/"+"Local"+"/"+tryClonedProjectName;
        			if (!preExisting) {
        				logger().info("Clean up conflicting cloned dataset '{}'.", clonedDsName);
        				deleteService.deleteDataset(clonedDsName, true, false);
        			}
        			tryClonedProjectName = SRM_PREFIX+"_"+i+"_"+project.getProjectName();
        		}
        	}

			// Reached only after every name attempt failed.
			attachError(tg, "Unable to clone TargetGroup with key='"+group.key+"'.", 
					"Please clean up the project name space with name started with 'SRM'.");

        	// TODO: handle exception or revist design to use build/commit/rollback approach
			// record this ACTION to configGuid as there could be multiple actions
			// SRA test may retry failed instructs(can succeed in retry), so this
			// need to handle retries of testFailoverStart(Stop)
        	return null;
    	}
    	
		/**
		 * Clones each requested target group's replica project and gives the requested initiators
		 * access to the clone's devices. SAN access is prepared once for all groups before any
		 * cloning. Each TargetGroup reports the snapshot that the clone came from, followed by one
		 * TargetDevice per requested key.
		 */
		public void testFailoverStart() {
			FailoverParameters param = cmdRequest.getTestFailoverStartParameters();
			// no ARRAY_ID for this command
			Element tfsResults = createTopElement("TestFailoverStartResults");
			
			// TODO: handle TargetDevices
			handleTargetDevices(tfsResults, param);
			
			if (param.targetGroups == null) {
				return;
			}
			
			Element tgs = tfsResults.addElement("TargetGroups");
			prepareSANAccessControl(param.accessGroupMap);
			
			// FIXME: There is an FAQ here, an Exception thrown by I/O error or error thrown non 
			// recoverable error?
			for (FailoverTargetGroup group: param.targetGroups) {
				Element tg = tgs.addElement("TargetGroup");
				tg.addAttribute("key", group.key);
				// FIXME: need to report RecoveryPoint after Snapshot resolved
				ReplicationConfig config = getHAReplicationConfigById(group.key);
				logger().debug("Lookup replication config with GUID='{}', result='{}'.", group.key, config);
				if (null == config) {
					attachError(tg, "Unable to find TargetGroup with key='"+group.key+"'.", "Please make sure the Project exist.");
					continue;
				}
				
				// The last argument looks the project up under Replica; a local project for the
				// same config is not used here.
				Project project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
				if (null == project) {
					attachError(tg, "Unable to find TargetGroup with key='"+group.key+"'.", "Please make sure the Project exist.");
					continue;
				}
				
				Project clonedProject = cloneProject(config, project, tg, group);
				if (null == clonedProject) {
					continue;
				}
			    
				// The clone's origin is dataset@snapshot, and it is split the same way as in
				// buildTargetDevices.
				String origin = clonedProject.getOrigin();
				String[] path = origin.split("@");
		        
				Snapshot snapshot = snapService.getSnapshotForPath(path[0], path[1]);

				// FIXME: a duplicated function from queryTargetDevice 
		        Element ss = tg.addElement("Snapshot");
		        ss.addAttribute("id", snapshot.getSnapshotName());
		        attachRecoveryPoint(ss, snapshot);
		        
				HashMap<String, SubProject> subProjectMap = new HashMap<String, SubProject>();
				for (SubProject sp : subProjectService.getShareAndVolumeList(clonedProject)) {
					subProjectMap.put(sp.getGuid(), sp);
	        	}
    			logger().trace("There are {} subproject under cloned Project '{}'.", subProjectMap.size(), clonedProject.getProjectName());

				Element tds = ss.addElement("TargetDevices");
			    for (FailoverTargetDevice device : group.targetDevices) {
			    	Element td = tds.addElement("TargetDevice");
			    	td.addAttribute("key", device.key);
			    	SubProject sp = subProjectMap.get(device.key);
			    	// A device key missing from the clone clears this TargetGroup's content and
			    	// reports one error. The clone and its stored name are deleted so that the
			    	// next start builds a new clone; a delete failure is only logged.
			    	if (null == sp) {
			    		logger().error("Unable to find matching SubProject for TargetDevice with key='{}'.", device.key);
			    		tg.clearContent();
			    		attachError(tg, "Unable to find matching SubProject for TargetDevice with key='"+device.key+"'.", 
			    				"Please make sure the TargetDevice exist.");
			    		logger().info("Not keeping cloned project '{}' for TargetGroup with key='{}'.",
			    				clonedProject.getProjectName(), group.key);
			    		
			    		try {
			    			deleteService.deleteDataset(clonedProject.getZfsDataSetName(), true, false);
			    			sraHelper.deleteTestCloneProjectName(config);
			    		} catch (ZebiException e) {
			    			// NOT a huge issue
    	    				logger().error("Unable to destroy Project '{}'.", clonedProject.getProjectName(), e);
			    		}
			    		break;
			    	}

			        Element dss = td.addElement("Snapshot");
			        dss.addAttribute("id", snapshot.getSnapshotName());
					
			    	logger().debug("Start configuring access control of TargetDevice key='{}' on SubProject '{}'.", 
				    		device.key, sp.getZfsDataSetName());
			    	
			    	// Shares get ACLs built from scratch, and volumes get views built from
			    	// scratch, both on the clone.
			    	if (sp instanceof Share) {
			    		Share share = (Share) sp;
			    		setupShareAccessControl(share, device, tg, true);
			    	} else {
			    		Volume vol = (Volume) sp;
			    		setupLunAccessControl(clonedProject, vol, device, tg, true);
			    	}
			        
			        // Identity is attached after access setup, so that the volume's new views
			        // count for the isTarget check.
			        attachIdentity(dss, sp, true);

			    	logger().debug("Finished configuring access control of TargetDevice key='{}' on SubProject '{}'.", 
				    		device.key, sp.getZfsDataSetName());
			    }
				
			}
			
			// Runs after all groups, so that it sees every pool and group recorded by
			// attachIdentity.
			buildInitiatorGroups(tfsResults);
			buildStoragePorts(tfsResults);
		}
		
		/**
		 * For each key, deletes the clone dataset and forgets the stored clone name. A missing
		 * stored name or a missing clone project still reports Success, with a warning. After a
		 * delete failure the name is kept, so a later stop can try again.
		 */
		public void testFailoverStop() {
			QueryTargetsParameters param = cmdRequest.getTestFailoverStopParameters();
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			Element tfsResults = createTopElement("TestFailoverStopResults");
			
			handleTargetDevices(tfsResults, param);
			
			if (param.targetGroupsKeys == null) {
				return;
			}
			
			Element tgs = tfsResults.addElement("TargetGroups");
			for (String key: param.targetGroupsKeys) {
				ReplicationConfig config = getHAReplicationConfigById(key);
				Element tg = tgs.addElement("TargetGroup");
				tg.addAttribute("key", key);
				if (null == config) {
					attachError(tg, "Unable to find TargetGroup with key='"+key+"'.", "Please make sure the Project exist."); // TODO: refresh devices list
					continue;
				}
				
				// destroy the cloned project
				String clonedProjectName = sraHelper.getTestCloneProjectName(config);
				if (StringUtils.isEmpty(clonedProjectName)) {
					tg.addElement("Success");
					attachWarning(tg, "There is no cloned TargetGroup. The cloned TargetGroup may have been cleaned up already.",
							"No futher step is requred.");
					continue;
				}
		        
				Project clonedProject = projectService.findProject(config.getPoolName(), clonedProjectName);
				logger().debug("Found cloned project '{}'", clonedProject);
				if (null != clonedProject) {
		        	// going to delete the clone project
			        try {
			        	logger().info("Commence cleaning up test failover clone from Project '{}'", clonedProject.getZfsDataSetName());
			        	deleteService.deleteDataset(clonedProject.getZfsDataSetName(), true, false);
			        	tg.addElement("Success");
			        	logger().info("Completed cleaning up test failover clone from Project '{}'", clonedProject.getZfsDataSetName());
			        } catch (ZebiException e) {
			        	logger().error("Unable to destroy Project '{}'.", clonedProjectName, e);
			        	// Maybe some other script touches this Project(share)? We'll just leave it there.
			        	attachError(tg, "Unable to clean up cloned Project '"+clonedProjectName+"'.", "Please destroy the cloned Project manually.");
			        	continue;
			        } 
			    } else {
			    	tg.addElement("Success");
			    	attachWarning(tg, "There is no cloned Project '"+clonedProjectName+"'. It may have been cleaned up already.",
			    			"No futher step is requred.");
			    }
				sraHelper.deleteTestCloneProjectName(config);
				logger().debug("Cleaned failover test info from SRA Config guid='{}'", config.getConfigGuid());
			}
		}

		
		// Check if there is a snapshot for recovery
		// FIXME: need to check snapshot with one command instead of multiple commands? How long does the timeout hook have?
		public void checkFailover() {
			handleCheckCommands("CheckFailoverResults", cmdRequest.getCheckFailoverParameters());
		}
		
		/**
		 * For each target group: refuses while a test clone exists. If the project is still under
		 * Replica, resolves the snapshot, rolls the replica back to it and brings the project up.
		 * It then finds the project again and gives the requested initiators access to each
		 * device, keeping existing ACLs and views.
		 */
		public void failover() {
			FailoverParameters param = cmdRequest.getFailoverParameters();
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			Element tfsResults = createTopElement("FailoverResults");
			
			handleTargetDevices(tfsResults, param);
			
			if (param.targetGroups == null) {
				return;
			}
			
			Element tgs = tfsResults.addElement("TargetGroups");
			prepareSANAccessControl(param.accessGroupMap);
			for (FailoverTargetGroup group: param.targetGroups) {
				Element tg = tgs.addElement("TargetGroup");
				tg.addAttribute("key", group.key);
				Snapshot snapshot = null;
				Map<String, String> rollbackResult = null;
				
				ReplicationConfig config = getHAReplicationConfigById(group.key);
				logger().debug("Lookup replication config with GUID='{}', result='{}'.", group.key, config);
				if (null == config) {
					attachError(tg, "Unable to find TargetGroup with key='"+group.key+"'.", "Please make sure the Project exist.");// TODO: refresh devices list
					continue;
				}

				String testCloneName = sraHelper.getTestCloneProjectName(config);
				if (!StringUtil.isEmpty(testCloneName)) {
					attachError(tg, "Previous testFailoverStart still have clone '"+
							testCloneName+"' for TargetGroup with key='" + group.key + "'.", 
							"Please make sure SRM is working properly. SRM should stop an ongoing test before start a new one.");
					continue;
				}
				
				// if this is under the Replica folder, rollback clone and bringUpProject
				Project project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
				
				// FIXME: if the Project doesn't exist, should we continue to do the check all others?
				if (null != project) { // Under /Replica folder, rollback
					snapshot = resolveRecoverySnapshot(project, tg, group);

					if (null == snapshot) {
						attachError(tg, "Unable to find common snapshot for all TargetDevices under TargetGroup key='"+group.key+"'.", 
								"Please make sure replication is completed and recovery site has at lease one common snapshot.");
		    			continue;
		    		}
					
					rollbackResult = sraHelper.rollbackReplicaProject(config, project, snapshot.getSnapshotName());
					
					// A failed bring-up reports an error and skips the rest of this group; the
					// rollback already done stays in place.
					try {
						logger().debug("Start bringing up TargetGroup key='{}' with Project '{}'.", group.key, project.getZfsDataSetName());
						repConfigService.bringUpProject(config);
						logger().info("Completed bringing up TargetGroup key='{}' with Project '{}'.", group.key, project.getZfsDataSetName());
					} catch (Exception e) {
						logger().error("Failed to bring up TargetGroup key='{}' with Project '{}'.", group.key, project, e);
						attachError(tg, "Failed to bring up TargetGroup key='"+group.key+"' with Project '"+project.getZfsDataSetName()+"'.", 
								"Please check if the Project is conflicting with other projects.");
						continue;
					}
				} else {
					logger().info("Project '{}' of TargetGroup with key='{}' is not under Replica.", config.getBaseDataSetName(), group.key);
				}

				// From here on, project can only be Project, not SubProject
	        	project = projectService.findProject(config.getPoolName(), config.getProjectName());
	        	logger().debug("Lookup after bringing up TargetGroup with key='{}' returned '{}'.", group.key, project);

	        	// FIXME: the project is not under Local/ folder, should we continue or report error?
	        	if (null == project) {
	        		attachError(tg, "Unable to find TargetGroup with key='"+group.key+"'.", "Please make sure the Project '"+config.getBaseDataSetName()+"' exist.");
	        		continue;
	        	}

	        	// When the project was already outside Replica, the snapshot is resolved on it
	        	// now.
	        	if (null == snapshot) {
	        		snapshot = resolveRecoverySnapshot(project, tg, group);

					if (null == snapshot) {
						attachError(tg, "Unable to find common snapshot for all TargetDevices under TargetGroup key='"+group.key+"'.", 
								"Please make sure replication is completed and recovery site has at lease one common snapshot.");
		    			continue;
		    		}
	        	}
		    	
		        // Here the RecoveryPoint goes directly under TargetGroup, unlike the Snapshot
		        // wrapper used by test failover.
		        attachRecoveryPoint(tg, snapshot);
	        	tg.addAttribute("id", config.getConfigGuid());
	        	tg.addAttribute("state", "read-write");
		        
				HashMap<String, SubProject> subProjectMap = new HashMap<String, SubProject>();
				for (SubProject sp : subProjectService.getShareAndVolumeList(project)) {
					subProjectMap.put(sp.getGuid(), sp);
	        	}

	        	Element tds = tg.addElement("TargetDevices");
			    for (FailoverTargetDevice device : group.targetDevices) {
			    	Element td = tds.addElement("TargetDevice");
			    	td.addAttribute("key", device.key);
			    	SubProject sp = subProjectMap.get(device.key);
			    	if (null == sp) {
			    		logger().error("Unable to find matching SubProject for TargetDevice with key='{}'.", device.key);
			    		tg.clearContent();
			    		attachError(tg, "Unable to find matching SubProject for TargetDevice with key='"+device.key+"'.", 
			    				"Please make sure the TargetDevice exist.");
			    		// TODO: shall we undo the rollback step here?
			    		break;
			    	}
			    	
			    	td.addAttribute("state", "read-write");
			    	td.addAttribute("id", genSRAId(config, sp));
			    	logger().debug("Start configuring access control of TargetDevice key='{}' on SubProject '{}'.", 
				    		device.key, sp.getZfsDataSetName());
			    	
			    	if (sp instanceof Share) {
			    		Share share = (Share) sp;
			    		setupShareAccessControl(share, device, tg, false);
			    	} else {
			    		Volume vol = (Volume) sp;
			    		setupLunAccessControl(project, vol, device, tg, false);
			    	}
			        
                    
			        // Attached after access setup so that new views count for the isTarget check.
			        attachIdentity(td, sp, true);

			    	logger().debug("Finished configuring access control of TargetDevice key='{}' on SubProject '{}'.", 
				    		device.key, sp.getZfsDataSetName());
			    }
			    
			    // TODO: update SRA config table with config.getProjectName
			}
			
			buildInitiatorGroups(tfsResults);
			buildStoragePorts(tfsResults);
		}
		

		/**
		 * Common frame for the consistency-group commands. It checks the array id, answers each
		 * standalone source device with an error, and runs process for every group id that
		 * resolves to a cached config. Element names depend on respondString: names containing
		 * "Replication" use Devices and Device, for example "PrepareReverseReplicationResults",
		 * while others such as "SyncOnceResults" use SourceDevices and SourceDevice.
		 */
		protected void handleQuerySourcesCommands(String respondString, QuerySourcesParameters param, IProcessConsistencyGroup process) {
			if (!checkArrayId(param.arrayId)) {
				return;
			}
			Element pfResults = createTopElement(respondString);
			
			if (param.sourceDevicesIds != null) {
				boolean useDevices = respondString.contains("Replication");
				String devicesStr = useDevices ? "Devices" : "SourceDevices";
				String deviceStr = useDevices ? "Device" : "SourceDevice";
				Element sds = pfResults.addElement(devicesStr);
				for (QuerySource source : param.sourceDevicesIds) {
					Element dev = sds.addElement(deviceStr);
					dev.addAttribute("id", source.id);
					attachError(dev, "Standalone "+deviceStr+" is not supported by Acme SRA.", "Please contact support for additional help.");
				}
			}
			
			if (param.consistencyGroupsIds == null) {
				return;
			}
			
			Element cgs = pfResults.addElement("ConsistencyGroups");
			for (QuerySource source: param.consistencyGroupsIds) {
				Element cg = cgs.addElement("ConsistencyGroup");
				cg.addAttribute("id", source.id);
				ReplicationConfig config = getHAReplicationConfigById(source.id);
				if (null == config) {
					// should we be looking up base project here??? 
					logger().error("Failed to look up Replication Config for Consistency Group id='{}'.", source.id);
					attachError(cg, "Failed to find ConsistencyGroup id='"+source.id+"'.", "Make sure SRM has the latest information of array devices.");
					continue;
				}
				
				process.process(cg, source, config);
			}
		}
		
		// returns true so it'll do follow-up step based on this result
		private boolean bringReplicationDown(Element cg, QuerySource source, ReplicationConfig config) {
			
			// The project is looked up first with the two-argument findProject. If it is absent
			// there but found with the false flag, it is already down and reports Success, with
			// false returned so that no follow-up runs. true means bringDownProject succeeded.
			Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
			if (null == project) {
				project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
				if (null == project) {
					attachError(cg, "Failed to find ConsistencyGroup id='"+source.id+"' with Project '"+
							config.getBaseDataSetName()+"'.", "Please check if the Project exists.");
				} else {
					logger().info("ConsistencyGroup id='{}' with Project '{}' is already under Replica.", 
							source.id, config.getProjectName());
					cg.addElement("Success");
				}
				return false;
			}

			try {
				logger().debug("Start bringing down ConsistencyGroup id='{}' with Project '{}'.", source.id, project.getZfsDataSetName());
	        	repConfigService.bringDownProject(config);
				logger().info("Completed bringing down ConsistencyGroup id='{}' with Project '{}'.", source.id, project.getZfsDataSetName());
				cg.addElement("Success");
				return true;
			} catch (Exception e) {
				logger().error("Failed to bring down ConsistencyGroup id='{}'.", source.id, e);
				attachError(cg, "Failed to bring down ConsistencyGroup id='"+source.id+"' with Project '"+project.getZfsDataSetName()+"'.", 
						"Please check if the Project is being used for other purpose.");
			}
			return false;
		}
		
		private boolean bringReplicationUp(Element cg, QuerySource source, ReplicationConfig config) {
			// The mirror of bringReplicationDown: it looks with the false flag first. A project
			// found only by the plain lookup is already up, reports Success and returns false.
			Project project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
			if (null == project) {
				project = projectService.findProject(config.getPoolName(), config.getProjectName());
				if (null == project) {
					attachError(cg, "Failed to find ConsistencyGroup id='"+source.id+"' with Project '"+
							config.getBaseDataSetName()+"'.", "Please check if the Project exists.");
				} else {
					logger().info("ConsistencyGroup id='{}' with Project '{}' is already under Local.", 
							source.id, config.getProjectName());
					cg.addElement("Success");
				}
				return false;
			}

			try {
				logger().debug("Start bringing up ConsistencyGroup id='{}' with Project '{}'.", source.id, project.getZfsDataSetName());
				repConfigService.bringUpProject(config);
				logger().info("Completed bringing up ConsistencyGroup id='{}' with Project '{}'.", source.id, project.getZfsDataSetName());
				cg.addElement("Success");
				return true;
			} catch (Exception e) {
				logger().error("Failed to bring up ConsistencyGroup id='{}'.", source.id, e);
				attachError(cg, "Failed to bring up ConsistencyGroup id='"+source.id+"' with Project '"+project.getZfsDataSetName()+"'.", 
						"Please check if the Project is conflicting with other projects.");
			}
			return false;
		}
		
		// After bringing the project down, take a snapshot with the SRM- prefix on the replica
		// project and on its replicated datasets.
		private void prepareFailover(Element cg, QuerySource source, ReplicationConfig config) {
			
			// Snapshots are taken only when this call actually brought the project down.
			boolean action = bringReplicationDown(cg, source, config);
			if (action) {
				// Every ZFS handle opened here is disposed. Child handles are disposed right after
				// use, and the project handle and the library in the finally block; the early
				// return disposes the library itself.
				LibZFS libzfs = new LibZFS();
				String snapshotName = repSnapshotHelper.generateSnapshotName(SRM_SNAPSHOT_PREFIX);
				ZFSObject zfsObject = null;
				// The snapshot is taken on the Replica copy of the project, at
				// pool/Replica/project.
				String projectPath = config.getPoolName()+"/"+"Replica"+"/"+config.getProjectName();
				try {
					zfsObject = libzfs.open(projectPath);
				} catch (ZFSException e) {
					// handled by the null check below
				}
				if (null == zfsObject) {
					logger().warn("Unable to find Project '{}'.", projectPath);
					libzfs.dispose();
					return;
				}

				try {
					logger().debug("Start taking snapshot '{}' on '{}'.", snapshotName, zfsObject.getName());
					ZFSSnapshot s = zfsObject.createSnapshot(snapshotName);
					logger().info("Took snapshot {}.", s.getName());
					s.dispose();
					
					// TODO: support recursive snapshot later, shall we use recursive snapshot instead?
					List<ZFSObject> list = zfsObject.filesystems(false);
					for (ZFSObject z : list) {
						String zfsDatasetName = z.getName();
						if (!config.isReplicable(zfsDatasetName)) {
							z.dispose();
						} else {
							try {
								logger().debug("Start taking snapshot '{}' on '{}'.", snapshotName, z.getName());
								s = z.createSnapshot(snapshotName);
								logger().info("Took snapshot {}.", s.getName());
								s.dispose();
							} finally {
								z.dispose();
							}
						}
					}
				} finally {
					zfsObject.dispose();
					libzfs.dispose();
					libzfs = null;
				}
			}
		}
		
// <!ELEMENT PrepareFailoverParameters (ArrayId, SourceDevicesIds?, ConsistencyGroupsIds?)>
// <!ELEMENT PrepareFailoverResults (Error?,(SourceDevices | ConsistencyGroups)?)>
		public void prepareFailover() {
			QuerySourcesParameters param = cmdRequest.getPrepareFailoverParameters();
			
			// The array id check and the per-group config lookup happen in
			// handleQuerySourcesCommands before prepareFailover runs for a group.
			handleQuerySourcesCommands("PrepareFailoverResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					prepareFailover(cg, source, config);
				}
			});
		}
		
		private void prepareReverseReplication(Element cg, QuerySource source, ReplicationConfig config) {
			    
				// A failure is logged as a warning and reported as an error on this group only;
				// the other groups still run.
				try {
					logger().debug("Start making ConsistencyGroup id='{}' as replication target.", source.id);
		    		repConfigService.makeTarget(config);
		    		logger().info("Completed making ConsistencyGroup id='{}' as replication target.", source.id);
			        cg.addElement("Success");
		    	} catch (Exception e) {
		    		logger().warn("Failed to make ConsistencyGroup id='{}' as replication target.", source.id, e);
		    		attachError(cg, "Failed to make ConsistencyGroup id='"+source.id+"' as replication target.'", 
		    				"Please check if the Project is being used for other purpose.");
		    	}		
		}
		
		public void prepareReverseReplication() {
			QuerySourcesParameters param = cmdRequest.getPrepareReverseReplicationParameters();
			
			handleQuerySourcesCommands("PrepareReverseReplicationResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					prepareReverseReplication(cg, source, config);
				}
			});
		}
		
		private void reverseReplication(Element cg, QuerySource source, ReplicationConfig config) {
				// The counterpart of prepareReverseReplication: it marks the config as the
				// replication source instead of the target.
				try {
					logger().debug("Start making ConsistencyGroup id='{}' as replication source.", source.id);
		    		repConfigService.makeSource(config);
		    		logger().info("Completed making ConsistencyGroup id='{}' as replication source.", source.id);
			        cg.addElement("Success");
		    	} catch (Exception e) {
		    		logger().warn("Failed to make ConsistencyGroup id='{}' as replication source.", source.id, e);
		    		attachError(cg, "Failed to make ConsistencyGroup id='"+source.id+"' as replication source.'", 
		    				"Please check if the Project is being used for other purpose.");
		    	}		
		}
		
		// TODO: find out if we need to disconnect and remove local Project
		public void reverseReplication() {
			QuerySourcesParameters param = cmdRequest.getReverseReplicationParameters();
			
			handleQuerySourcesCommands("ReverseReplicationResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					reverseReplication(cg, source, config);
				}
			});
		}
	
		private void prepareRestoreReplication(Element cg, QuerySource source, ReplicationConfig config) {
			// The returned flag is ignored, because there is no follow-up step.
			bringReplicationDown(cg, source, config);
		}
		
		// <!ELEMENT PrepareRestoreReplicationParameters (ArrayId, SourceDevicesIds?, ConsistencyGroupsIds?)>
		// Return -> <!ELEMENT PrepareRestoreReplicationResults (Error?,(SourceDevices | ConsistencyGroups)?)>
		public void prepareRestoreReplication() {
			QuerySourcesParameters param = cmdRequest.getPrepareRestoreReplicationParameters();
			
			handleQuerySourcesCommands("PrepareRestoreReplicationResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					prepareRestoreReplication(cg, source, config);
				}
			});
		}

		private void restoreReplication(Element cg, QuerySource source, ReplicationConfig config) {
			// The returned flag is ignored; bringReplicationUp has already added Success or an
			// Error to cg.
			bringReplicationUp(cg, source, config);
		}
		
		public void restoreReplication() {
			QuerySourcesParameters param = cmdRequest.getRestoreReplicationParameters();
			
			handleQuerySourcesCommands("RestoreReplicationResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					restoreReplication(cg, source, config);
				}
			});
		}

		//QuerySourcesParameters (ArrayId, SourceDevicesIds?, ConsistencyGroupsIds?)
		//<!ELEMENT SyncOnceResults (Error?,(SourceDevices | ConsistencyGroups)?)>
		private String getSyncId(ReplicationStatus status) {
			// A sync is identified by its start snapshot name, or by "full" when it has none.
			String syncId = status.getStartSnapshotName();
			if (StringUtil.isEmpty(syncId)) {
				syncId = FULL_SYNC_ID;
			}
			return syncId;
		}
		
		/**
		 * Reports a DeviceSync element as the first child of cg. The sync id is the request's, or
		 * it is derived from the current status when the request has none. If the current status
		 * belongs to that sync, it is mapped; if not, completion is inferred from the config's
		 * last snapshot name.
		 */
		private void attachSyncStatus(Element cg, QuerySource source,
				ReplicationConfig config) {
			// 1. check if there is a running replication 
			// 2. check the result of repliction
			ReplicationStatus status = repService.getReplicationStatus(config);
			String syncId = source.syncId;
			if (StringUtils.isEmpty(syncId)) {
				if (null == status) {
					logger().error("Failed to get Replication status on ConsistencyGroup id='{}'  on Project '{}'.", source.id, config.getProjectName());	
			        attachError(cg, "Failed to get Replication status on  ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
			        		"Please check if the Replication is configured properly and the Replication Partner '"+config.getRemoteHost()+"' is reachable.");
			        return;
				}
				
				syncId = getSyncId(status);
				logger().debug("Use '{}' as syncId for ConsistencyGroup id='{}'", syncId, source.id);
			}
			
			// syncId could be null???
			Element ds = insertFirstElement(cg, "DeviceSync");
			ds.addAttribute("id", syncId);
			
			logger().trace("Replication status is '{}' on Project '{}'.", status, config.getProjectName());
			if (status != null && syncId.equals(getSyncId(status))) {
				// COMPLETED maps to complete. Aborting or aborted states, ERROR and UNKNOWN remove
				// DeviceSync and attach an error. Every other state is reported as inProgress with
				// a percentage.
				switch (status.getCurrentStatus()) {
				case COMPLETED:
					{
						logger().debug("Replication in COMPLETE state on Project '{}'.", config.getProjectName());
				        ds.addAttribute("status", "complete");
					} break;
				case ABORTING:
				case ABORTED:
				case ABANDONING:
					{
						logger().debug("Replication in {} state on Project '{}'.", status.getCurrentStatus(), config.getProjectName());
						// TODO: potential bug here is that the msg is created but never "sent".
						ds.detach();
						attachError(cg, "Replication was aborted on ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
								"Please restart the replication if neccessary.");
					} break;
				case ERROR:
					{
						logger().debug("Replication in {} state on Project '{}'.", status.getCurrentStatus(), config.getProjectName());
						ds.detach();
						attachError(cg, "Failed to replicate ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
				        		"Please check if the Replication is configured properly and the Replication Partner '"+config.getRemoteHost()+"' is reachable.");
					}break;
				case UNKNOWN:
					{	
						logger().debug("Replication in {} state on Project '{}'.", status.getCurrentStatus(), config.getProjectName());
						// don't leave a status info here
						ds.detach();
						attachError(cg, "Replication is not running on ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
				        		"Please check if the Replication is configured properly and the Replication Partner '"+config.getRemoteHost()+"' is reachable and the replication was not aborted.");
					}break;
				default:
					{
						// Progress is capped at 99 while running, so 100 appears only through
						// complete. For example, 99.7 becomes 99, and a reported 100.0 also shows
						// as 99.
						int percent = (int)status.getPercentComplete();
						if (percent >= 100) {
							percent = 99;
						}
						logger().info("Replication percentage is {} on Project '{}'.", percent, config.getProjectName());
						ds.addAttribute("status", "inProgress");
						ds.addElement("Progress").addText(""+percent);
					}
				}
			} else {
				 // replication doesn't exists
				logger().debug("Unable to find replication status on ConsistencyGroup id='{}' on with syncId '{}'.", 
						source.id, source.syncId);
				boolean completed = false;
				// For "full", complete means a first replication has produced a last snapshot. For
				// a snapshot-based id, complete means the last snapshot now differs from it. For
				// example, syncId s5 with last snapshot s6 is complete; with last snapshot still
				// s5 it is an error.
				if (FULL_SYNC_ID.equals(syncId)) {
					// handle full sync
					completed = !StringUtil.isEmpty(config.getLastSnapshotName());
				} else {
					// Verify that last successful snapshot name is different from syncId
					completed = !StringUtil.equals(syncId, config.getLastSnapshotName());
				}
				
				if (completed) {
					// if last snapshot name is not the same as syncId marks it as completed
					ds.addAttribute("status", "complete");
				} else {
					// the replication was aborted => report error
					ds.detach();
					attachError(cg, "Replication did not finish properly on ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
			        		"Please check if the Replication is configured properly and the Replication Partner '"+config.getRemoteHost()+"' is reachable and the replication was not aborted.");
				}
			}
		}
		
		private void syncOnce(Element cg, QuerySource source, ReplicationConfig config) {

			// TODO: handle simultaneous sync requests to a replication task
	        try {
	        	logger().debug("Start replication on  ConsistencyGroup id='{}' on Project '{}'.", source.id, config.getProjectName());
	    		// Only ReplicationException is caught here. Any other exception ends the whole
	    		// command through handleSRACommand.
	    		repService.startReplication(config);
	    		logger().info("Started replication on  ConsistencyGroup id='{}' on Project '{}'.", source.id, config.getProjectName());
	    	} catch (ReplicationException re) {
	    		switch (re.getErrorCode()) {
	    		case REPLICATION_RUNNING:
	    			logger().info("Replication on  ConsistencyGroup id='{}' on Project '{}' is already running.", 
	    					source.id, config.getProjectName());
					attachWarning(cg, 500);
					// Will not return to caller since there might be a DeviceSync tag 
					break;
				default:
					logger().error("Failed to start Replication on  ConsistencyGroup id='"+source.id+"' on Project '{}'.", config.getProjectName(), re);
					attachError(cg, "Failed to start Replication on  ConsistencyGroup id='"+source.id+"' on Project '"+config.getProjectName()+"'.",
					        		"Please check if the Replication is configured properly and the Replication Partner '"+config.getRemoteHost()+"' is reachable.");
					// Return on any other exceptions hence skip would follow-up steps
					return;
				}
	    	}
	        
	        attachSyncStatus(cg, source, config);
		}
		
		public void syncOnce() {
			QuerySourcesParameters param = cmdRequest.getSyncOnceParameters();
			
			handleQuerySourcesCommands("SyncOnceResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					syncOnce(cg, source, config);
				}
			});
		}
		
		private void querySyncStatus(Element cg, QuerySource source, ReplicationConfig config) {
			// The same status report as syncOnce, without starting a replication.
			attachSyncStatus(cg, source, config);
		}
		
		public void querySyncStatus() {
			QuerySourcesParameters param = cmdRequest.getQuerySyncStatusParameters();
			
			handleQuerySourcesCommands("QuerySyncStatusResults", param, new IProcessConsistencyGroup() {
				@Override
				public void process(Element cg, QuerySource source,
						ReplicationConfig config) {
					querySyncStatus(cg, source, config);
				}
			});
		}
		
		/**
		 * Emits one message per level, so the response's logs show which levels pass the request's
		 * log level. The Response holds a single TEST element.
		 */
		public void testCommand() {
			
			logger().trace("Trace message");
			logger().debug("Debug message");
			logger().info("Info message");
			logger().warn("Warn message");
			logger().error("Error message");
			
			Document document = DocumentHelper.createDocument();
			Element response = document.addElement( "Response", "http://www.vmware.com/srm/sra/v2" );
			response.addElement("TEST");
			responseDoc = document;
		}
		
		/**
		 * Simulates a long task. A request with taskID -1 gets a new id with progress 10. Later
		 * polls multiply the stored progress by a random factor from 3 up to but not including 6,
		 * so 10 becomes 30 to 59, until generateSRAResponse sees 100 or more and removes the
		 * entry.
		 */
		public void testLongCommand() {
			
			logger().trace("Trace message");
			logger().debug("Debug message");
			logger().info("Info message");
			logger().warn("Warn message");
			logger().error("Error message");

			if (this.request.taskID == -1) {
				// Setting taskId here makes generateSRAResponse report the new id and its
				// progress.
				this.taskId = getNextTaskId();
				inFlightProgress.put(new Integer(this.taskId), new Integer(10));
			} else {
				logger().trace("Progress Map {}.", inFlightProgress);
				Integer prog = inFlightProgress.get(new Integer(this.taskId));
				// A poll for an id without an entry is logged and treated as if its progress were
				// 20.
				if (null == prog) {
					logger().error("Unable to look up progress for taskid = '{}'.", this.taskId);
					prog = new Integer(20);
				}
				inFlightProgress.put(new Integer(this.taskId), new Integer((int)((Math.random()+1)*3*(prog.intValue()))));
			}
			
			
			Document document = DocumentHelper.createDocument();
			Element response = document.addElement( "Response", "http://www.vmware.com/srm/sra/v2" );
			response.addElement("testLongCommand");
			responseDoc = document;
		}
		
	}

}
