package com.selsario.skywalk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.snmp.agent.SelsarioSnmpAgent;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;
import com.selsario.skywalk.snmp.agent.SnmpNetworkTables;

/**
 * The SMTP server and e-mail alerts (up to the send: no mail server here) and the SNMP agent and traps
 * (with an snmp4j manager over UDP).
 */
public class MailAndSnmpTest {

	private static String cookie;

	@Before
	public void login() throws Exception {
		TestServer.context(); // started first: the start clears this thread's security context
		TestServer.login("admin", "admin");
		cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
	}

	/** An enabled server is tried with a test mail; when it fails the previous settings come back; disabling clears them. */
	@Test
	public void smtpSettingsAreTestedAndRolledBack() throws Exception {
		SMTPConfigService smtp = TestServer.bean(SMTPConfigService.class);
		SMTPConfig before = smtp.getSMTPConfigUI();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SMTPConfig config = new SMTPConfig();
		config.setEnabled(true);
		config.setEmailHost("127.0.0.1");
		config.setPort(port);
		config.setUseAuth(true);
		config.setUsername("t6user");
		config.setPassword("t6secret");
		config.setSecurityType(SMTPConfig.SecurityType.NONE);
		config.setSystemAdminAddress("t6admin@example.com, t6admin@example.com ,t6ops@example.com");
		try {
			smtp.saveSMTPConfigUI(config);
			fail("saved an SMTP server that cannot be reached");
		} catch (ZebiException e) {
			assertEquals("Could not connect to SMTP host:127.0.0.1 port:" + port + ".", e.getMessage());
		}
		SMTPConfig after = smtp.getSMTPConfigUI();
		assertEquals(before.getEmailHost(), after.getEmailHost());
		assertEquals(before.isEnabled(), after.isEnabled());

		// a disabled server is stored empty and is not tried
		config = new SMTPConfig();
		config.setEnabled(false);
		config.setEmailHost("127.0.0.1");
		config.setPort(port);
		config.setSecurityType(SMTPConfig.SecurityType.NONE);
		config.setSystemAdminAddress("t6admin@example.com");
		smtp.saveSMTPConfigUI(config);
		after = smtp.getSMTPConfigUI();
		assertFalse(after.isEnabled());
		assertNull(after.getEmailHost());
		assertEquals(25, after.getPort());
	}

