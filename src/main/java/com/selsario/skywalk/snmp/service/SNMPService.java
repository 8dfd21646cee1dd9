/*
 * Runs at most one snmp4j agent at a time, built from the stored settings, and lets the rest of
 * the system reach its managed objects. The pair of volatile fields, agent and selsarioAgent, is
 * the shared state: updateSNMPService publishes both only after a successful start, and stopAgent
 * clears both before stopping anything. Methods that start or stop the agent are synchronized.
 * Readers copy a field into a local once, so a stop running at the same time cannot null it
 * between the check and the call. The inner Agent supplies the UDP transport, users, communities,
 * views and trap targets as BaseAgent's setup hooks ask for them.
 */
package com.selsario.skywalk.snmp.service;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.snmp.agent.SelsarioSnmpAgent;
import com.selsario.skywalk.snmp.dao.JdbcSnmpDiskMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcTargetMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpHaResourceMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpInterfaceGroupMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiTargetMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpLinkAggregateMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpMappedInterfacesMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNICMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNfsVmMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPhysicalInterfacesMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPoolMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpSmbVmMapDao;
import com.selsario.skywalk.snmp.dao.SNMPSettingsDao;
import com.selsario.skywalk.snmp.dto.IpAddressPort;
import com.selsario.skywalk.snmp.dto.SNMPSettings;
import com.selsario.skywalk.zebiInfo.CustomerInfo;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.List;

import javax.annotation.PreDestroy;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The SNMP agent of the array. While the settings stored in snmp_service_config say it is enabled,
 * an snmp4j agent listens on UDP port ${snmp.agent.port} and serves SelsarioSnmpAgent's scalars and
 * tables read-only to SNMP v1/v2c managers using the community string (and to the v3 user, if one
 * is set); the notifications handed over by SNMPActionHandler go out as v2c traps to the trap
 * listeners. Saving the settings restarts the agent here and on the HA peer.
 */
@Service("snmpService")
public class SNMPService extends BaseService implements ISNMPService
{
	/**
	 * Table name handed to the cluster sync so the peer's copy of the settings row matches before
	 * the peer restarts its agent.
	 */
	private static final String TABLE = "snmp_service_config";
	private static final int MAXIMUM_TRAP_LISTENERS = 10;
	/**
	 * VACM group, view, tag and parameter names only link the entries the Agent builds to each
	 * other; the strings themselves are never sent to managers.
	 */
	private static final OctetString GROUP_V1V2 = new OctetString("v1v2group");
	private static final OctetString GROUP_V3 = new OctetString("v3group");
	private static final OctetString READ_VIEW = new OctetString("fullReadView");
	private static final OctetString NOTIFY_VIEW = new OctetString("fullNotifyView");
	/**
	 * Every trap target address carries this tag, and the single notify entry selects targets by
	 * it, so each trap goes to all listeners.
	 */
	private static final OctetString TRAP_TAG = new OctetString("notify");
	private static final OctetString TRAP_PARAMS = new OctetString("v2c");

	@Value("${snmp.agent.port}")
	private int agentPort;

	/**
	 * Joined with the port as "address/port" when the UDP transport is created.
	 */
	@Value("${zebi.bind.address}")
	private String bindAddress;

	@Autowired private SNMPSettingsDao snmpSettingsDao;
	@Autowired private SNMPAccessService snmpAccessService;
	@Autowired private JdbcSnmpDiskMapDao diskMapDao;
	@Autowired private JdbcSnmpPoolMapDao poolMapDao;
	@Autowired private JdbcSnmpNICMapDao nicMapDao;
	@Autowired private JdbcSnmpIscsiInitiatorMapDao iscsiInitiatorMapDao;
	@Autowired private JdbcSnmpIscsiTargetMapDao iscsiTargetMapDao;
	@Autowired private JdbcSnmpFcInitiatorMapDao fcInitiatorMapDao;
	@Autowired private JdbcSnmpFcTargetMapDao fcTargetMapDao;
	@Autowired private JdbcSnmpNfsVmMapDao nfsVmMapDao;
	@Autowired private JdbcSnmpHaResourceMapDao haResourceMapDao;
	@Autowired private JdbcSnmpInterfaceGroupMapDao interfaceGroupMapDao;
	@Autowired private JdbcSnmpLinkAggregateMapDao linkAggregateMapDao;
	@Autowired private JdbcSnmpMappedInterfacesMapDao mappedInterfacesMapDao;
	@Autowired private JdbcSnmpPhysicalInterfacesMapDao physicalInterfacesMapDao;
	@Autowired private JdbcSnmpSmbVmMapDao smbVmMapDao;

