package com.selsario.skywalk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.selsario.skywalk.TestPeer;

/**
 * The HA cluster and the health check on the two controllers of one HA pair (TestPeer.startHaPair, ha.sh in its HA-pair mode): the
 * cluster is formed from controller A over HTTP, as the HA page does; A and B reboot into HA mode on the way.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HaPairTest {

	/** A forms the cluster with B; both come back from their reboots in HA mode. */
	@BeforeClass
	public static void formTheCluster() throws Exception {
		TestPeer.startHaPair(0);
		String[] r = TestPeer.postHa(0, "/clusterService/establishSBBCluster", TestPeer.CLUSTER_CONFIG, TestPeer.loginHa(0));
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("\"peerMode\":5"));
		String status = TestPeer.waitForHaMode(0);
		assertTrue(status, status.contains("\"peerMode\":5") && status.contains("\"nodeStatus\":\"Online\"},{")
				&& status.contains("defaultResourceGroup1") && status.contains("defaultResourceGroup2"));
	}

	@AfterClass
	public static void stopThePair() {
		TestPeer.stopHaPair(0, "p52");
	}

	/** A health check on demand runs on both controllers; a new schedule is taken by both. */
	@Test
	public void a_healthCheckOnBothNodes() throws Exception {
		String a = TestPeer.loginHa(0);
		String[] r = TestPeer.postHa(0, "/healthCheckService/triggerHealthCheckOnDemand", "[\"ALL\"]", a);
		assertEquals(r[1], "true", r[1]);
		r = TestPeer.postHa(0, "/healthCheckService/getHealthCheckReport", "[]", a);
		assertTrue(r[1], r[1].contains("\"jobId\""));
		String schedule = TestPeer.postHa(0, "/healthCheckService/getHealthCheckSchedule", "[]", a)[1];
		r = TestPeer.postHa(0, "/healthCheckService/reScheduleHealthCheck",
				"[" + schedule.replaceFirst("\"emailid\":(null|\"[^\"]*\")", "\"emailid\":\"t52@example.com\"") + "]", a);
		assertEquals(r[1], "true", r[1]);
		r = TestPeer.postHa(1, "/healthCheckService/getHealthCheckSchedule", "[]", TestPeer.loginHa(1));
		assertTrue(r[1], r[1].contains("t52@example.com"));
	}

	/**
	 * A pool made on A and a floating address are added to A's resource group and move with it to B and back (the
	 * other controller answers for the pool as its holder does; with the group offline both refuse it), then are
	 * removed (pool exported, address gone); resource groups switched, failed back, taken offline and online; quorum
	 * disks reset; B removed.
	 */
	@Test
	public void b_haCluster() throws Exception {
		String a = TestPeer.loginHa(0);
		String[] r = TestPeer.postHa(0, "/poolService/createPool", "[{\"poolName\":\"p52\"},\"c0t5000C50000A00003d0\",true,false]", a);
		assertEquals(r[1], "200", r[0]);
		String guid = TestPeer.postHa(0, "/poolService/getPool", "[{\"poolName\":\"p52\"}]", a)[1].replaceAll(".*\"guid\":\"?([^\",]*).*", "$1");
		assertTrue(guid, guid.matches("\\w+"));
		r = TestPeer.postHa(0, "/clusterService/addResource", "[{\"resourceName\":\"pool_p52\",\"resourceType\":\"SUNW.HAStoragePlus\","
				+ "\"groupName\":\"defaultResourceGroup1\",\"poolName\":\"p52\",\"poolId\":\"" + guid + "\"}]", a);
		assertTrue(r[1], r[1].matches(".*\"groupName\":\"defaultResourceGroup1\"[^]]*\"resourceName\":\"pool_p52\".*"));
		String fip = "[{\"resourceName\":\"host_127__0__0__9\",\"resourceType\":\"SUNW.LogicalHostname\",\"groupName\":\"defaultResourceGroup1\","
				+ "\"hostname\":\"127.0.0.9\",\"netmask\":\"255.0.0.0\",\"localIpmpGroup\":\"ipmp0\",\"peerIpmpGroup\":\"ipmp0\"}]";
		r = TestPeer.postHa(0, "/clusterService/addResource", fip, a);
		// the floating address is listed in its group; the peer's appliance info is B's
		assertTrue(r[1], r[1].matches(".*\"groupName\":\"defaultResourceGroup1\"[^]]*\"resourceName\":\"host_127__0__0__9\".*")
				&& r[1].contains("\"controllerNo\":\"1\""));
		String b = TestPeer.loginHa(1);
		assertEquals("true false", fipOn(a, b));
		String p52 = p52(0, a);
		assertTrue(p52, p52.startsWith("200") && p52.contains(guid));
		assertEquals(p52, p52(1, b));
		// the floating addresses are listed with their IPMP groups (the resource's description: ipmp0@ha-controller-a,...)
		r = TestPeer.postHa(0, "/networkService/getSimpleNetworkConfiguration", "[]", a);
		assertEquals(r[1], "200", r[0]);
		r = TestPeer.postHa(0, "/clusterService/switchResourceGroup", "[\"defaultResourceGroup1\",\"ha-controller-b\",false]", a);
		assertEquals(r[1], "Offline Online", state(r[1], "defaultResourceGroup1"));
		assertEquals("false true", fipOn(a, b));
		String pools = poolOn(1, b);
		assertTrue(pools, pools.contains(guid));
		pools = poolOn(0, a);
		assertTrue(pools, !pools.contains(guid));
		assertEquals(p52(1, b), p52(0, a));
		r = TestPeer.postHa(0, "/clusterService/failbackResourceGroups", "[]", a);
		assertEquals(r[1], "Online Offline", state(r[1], "defaultResourceGroup1"));
		pools = poolOn(0, a);
		assertTrue(pools, pools.contains(guid));
		assertEquals("true false", fipOn(a, b));
		// with its group offline neither controller holds p52: each refuses a call on it at once, as a call the other
		// forwarded is not forwarded back
		r = TestPeer.postHa(0, "/clusterService/offlineResourceGroup", "[\"defaultResourceGroup1\"]", a);
		assertEquals(r[1], "Offline Offline", state(r[1], "defaultResourceGroup1"));
		pools = poolOn(0, a);
		assertTrue(pools, !pools.contains(guid));
		String none = p52(0, a);
		assertTrue(none, none.matches("404.*\"EZEBI_RESOURCE_NOT_FOUND\".*404.*\"EZEBI_RESOURCE_NOT_FOUND\".*"));
		assertEquals(none, p52(1, b));
		r = TestPeer.postHa(0, "/clusterService/onlineResourceGroup", "[\"defaultResourceGroup1\"]", a);
		assertEquals(r[1], "Online Offline", state(r[1], "defaultResourceGroup1"));
		pools = poolOn(0, a);
		assertTrue(pools, pools.contains(guid));
		assertEquals(p52, p52(1, b));
		r = TestPeer.postHa(0, "/clusterService/removeResource", fip, a);
		assertTrue(r[1], !r[1].contains("host_127__0__0__9"));
		assertEquals("false false", fipOn(a, b));
		r = TestPeer.postHa(0, "/clusterService/removeResource", "[{\"resourceName\":\"pool_p52\",\"resourceType\":\"SUNW.HAStoragePlus\","
				+ "\"groupName\":\"defaultResourceGroup1\",\"poolName\":\"p52\"}]", a);
		assertTrue(r[1], !r[1].contains("pool_p52"));
		pools = poolOn(0, a);
		assertTrue(pools, !pools.contains(guid));
		r = TestPeer.postHa(0, "/clusterService/offlineResourceGroup", "[\"defaultResourceGroup2\"]", a);
		assertEquals(r[1], "Offline Offline", state(r[1], "defaultResourceGroup2"));
		r = TestPeer.postHa(0, "/clusterService/onlineResourceGroup", "[\"defaultResourceGroup2\"]", a);
		assertEquals(r[1], "Offline Online", state(r[1], "defaultResourceGroup2"));
		r = TestPeer.postHa(0, "/clusterService/resetQuorumDisks", "[]", a);
		assertTrue(r[1], r[1].contains("\"presentVotes\":1,\"status\":\"Online\",\"alias\":\"c0t5000C50000A00001d0\""));
		assertEquals("200", TestPeer.postHa(0, "/haService/getIpmpGroupList", "[false]", a)[0]);
		// the peer's part is read over the user JMX connector with the login's name and password; each controller's
		// name and address are in its host table
		r = TestPeer.postHa(0, "/networkService/getArraySystemHost", "[]", a);
		assertTrue(r[1], r[1].matches(".*\"systemHostA\":\\{\"hostName\":\"ha-controller-a\",\"domainName\":\"\",\"ipAddress\":\"127.0.0.3\".*"
				+ "\"systemHostB\":\\{\"hostName\":\"ha-controller-b\",\"domainName\":\"\",\"ipAddress\":\"127.0.0.4\".*"));
		r = TestPeer.postHa(0, "/haService/removeNode", "[false]", a);
		assertEquals(r[1], "200", r[0]);
		r = TestPeer.postHa(0, "/clusterService/getHAStatus", "[]", a);
		assertTrue(r[1], r[1].contains("\"nodeList\":[{\"nodeName\":\"ha-controller-a\",\"nodeStatus\":\"Online\"}]"));
		// each controller keeps one connection per peer and kind (open, machine, user) instead of one for each call
		for (int n = 0; n < 2; n++) {
			long connections = TestPeer.jmxClientConnections(n);
			assertTrue(n + ": " + connections, connections <= 4);
		}
	}

	/** The states of a resource group on controller A and B in an HA status, e.g. "Online Offline". */
	private static String state(String status, String group) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"groupName\":\"" + group
				+ "\".*?\"status\":\\{\"ha-controller-a\":\\{\"state\":\"(\\w+)[^}]*},\"ha-controller-b\":\\{\"state\":\"(\\w+)").matcher(status);
		return m.find() ? m.group(1) + " " + m.group(2) : status;
	}

	/** Whether A and B list the floating address 127.0.0.9 among their IP interfaces, e.g. "true false". */
	private static String fipOn(String a, String b) throws Exception {
		return TestPeer.postHa(0, "/networkService/getAllIPs", "[]", a)[1].contains("\"127.0.0.9\"") + " "
				+ TestPeer.postHa(1, "/networkService/getAllIPs", "[]", b)[1].contains("\"127.0.0.9\"");
	}

	/** The node's own pools (p52 only where it is imported) once its server took the last pool move (announced 2 s later). */
	private static String poolOn(int node, String cookie) throws Exception {
		Thread.sleep(4000);
		return TestPeer.postHa(node, "/poolService/getLightPoolList", "[false]", cookie)[1];
	}

	/** A node's answers (status, body) to getPool and to the project listing for pool p52. */
	private static String p52(int node, String cookie) throws Exception {
		String[] r = TestPeer.postHa(node, "/poolService/getPool", "[{\"poolName\":\"p52\"}]", cookie);
		String[] p = TestPeer.postHa(node, "/projectService/getProjectList", "[{\"poolName\":\"p52\"}]", cookie);
		return r[0] + r[1] + p[0] + p[1];
	}
}
