package com.selsario.skywalk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.Host;
import com.selsario.skywalk.network.dto.NTP;
import com.selsario.skywalk.network.dto.NetworkConfiguration;
import com.selsario.skywalk.network.dto.Route;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.proxyconfig.service.ProxyConfigService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.system.service.CommonInfoService;

/**
 * Network, routes and management address; DNS, host table, NTP and time zone; and the proxy, through
 * cbconfig.sh of the stand-in command server where the job ends at the OS.
 */
public class NetworkConfigTest {

	@Before
	public void login() throws Exception {
		TestServer.context(); // started first: the start clears this thread's security context
		TestServer.login("admin", "admin");
	}

	/** DNS servers and host table entries saved through the UI call read back, with localhost first. */
	@Test
	public void savesDnsServersAndHostTable() throws Exception {
		String[] cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		String[] saved = TestServer.post("/systemConfigService/saveDNS", "[{\"dnsServers\":[\"10.61.0.53\",\"10.61.1.53\"],"
				+ "\"systemHost\":{\"hostName\":\"t6host\",\"domainName\":\"\",\"ipAddress\":\"127.0.0.1\"},"
				+ "\"hostList\":[{\"ipAddress\":\"10.61.2.1\",\"hostNames\":\"t6peer\"},{\"ipAddress\":\"127.0.0.1\",\"hostNames\":\"t6old\"}]}]",
				cookie[2]);
		assertEquals(saved[1], "200", saved[0]);

		DNS dns = TestServer.bean(SystemConfigService.class).getDNS();
		assertEquals(Arrays.asList("10.61.0.53", "10.61.1.53"), dns.getDnsServers());
		List<String> hosts = new ArrayList<>();
		for (Host h : dns.getHostList()) {
			hosts.add(h.getIpAddress() + " " + h.getHostNames());
		}
		// the entry with the system host's address is replaced by the system host itself
		assertEquals(Arrays.asList("127.0.0.1 t6host", "10.61.2.1 t6peer"), hosts);
	}

	/** Time zone and time servers are saved and read back; an unknown NTP server is reported as failed. */
	@Test
	public void savesTimeZoneAndTimeServers() throws Exception {
		SystemConfigService config = TestServer.bean(SystemConfigService.class);
		NTP ntp = new NTP();
		ntp.setTimeZone("Europe/Berlin");
		ntp.setTimeServers(Arrays.asList("10.61.0.123", "10.61.1.123"));
		ntp.setSyncNow(false);
		assertTrue(config.saveNTP(ntp, false).isEmpty());
		NTP read = config.getNTP();
		assertEquals("Europe/Berlin", read.getTimeZone());
		assertEquals(ntp.getTimeServers(), read.getTimeServers());

		List<Triplet<String, Date, ZebiException>> good = new ArrayList<>();
		List<Triplet<String, Date, ZebiException>> failed = new ArrayList<>();
		assertNull(config.getNTPServerTimes(Collections.singletonList("t6-no-such-host.invalid"), good, failed, true, false));
		assertEquals(1, failed.size());
		assertTrue(good.isEmpty());
		assertEquals("IO error getting ntp server time", failed.get(0).getThird().getMessage());

		ntp.setTimeZone("UTC");
		ntp.setTimeServers(new ArrayList<String>());
		config.saveNTP(ntp, false);
		assertEquals("UTC", config.getNTP().getTimeZone());
	}

	/** A static route must be reachable from a configured interface; the management address is set once unless forced. */
	@Test
	public void routesMustBeReachableAndManagementAddressIsKept() throws Exception {
		NetworkService network = TestServer.bean(NetworkService.class);
		assertEquals("127.0.0.1", network.getNetworkConfiguration().getPhysicalLinkList().get(0).getIpInterface().getIpAddress());

		NetworkConfiguration config = new NetworkConfiguration();
		config.setStaticRouteList(new ArrayList<>(Collections.singletonList(new Route("default,0.0.0.0,0,10.61.9.1,igb0"))));
		try {
			network.saveRouteConfiguration(config);
			fail("saved a route through a gateway no interface can reach");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("route 10.61.9.1 is not reachable from"));
		}
		config.setStaticRouteList(new ArrayList<>(Collections.singletonList(new Route("default,0.0.0.0,0,127.0.0.254,igb0"))));
		network.saveRouteConfiguration(config);