	/** The managed objects and traps; null while the agent is stopped. */
	private volatile SelsarioSnmpAgent selsarioAgent;
	/**
	 * Set only together with selsarioAgent, and only once start has reached STATE_RUNNING.
	 */
	private volatile Agent agent;

	/**
	 * A startup failure is logged rather than thrown so context start goes on; the agent then
	 * stays stopped until the settings are saved again.
	 */
	@PostInitialize
	public void startService()
	{
		try {
			updateSNMPService();
		} catch (Exception ex) {
			logger.error("Failed to start the SNMP agent : ", ex);
		}
	}

	/**
	 * No stop trap on shutdown, unlike a save that disables the service.
	 */
	@PreDestroy
	public synchronized void stopService()
	{
		stopAgent(false);
	}

	/**
	 * The stored settings; the first call stores the defaults (disabled) when there are none.
	 */
	public synchronized SNMPSettings getSNMPSettings()
	{
		// Only the first row is used; insert stores and returns the defaults, so callers never see
		// null.
		List<SNMPSettings> list = snmpSettingsDao.loadAll();
		if (list.isEmpty()) {
			return snmpSettingsDao.insert(new SNMPSettings());
		}
		return list.get(0);
	}

	/**
	 * Stores the settings, shares them with the peer and applies them on both controllers.
	 */
	public synchronized void saveSNMPSettings(SNMPSettings snmpSettings) throws Exception
	{
		// Makes sure a row exists before it is updated.
		getSNMPSettings();
		snmpSettingsDao.update(snmpSettings);
		// Sync comes before the local and peer restarts, so the peer reads the new row when it
		// rebuilds its agent.
		snmpAccessService.ccrService.sync(TABLE);
		// A local start failure throws here, before the peer is told anything; a peer failure is
		// only logged.
		updateSNMPService();
		if (haSupported()) {
			try {
				snmpAccessService.serviceManager.getPeerService(ISNMPService.class).updateSNMPService();
			} catch (Exception ex) {
				logger.error("Failed to update the SNMP service on the peer controller : ", ex);
			}
		}
	}

	public int getMaximumTrapListeners()
	{
		return MAXIMUM_TRAP_LISTENERS;
	}

	public boolean isServiceRunning()
	{
		// Read once, since a concurrent stop may null the field.
		Agent snmpAgent = agent;
		return snmpAgent != null && snmpAgent.getAgentState() == BaseAgent.STATE_RUNNING;
	}