	/**
	 * The enabled agent answers GETs with the community and a walk of its tree (its NIC table names the
	 * IPMP group the link's VLAN is in and the link's own address, a group of its own), sends traps to its
	 * listeners, and refuses bad changes.
	 */
	@Test
	public void snmpAgentAnswersAndSendsTraps() throws Exception {
		int agentPort = Integer.getInteger("snmp.agent.port", 1161);
		Snmp manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/0")));
		BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
		manager.addCommandResponder(e -> traps.add(e.getPDU()));
		manager.listen();
		// the management link keeps its address, and a VLAN over it goes into an IPMP group with an address of its own
		String network = TestServer.post("/networkService/getSimpleNetworkConfiguration", "[]", cookie)[1];
		ObjectNode grouped = (ObjectNode) new ObjectMapper().readTree(network);
		ObjectNode ip = (ObjectNode) grouped.get("physicalLinkList").get(0).get("ipInterface");
		ArrayNode groups = (ArrayNode) grouped.get("ipmpGroupList");
		groups.addObject().put("linkName", "ipmp7").put("linkClass", "ipmp").put("groupVlan", 7)
				.<ObjectNode>set("ipInterface", ip.deepCopy().put("linkName", "ipmp7").put("ipAddress", "127.0.7.7")).putArray("groupLinks").add("igb0");
		assertEquals("200", post("/networkService/saveSimpleNetworkConfiguration", "[" + grouped + "]"));
		try {
			int trapPort = ((UdpAddress) manager.getMessageDispatcher().getTransportMappings().iterator().next()
					.getListenAddress()).getPort();
			assertEquals("200", post("/v2/enableSNMPService", "[\"t6community\"]"));
			assertEquals("200", post("/v2/addSNMPTrapListener", "[\"127.0.0.2\"," + trapPort + "]"));
			assertNotEquals("200", post("/v2/addSNMPTrapListener", "[\"127.0.0.2\"," + trapPort + "]"));
			assertNotEquals("200", post("/v2/addSNMPTrapListener", "[\"127.0.0.2\",0]"));
			assertNotEquals("200", post("/v2/addSNMPTrapListener", "[\"127.0.0.1\",162]"));

			PDU answer = getValue(manager, agentPort, "t6community", SelsarioSnmpAgent.oidSnmpAgentVersion);
			assertNotNull("no answer from the agent", answer);
			assertEquals(SelsarioSnmpAgent.version.toString(), answer.get(0).getVariable().toString());
			assertNull("answered a wrong community", getValue(manager, agentPort, "t6wrong", SelsarioSnmpAgent.oidSnmpAgentVersion));
			// a walk of the whole enterprise tree ends without an error, the software version among its answers
			CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + agentPort), new OctetString("t6community"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(1500);
			boolean version = false;
			for (TreeEvent walked : new TreeUtils(manager, new DefaultPDUFactory()).getSubtree(target, new OID("1.3.6.1.4.1.43906"))) {
				assertFalse(walked.getErrorMessage(), walked.isError());
				for (VariableBinding vb : walked.getVariableBindings()) {
					version |= vb.getOid().startsWith(SelsarioSnmpAgent.oidArraySoftwareVersion) && vb.getVariable().toString().equals(ZebiVersion.getZebiVersion());
				}
			}
			assertTrue("no software version in the walk", version);
			OID nicGroup = new OID(SnmpNetworkTables.oidNicEntry).append(SnmpNetworkTables.colNicGroup);
			String group = null;
			for (int i = 0; i < 20 && !"ipmp7, igb0".equals(group); i++, Thread.sleep(500)) { // the agent fills its tables in the background
				group = getValue(manager, agentPort, "t6community", new OID(nicGroup).append(1)).get(0).getVariable().toString();
			}
			assertEquals("ipmp7, igb0", group);
			// in the group itself, the link keeps its address as a test address and is no group of its own
			((ObjectNode) groups.get(groups.size() - 1)).put("groupVlan", -1);
			assertEquals("200", post("/networkService/saveSimpleNetworkConfiguration", "[" + grouped + "]"));
			String saved = TestServer.post("/networkService/getSimpleNetworkConfiguration", "[]", cookie)[1];
			assertEquals(saved, "[]", new ObjectMapper().readTree(saved).get("virtualIpmpGroupList").toString());

			assertEquals("200", post("/v2/disableSNMPService", "[]"));
			assertTrue(waitForTrap(traps, "SNMP Service stopped successfully"));
			assertNull("answered while disabled", getValue(manager, agentPort, "t6community", SelsarioSnmpAgent.oidSnmpAgentVersion));
			assertNotEquals("200", post("/v2/modifySNMPCommunityString", "[\"t6other\"]"));
		} finally {
			manager.close();
			post("/networkService/saveSimpleNetworkConfiguration", "[" + network + "]");
		}
	}

	private static String post(String path, String json) throws Exception {
		return TestServer.post(path, json, cookie)[0];
	}

	private static PDU getValue(Snmp manager, int port, String community, OID oid) throws Exception {
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString(community));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(1500);
		target.setRetries(1);
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(oid));
		ResponseEvent event = manager.get(pdu, target);
		return event.getResponse();
	}

	private static boolean waitForTrap(BlockingQueue<PDU> traps, String text) throws InterruptedException {
		for (PDU pdu = traps.poll(10, TimeUnit.SECONDS); pdu != null; pdu = traps.poll(10, TimeUnit.SECONDS)) {
			if (pdu.toString().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