		ClusterService cluster = TestServer.bean(ClusterService.class);
		CommonInfoService info = TestServer.bean(CommonInfoService.class);
		String before = info.getProperty("ha_mgmt_address");
		cluster.setManagementAddress("127.0.0.61", true);
		cluster.setManagementAddress("127.0.0.62", false);
		assertEquals("127.0.0.61", info.getProperty("ha_mgmt_address"));
		cluster.setManagementAddress(before == null ? "" : before, true);
	}

	/** An IPMP group, a static route and a peer host saved through the UI calls read back from the OS. */
	@Test
	public void savedIpmpGroupRouteAndPeerHostReadBack() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String before = TestServer.post("/networkService/getSimpleNetworkConfiguration", "[]", cookie)[1];
		String group = "{\"linkName\":\"ipmp6\",\"linkClass\":\"ipmp\",\"groupLinks\":[\"igb0\"],"
				+ "\"ipInterface\":{\"linkName\":\"ipmp6\",\"ipAddress\":\"127.0.0.36\",\"cidrMask\":\"8\",\"persisted\":true}}";
		String[] r = TestServer.post("/networkService/saveSimpleNetworkConfiguration",
				"[" + before.replace("\"ipmpGroupList\":[]", "\"ipmpGroupList\":[" + group + "]") + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		try {
			r = TestServer.post("/networkService/saveRouteConfiguration", "[{\"staticRouteList\":[{\"type\":\"default\","
					+ "\"ip\":\"0.0.0.0\",\"mask\":\"0\",\"gateway\":\"127.0.0.253\",\"ifp\":\"igb0\"}]}]", cookie);
			assertEquals(r[1], "200", r[0]);
			TestServer.bean(NetworkService.class).addPeerHost("t6peer3", "127.0.0.63");
			String read = TestServer.post("/networkService/getSimpleNetworkConfiguration", "[]", cookie)[1];
			assertTrue(read, read.contains("\"linkName\":\"ipmp6\"") && read.contains("\"ipAddress\":\"127.0.0.36\""));
			assertTrue(read, read.contains("\"groupLinks\":[\"igb0\"]"));
			assertTrue(read, read.contains("\"gateway\":\"127.0.0.253\""));
			assertTrue(read, read.contains("\"hostNames\":\"t6peer3\""));
		} finally {
			TestServer.bean(NetworkService.class).removePeerHost("t6peer3");
			TestServer.post("/networkService/saveRouteConfiguration", "[{\"staticRouteList\":[]}]", cookie);
			TestServer.post("/networkService/saveSimpleNetworkConfiguration", "[" + before + "]", cookie);
		}
		String after = TestServer.post("/networkService/getSimpleNetworkConfiguration", "[]", cookie)[1];
		assertFalse(after, after.contains("ipmp6"));
		// igb0, saved back outside any group (its group written as "null"), is no group's member
		assertTrue(after, after.contains("\"linkName\":\"igb0\"") && after.contains("\"ipmpStatus\":null"));
	}

	/** The HTTP proxy is saved trimmed and read back; disabling clears it; the host check names what is wrong; the SOCKS proxy is saved and read back. */
	@Test
	public void savesAndChecksTheProxy() throws Exception {
		ProxyConfigService proxies = TestServer.bean(ProxyConfigService.class);
		ProxyConfig proxy = new ProxyConfig();
		proxy.setProxyEnabled(true);
		proxy.setProxyHost(" 10.61.3.128 ");
		proxy.setProxyPort(" 3128 ");
		proxies.saveProxyConfig(proxy);
		ProxyConfig read = proxies.getProxyConfig();
		assertTrue(read.isProxyEnabled());
		assertEquals("10.61.3.128", read.getProxyHost());
		assertEquals("3128", read.getProxyPort());

		proxy.setProxyHost("127.0.0.1");
		proxy.setProxyPort("80x");
		assertEquals("HTTP Proxy Invalid: Please check, Invalid port number entered.", proxies.checkAllProxyHosts(proxy));
		proxy.setProxyHost("t6-no-such-host.invalid");
		proxy.setProxyPort("3128");
		assertTrue(proxies.checkAllProxyHosts(proxy).startsWith("HTTP Proxy Invalid: Unknown Proxy Host"));
		proxy.setProxyHost("127.0.0.1");
		assertEquals("OK", proxies.checkAllProxyHosts(proxy));

		proxy.setProxyEnabled(false);
		proxies.saveProxyConfig(proxy);
		assertFalse(proxies.isProxyEnabled());
		assertEquals("", proxies.getProxyConfig().getProxyHost());

		// the SOCKS proxy, kept in the OS's /etc/zebi/conf/socks.conf, saved and read back over the UI route
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] r = TestServer.post("/proxyConfigService/saveSocksProxyConfig", "[{\"socksProxyEnabled\":true,"
				+ "\"socksProxyHost\":\" 10.61.3.108 \",\"socksProxyPort\":\"1080\",\"socksProxyVersion\":5}]", cookie);
		assertEquals(r[1], "200", r[0]);
		r = TestServer.post("/proxyConfigService/getProxyConfig", "[]", cookie);
		assertTrue(r[1], r[1].contains("\"socksProxyHost\":\"10.61.3.108\"") && r[1].contains("\"socksProxyEnabled\":true"));
		TestServer.post("/proxyConfigService/saveSocksProxyConfig", "[{\"socksProxyEnabled\":false}]", cookie);
	}
}