	public void sendNotification(IEventIF notificationEvent)
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		// While the agent is stopped, notifications are dropped without error.
		if (mo != null) {
			mo.sendSnmpTrapNotification(notificationEvent);
		}
	}

	public void recreateSnmpTables()
	{
		recreateAllEntries();
		if (haSupported()) {
			// The peer call is not guarded, so a peer failure reaches the caller after the local
			// tables are already rebuilt.
			snmpAccessService.serviceManager.getPeerService(ISNMPService.class).recreateAllEntries();
		}
	}

	public void resyncSnmpTables()
	{
		syncSnmpDbEntries();
		if (haSupported()) {
			snmpAccessService.serviceManager.getPeerService(ISNMPService.class).syncSnmpDbEntries();
		}
	}

	/**
	 * The customer info changed: show it here and on the peer.
	 */
	public void updateCustomerInfo()
	{
		setCustomerInfo();
		if (haSupported()) {
			try {
				snmpAccessService.serviceManager.getPeerService(ISNMPService.class).setCustomerInfo();
			} catch (Exception ex) {
				logger.error("Failed to update the SNMP customer info on the peer controller : ", ex);
			}
		}
	}

	@Override
	public void renderSNMPTable(SelsarioSnmpAgent.TABLE_TYPE tableType, SelsarioSnmpAgent.RECONFIG_TYPE reconfigType, String datasetPath)
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		if (mo != null) {
			try {
				mo.renderSNMPTable(tableType, reconfigType, datasetPath);
			} catch (Exception ex) {
				logger.error("Failed to render SNMP table {} : ", tableType, ex);
			}
		}
	}

	/**
	 * The customer's contact becomes sysContact and the customer's address sysLocation.
	 */
	@Override
	public void setCustomerInfo()
	{
		Agent snmpAgent = agent;
		// Without a running agent there is no SNMPv2-MIB to write into.
		if (snmpAgent == null) {
			return;
		}
		CustomerInfo ci = snmpAccessService.customerInfoService.readCustomerInfo();
		// For example, contact "Ann", email null and phone "555" give sysContact "Ann, 555".
		snmpAgent.getSnmpv2MIB().setContact(new OctetString(join(ci.getContactName(), ci.getContactEmail(), ci.getContactPhone())));
		snmpAgent.getSnmpv2MIB().setLocation(new OctetString(join(ci.getCustomerName(), ci.getCustomerStreet(), ci.getCustomerCity(),
				ci.getCustomerState(), ci.getCustomerCountry())));
	}

	private static OctetString octets(String value)
	{
		// Null becomes an empty string, so a missing community or password yields an empty
		// OctetString rather than an exception.
		return new OctetString(value == null ? "" : value);
	}

	private static String join(String... values)
	{
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (v != null && !v.isEmpty()) {
				// Null and empty values are skipped without leaving doubled separators.
				sb.append(sb.length() > 0 ? ", " : "").append(v);
			}
		}
		return sb.toString();
	}

	/**
	 * Stops the agent and starts it again with the stored settings if they say it is enabled.
	 */
	@Override
	public synchronized void updateSNMPService() throws Exception
	{
		SNMPSettings settings = getSNMPSettings();
		// The running agent is always stopped first; the "stopped" trap goes out only when the new
		// settings disable the service.
		stopAgent(!settings.isServiceEnabled());
		if (!settings.isServiceEnabled()) {
			return;
		}
		// A fresh managed-object set for each start; stopAgent cleans up the old one.
		SelsarioSnmpAgent mo = new SelsarioSnmpAgent(snmpAccessService);
		mo.setSnmpObjectMapDao(diskMapDao, poolMapDao, nicMapDao, iscsiInitiatorMapDao, iscsiTargetMapDao,
				fcInitiatorMapDao, fcTargetMapDao, nfsVmMapDao, haResourceMapDao, interfaceGroupMapDao,
				linkAggregateMapDao, mappedInterfacesMapDao, physicalInterfacesMapDao, smbVmMapDao);
		Agent snmpAgent = new Agent(settings, mo);
		try {
			snmpAgent.start();
			// A failed bind may not throw, so the state is checked too; otherwise a dead agent
			// would be published as running.
			if (snmpAgent.getAgentState() != BaseAgent.STATE_RUNNING) {
				throw new IOException("The SNMP agent could not listen on UDP port " + agentPort);
			}
		} catch (Exception ex) {
			// Stops and cleans up the half-started agent before rethrowing; both fields stay null,
			// so status queries report stopped.
			try {
				snmpAgent.stop();
			} catch (Exception e) {
				logger.debug("Stopping the failed SNMP agent : ", e);
			}
			mo.cleanUp();
			throw ex;
		}
		// The originator only exists once the agent is initialised, so traps cannot be wired up
		// before start.
		mo.setNotificationOriginator(snmpAgent.getNotificationOriginator());
		selsarioAgent = mo;
		agent = snmpAgent;
		logger.info("SNMP agent listening on UDP port {}", agentPort);
		// Runs after the fields are set, because setCustomerInfo reads the agent field.
		setCustomerInfo();
		// The table rows are filled in the background, so a save returns without waiting for them.
		mo.createTableEntriesAsync();
	}

	/**
	 * @param notify send the "SNMP Service stopped" trap first
	 */
	private void stopAgent(boolean notify)
	{
		Agent snmpAgent = agent;
		SelsarioSnmpAgent mo = selsarioAgent;
		// Fields are cleared before the stop, so notifications and table calls made meanwhile find
		// null and do nothing.
		agent = null;
		selsarioAgent = null;
		if (snmpAgent == null) {
			return;
		}
		try {
			if (notify) {
				// The trap is sent while the agent is still running; a failure is logged and the
				// stop goes on.
				mo.sendSNMPServiceStopNotitifcation();
			}
		} catch (Exception ex) {
			logger.error("Failed to send the SNMP service stop trap : ", ex);
		}
		snmpAgent.stop();
		mo.cleanUp();
		logger.info("SNMP agent stopped");
	}

	@Override
	public void recreateAllEntries()
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		if (mo != null) {
			mo.recreateAllEntries();
		}
	}

	@Override
	public void syncSnmpDbEntries()
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		if (mo != null) {
			mo.resyncAllEntries();
		}
	}

	@Override
	public void syncPoolDbEntries()
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		if (mo != null) {
			mo.syncPoolEntries();
		}
	}

	@Override
	public int getSnmpAgentStatus()
	{
		SelsarioSnmpAgent mo = selsarioAgent;
		// When stopped, reports the created state rather than the last state of the discarded
		// agent.
		return mo == null ? SelsarioSnmpAgent.AGENT_CREATED : mo.getAgentState();
	}

	/**
	 * The snmp4j agent for one set of settings: read-only access for the community (v1/v2c) and the
	 * v3 user, v2c traps to every trap listener.
	 */
	private class Agent extends BaseAgent
	{
		private final SNMPSettings settings;
		private final SelsarioSnmpAgent mo;

		Agent(SNMPSettings settings, SelsarioSnmpAgent mo)
		{
			// The boots counter lives in a file under the JVM temp directory.
			super(new File(System.getProperty("java.io.tmpdir"), "snmp-agent-boots.cfg"), null,
					new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
			this.settings = settings;
			this.mo = mo;
		}

		void start() throws IOException
		{
			// BaseAgent calls the overridden hooks below during init and finishInit; run then
			// starts serving requests.
			init();
			finishInit();
			run();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void initTransportMappings() throws IOException
		{
			transportMappings = new TransportMapping[] { new DefaultUdpTransportMapping(new UdpAddress(bindAddress + "/" + agentPort)) };
		}

		@Override
		protected void registerManagedObjects()
		{
			try {
				// A duplicate registration is logged and the agent starts anyway, without those
				// objects.
				mo.registerMOs(server, null);
			} catch (DuplicateRegistrationException ex) {
				SNMPService.this.logger.error("Failed to register the SNMP objects : ", ex);
			}
		}

		@Override
		protected void unregisterManagedObjects()
		{
			mo.unregisterMOs(server, null);
		}

		@Override
		protected void addUsmUser(USM usm)
		{
			String user = settings.getUserName();
			if (user != null && !user.isEmpty()) {
				// The same password serves as both the SHA authentication key and the AES-128
				// privacy key; with no user name, no v3 user exists.
				OctetString password = octets(settings.getPassword());
				usm.addUser(new OctetString(user),
						new UsmUser(new OctetString(user), AuthSHA.ID, password, PrivAES128.ID, password));
			}
		}

		@Override
		protected void addCommunities(SnmpCommunityMIB communityMIB)
		{
			OctetString community = octets(settings.getCommunityString());
			// Row values: community name, security name equal to the community, this engine's
			// context ID, empty context name, empty transport tag, non-volatile, active; the row
			// is indexed by the community string.
			Variable[] com2sec = new Variable[] { community, community, getAgent().getContextEngineID(),
					new OctetString(), new OctetString(), new Integer32(StorageType.nonVolatile),
					new Integer32(RowStatus.active) };
			communityMIB.getSnmpCommunityEntry().addRow(
					communityMIB.getSnmpCommunityEntry().createRow(community.toSubIndex(true), com2sec));
		}

		@Override
		protected void addViews(VacmMIB vacm)
		{
			OctetString community = octets(settings.getCommunityString());
			// v1 and v2c requests with the community share one group that has read and notify
			// views but an empty write view, which makes the agent read-only.
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, community, GROUP_V1V2, StorageType.nonVolatile);
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, community, GROUP_V1V2, StorageType.nonVolatile);
			vacm.addAccess(GROUP_V1V2, new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
					MutableVACM.VACM_MATCH_EXACT, READ_VIEW, new OctetString(), NOTIFY_VIEW, StorageType.nonVolatile);
			String user = settings.getUserName();
			if (user != null && !user.isEmpty()) {
				vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(user), GROUP_V3, StorageType.nonVolatile);
				// The v3 user is admitted only with both authentication and privacy.
				vacm.addAccess(GROUP_V3, new OctetString(), SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV,
						MutableVACM.VACM_MATCH_EXACT, READ_VIEW, new OctetString(), NOTIFY_VIEW, StorageType.nonVolatile);
			}
			// Both views include the whole 1.3 subtree, so every registered object can be read and
			// sent in traps.
			vacm.addViewTreeFamily(READ_VIEW, new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
			vacm.addViewTreeFamily(NOTIFY_VIEW, new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
		}

		@Override
		protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB)
		{
			targetMIB.addDefaultTDomains();
			int i = 0;
			for (IpAddressPort listener : settings.getTrapListeners()) {
				UdpAddress address = new UdpAddress(listener.toInetPortString());
				OID domain = address.getInetAddress() instanceof Inet6Address ? TransportDomains.transportDomainUdpIpv6
						: TransportDomains.transportDomainUdpIpv4;
				// Targets are named trapListener0, trapListener1 and so on in list order, with a
				// timeout of 200 and one retry.
				targetMIB.addTargetAddress(new OctetString("trapListener" + (i++)), domain, new OctetString(address.getValue()),
						200, 1, TRAP_TAG, TRAP_PARAMS, StorageType.permanent);
			}
			// Traps are sent as v2c with the community string and no authentication.
			targetMIB.addTargetParams(TRAP_PARAMS, MessageProcessingModel.MPv2c, SecurityModel.SECURITY_MODEL_SNMPv2c,
					octets(settings.getCommunityString()), SecurityLevel.NOAUTH_NOPRIV, StorageType.permanent);
			notificationMIB.addNotifyEntry(new OctetString("default"), TRAP_TAG,
					SnmpNotificationMIB.SnmpNotifyTypeEnum.trap, StorageType.permanent);
		}
	}
}
