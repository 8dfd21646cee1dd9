package com.selsario.skywalk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.cmdserver.CommandServer;

/**
 * The peer: a second instance of the program (the remote array, or the other node of the HA pair), in a
 * JVM of its own, on its own loopback address (zebi.bind.address, zebi.local.address), with its own
 * database, data folder and stand-in command server. Both instances use the default ports, each on its
 * own address. Their JMX speaks TLS with the key store that stubs/host-setup.sh lays (TestServer's start),
 * both JVMs with its javax.net.ssl.* options. The peer's zfs stand-in keeps its own pools (its own state
 * folder, host id and command service address).
 * startSecond() starts a second such peer (SECOND_ADDRESS), so that a test replicates both ways between two arrays.
 * startHaPair(p) starts two more instances as the two controllers of HA pair p instead (HA_ADDRESSES): see there.
 */
public final class TestPeer {

	public static final String ADDRESS = "127.0.0.2";
	/** The second peer's address: the program never offers TestServer's 127.0.0.1 as a replication address. */
	public static final String SECOND_ADDRESS = "127.0.0.10";

	/** The peer's and the second peer's JVMs, how they are started and their HTTP ports. */
	private static final Process[] process = new Process[2];
	private static final ProcessBuilder[] peer = new ProcessBuilder[2];
	private static final int[] port = new int[2];

	/** The controllers A and B (appliance.ha.c0/c1.clmgmt0) of HA pair 0 of startHaPair, then of pairs 1 and 2. */
	public static final String[] HA_ADDRESSES = { "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.7", "127.0.0.8" };
	private static final Process[] haProcess = new Process[6];
	private static final int[] haPort = new int[6];
	private static final Thread[] haCleanup = new Thread[3];
	private static final File[] haPair = new File[3];

	private TestPeer() {
	}

	/** Starts the peer (once) beside TestServer's instance and waits until it answers. */
	public static synchronized void start() throws Exception {
		start(0);
	}

	/** Starts the second peer (once) as start() does the peer, on SECOND_ADDRESS. */
	public static synchronized void startSecond() throws Exception {
		start(1);
	}

	private static void start(int i) throws Exception {
		if (process[i] != null) {
			return;
		}
		String address = i == 0 ? ADDRESS : SECOND_ADDRESS;
		TestServer.context();
		// its own /ZebiSystem (the system pool's mount point, where its Derby database lives): a mount
		// namespace of its own with a private folder there; the rest of / is shared
		File systemPool = Files.createTempDirectory("zebi-peer-ZebiSystem").toFile();
		File zfsState = Files.createTempDirectory("zebi-peer-zfs").toFile();
		File commandState = Files.createTempDirectory("zebi-peer-cmdsrv-state").toFile();
		List<String> cmd = new ArrayList<>();
		cmd.add("unshare");
		cmd.add("-m");
		cmd.add("sh");
		cmd.add("-c");
		cmd.add("mkdir -p /ZebiSystem && mount --bind \"$0\" /ZebiSystem && exec \"$@\"");
		cmd.add(systemPool.getPath());
		// the peer's host name resolves to its own address, as an array's does to its management address
		File hosts = File.createTempFile("zebi-peer-hosts", "");
		hosts.deleteOnExit();
		FileUtils.writeStringToFile(hosts, "127.0.0.1 localhost\n" + address + " " + java.net.InetAddress.getLocalHost().getHostName() + "\n",
				StandardCharsets.UTF_8);
		// its database and data folder given, so that they outlive a restart
		String db = "zebi_peer_" + System.currentTimeMillis();
		File data = Files.createTempDirectory("zebi-peer-data").toFile();
		sql("CREATE DATABASE " + db);
		cmd.addAll(jvm(address, "jdk.net.hosts.file=" + hosts.getPath(), "zebi.db.name=" + db, "zebi.data.dir=" + data));
		ProcessBuilder peer = new ProcessBuilder(cmd).redirectErrorStream(true);
		TestPeer.peer[i] = peer;
		peer.environment().put("STANDIN_ZFS_STATE", zfsState.getPath());
		peer.environment().put("STANDIN_HOSTID", i == 0 ? "peer" : "peer2");
		peer.environment().put("STANDIN_SKCE_HOST", address);
		// its command server's state folder, where its libndmp reads the NDMP service state too
		peer.environment().put("CMDSRV_STATE", commandState.getPath());
		process[i] = peer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stop(i);
			FileUtils.deleteQuietly(systemPool);
			FileUtils.deleteQuietly(zfsState);
			FileUtils.deleteQuietly(commandState);
			FileUtils.deleteQuietly(data);
			try {
				sql("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			} catch (Exception e) {
				// leaves the database behind
			}
		}));
		port[i] = started(process[i], new File(i == 0 ? "target/peer.log" : "target/peer-second.log"));
	}

	/** Stops the peer's server and starts it again on the same database, folders and stand-in OS state, as a restart does. */
	public static synchronized void restart() throws Exception {
		stop(process[0]);
		process[0] = peer[0].start();
		port[0] = started(process[0], new File("target/peer.log"));
	}

	/** Waits until the instance of process answers and returns its HTTP port; its output goes on to log. */
	private static int started(Process process, File log) throws Exception {
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder head = new StringBuilder();
		int port = 0;
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("peer started on port ")) {
				port = Integer.parseInt(line.substring("peer started on port ".length()));
				break;
			}
			head.append(line).append('\n');
		}
		FileUtils.writeStringToFile(log, head.toString(), StandardCharsets.UTF_8);
		if (port == 0) {
			throw new IllegalStateException("the peer did not start, see " + log);
		}
		// keeps the peer's log
		Thread drain = new Thread(() -> {
			try (OutputStream o = new java.io.FileOutputStream(log, true)) {
				IOUtils.copy(out, o, StandardCharsets.UTF_8);
			} catch (Exception e) {
				// the peer stopped
			}
		});
		drain.setDaemon(true);
		drain.start();
		return port;
	}

	/** Stops the peer; the shutdown of this JVM drops its database and folders. */
	public static synchronized void stop() {
		stop(0);
	}

	/** Stops the second peer, as stop() the peer. */
	public static synchronized void stopSecond() {
		stop(1);
	}

	private static void stop(int i) {
		stop(process[i]);
		process[i] = null;
		port[i] = 0;
	}

	private static void stop(Process process) {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** POSTs a JSON body to the peer's /zebi + path as the web UI does; as TestServer.post. */
	public static String[] post(String path, String json, String cookie) throws Exception {
		return post(ADDRESS, port[0], path, json, cookie);
	}

	/** POSTs to the second peer's /zebi + path; as post. */
	public static String[] postSecond(String path, String json, String cookie) throws Exception {
		return post(SECOND_ADDRESS, port[1], path, json, cookie);
	}

	private static String[] post(String address, int port, String path, String json, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + ":" + port + "/zebi" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Selsario-UI", "true");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream o = c.getOutputStream()) {
			o.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		String setCookie = c.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(status), body, setCookie == null ? null : setCookie.split(";")[0] };
	}

	/**
	 * Starts (once) two instances as the controllers A and B of HA pair p (0 to 2), each in a JVM of its own on its
	 * address of HA_ADDRESSES, with its own database, data folder, zfs stand-in pools, /ZebiSystem and
	 * /etc/cluster (a mount namespace of its own), and both on the HA settings (controller number, the two
	 * controllers' addresses, not forced standalone) and the controllers' names in /etc/hosts.
	 * They share the cluster's state of the ha.sh stand-in (STANDIN_HA_STATE). A reboot (ha.sh rebootNode)
	 * stops an instance's JVM, and its start runs it again. The pair is not clustered yet: HaPairTest forms it.
	 */
	public static synchronized void startHaPair(int p) throws Exception {
		if (haProcess[2 * p] != null) {
			return;
		}
		TestServer.context();
		File pair = Files.createTempDirectory("zebi-ha").toFile();
		haPair[p] = pair;
		new File(pair, "ha").mkdirs();
		FileUtils.writeStringToFile(new File(pair, "hosts"), FileUtils.readFileToString(new File("/etc/hosts"), StandardCharsets.UTF_8)
				+ "\n" + HA_ADDRESSES[2 * p] + " ha-controller-a\n" + HA_ADDRESSES[2 * p + 1] + " ha-controller-b\n", StandardCharsets.UTF_8);
		String[] dbs = new String[2];
		haCleanup[p] = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				stop(haProcess[2 * p + i]);
				haProcess[2 * p + i] = null;
				try {
					sql("DROP DATABASE IF EXISTS " + dbs[i] + " WITH (FORCE)");
				} catch (Exception e) {
					// leaves the database behind
				}
			}
			try {
				// the forwarders of the floating addresses that ha.sh brought up
				new ProcessBuilder("sh", "-c", "cat " + pair + "/ha/up.* | xargs -r kill").start().waitFor();
			} catch (Exception e) {
				// leaves them running
			}
			FileUtils.deleteQuietly(pair);
		});
		Runtime.getRuntime().addShutdownHook(haCleanup[p]);
		for (int i = 0; i < 2; i++) {
			int n = 2 * p + i;
			File node = new File(pair, "node" + i);
			new File(node, "ZebiSystem").mkdirs();
			new File(node, "cluster").mkdirs();
			dbs[i] = "zebi_ha" + n + "_" + System.currentTimeMillis();
			sql("CREATE DATABASE " + dbs[i]);
			try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName(HA_ADDRESSES[n]))) {
				haPort[n] = free.getLocalPort();
			}
			List<String> cmd = new ArrayList<>();
			cmd.add("unshare");
			cmd.add("-m");
			cmd.add("sh");
			cmd.add("-c");
			cmd.add("N=$STANDIN_HA_NODE; mkdir -p /ZebiSystem /etc/cluster && mount --bind $N/ZebiSystem /ZebiSystem"
					+ " && mount --bind $N/cluster /etc/cluster && mount --bind $STANDIN_HA_STATE/../hosts /etc/hosts || exit"
					+ "; trap 'kill $(cat $N/pid); exit' TERM; while rm -f $N/reboot; do \"$@\" & echo $! > $N/pid; wait $!; [ -f $N/reboot ] || exit; done");
			cmd.add("sh");
			cmd.addAll(jvm(HA_ADDRESSES[n], "zebi.db.name=" + dbs[i], "zebi.data.dir=" + new File(node, "data"), "peer.http.port=" + haPort[n],
					"appliance.controller.no=" + i, "appliance.ha.c0.clmgmt0=" + HA_ADDRESSES[2 * p], "appliance.ha.c1.clmgmt0=" + HA_ADDRESSES[2 * p + 1],
					"appliance.force.standalone=false"));
			ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
			// one zfs state for both, as the pair's shared disks (each keeps its own system pool there)
			b.environment().put("STANDIN_ZFS_STATE", new File(pair, "zfs").getPath());
			b.environment().put("STANDIN_HOSTID", "ha" + n);
			b.environment().put("STANDIN_SKCE_HOST", HA_ADDRESSES[n]);
			b.environment().put("STANDIN_HA_STATE", new File(pair, "ha").getPath());
			b.environment().put("STANDIN_HA_NODE", node.getPath());
			b.environment().put("CMDSRV_STATE", new File(node, "data/cmdsrv-state").getPath());
			haProcess[n] = b.start();
			started(haProcess[n], new File("target/peer-ha" + n + ".log"));
		}
	}

	/** Stops HA pair p of startHaPair and drops its databases and folders, and the folders /<pool> of its pools (the zfs stand-in leaves them on the host). */
	public static synchronized void stopHaPair(int p, String... pools) {
		if (haCleanup[p] != null) {
			Runtime.getRuntime().removeShutdownHook(haCleanup[p]);
			haCleanup[p].run();
			haCleanup[p] = null;
		}
		for (String pool : pools) {
			FileUtils.deleteQuietly(new File("/" + pool));
		}
	}

	/** The JMX client connections that node n's server holds open: its threads named "JMX client heartbeat". */
	public static long jmxClientConnections(int n) throws Exception {
		String pid = FileUtils.readFileToString(new File(haPair[n / 2], "node" + n % 2 + "/pid"), StandardCharsets.UTF_8).trim();
		try (java.util.stream.Stream<java.nio.file.Path> tasks = Files.list(new File("/proc/" + pid + "/task").toPath())) {
			// a thread's comm holds the first 15 characters of its name
			return tasks.filter(t -> {
				try {
					return new String(Files.readAllBytes(t.resolve("comm")), StandardCharsets.UTF_8).startsWith("JMX client hea");
				} catch (java.io.IOException gone) {
					return false;
				}
			}).count();
		}
	}

	/** establishSBBCluster's argument: the HA page's form with the other controller's login. */
	public static final String CLUSTER_CONFIG = "[{\"username\":\"admin\",\"password\":\"admin\",\"updateHostTable\":false}]";

	/**
	 * Starts HA pair p as one array, as its administrator sets it up: controller A forms the cluster (both reboot
	 * into HA mode), the array management address is set to A's address (networkService/saveArraySystemHost,
	 * with both controllers' addresses, as the network page saves them), and the customer information is saved.
	 */
	public static void startHaArray(int p) throws Exception {
		startHaPair(p);
		ok(postHa(2 * p, "/clusterService/establishSBBCluster", CLUSTER_CONFIG, loginHa(2 * p)));
		waitForHaMode(2 * p);
		waitForHaMode(2 * p + 1);
		String a = HA_ADDRESSES[2 * p];
		String host = "{\"hostName\":\"ha-controller-%s\",\"domainName\":\"\",\"ipAddress\":\"%s\",\"netmask\":\"255.0.0.0\",\"ipLink\":\"igb0\","
				+ "\"gateway\":\"\",\"local\":%s,\"dhcp\":false}";
		String cookie = loginHa(2 * p);
		ok(postHa(2 * p, "/networkService/saveArraySystemHost", "[{\"arrayMgmtHostName\":\"array" + p + "\",\"arrayMgmtAddress\":\"" + a
				+ "\",\"domainName\":\"\",\"netmask\":\"255.0.0.0\",\"gateway\":\"\",\"systemHostA\":" + String.format(host, "a", a, true)
				+ ",\"systemHostB\":" + String.format(host, "b", HA_ADDRESSES[2 * p + 1], false) + "}]", cookie));
		ok(postHa(2 * p, "/customerInfoService/saveCustomerInfo", "[{\"customerName\":\"array" + p + "\",\"contactEmail\":\"array" + p
				+ "@example.com\"}]", cookie));
	}

	/** A pool made on node n (an array's controller A), added to its resource group defaultResourceGroup1 with the floating address address. */
	public static void haPool(int n, String pool, String address, String cookie) throws Exception {
		ok(postHa(n, "/poolService/createPool", "[{\"poolName\":\"" + pool + "\"},\"c0t5000C50000A00003d0\",true,false]", cookie));
		Thread.sleep(3000);
		String guid = postHa(n, "/poolService/getPool", "[{\"poolName\":\"" + pool + "\"}]", cookie)[1].replaceAll(".*\"guid\":\"?([^\",]*).*", "$1");
		ok(postHa(n, "/clusterService/addResource", "[{\"resourceName\":\"pool_" + pool + "\",\"resourceType\":\"SUNW.HAStoragePlus\","
				+ "\"groupName\":\"defaultResourceGroup1\",\"poolName\":\"" + pool + "\",\"poolId\":\"" + guid + "\"}]", cookie));
		ok(postHa(n, "/clusterService/addResource", "[{\"resourceName\":\"host_" + address.replace(".", "__") + "\",\"resourceType\":"
				+ "\"SUNW.LogicalHostname\",\"groupName\":\"defaultResourceGroup1\",\"hostname\":\"" + address + "\",\"netmask\":\"255.0.0.0\"}]", cookie));
	}

	/** Throws with the answer's body unless the call answered 200. */
	private static void ok(String[] r) {
		if (!"200".equals(r[0])) {
			throw new IllegalStateException(r[1]);
		}
	}

	/** The session cookie of admin's login on HA node n. */
	public static String loginHa(int n) throws Exception {
		return postHa(n, "/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
	}

	/** Polls node n's HA status until it answers in HA mode (5) after its reboot; returns the last status. */
	public static String waitForHaMode(int n) throws Exception {
		String last = "";
		for (int i = 0; i < 120; i++) {
			Thread.sleep(5000);
			try {
				last = postHa(n, "/clusterService/getHAStatus", "[]", loginHa(n))[1];
				if (last.contains("\"localMode\":5")) {
					return last;
				}
			} catch (java.io.IOException rebooting) {
				last = rebooting.toString();
			}
		}
		return last;
	}

	/** POSTs to /zebi + path of controller 0 (A) or 1 (B) of HA pair 0, 2p or 2p + 1 of pair p; as post. */
	public static String[] postHa(int node, String path, String json, String cookie) throws Exception {
		return post(HA_ADDRESSES[node], haPort[node], path, json, cookie);
	}

	private static List<String> jvm(String address, String... props) {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String open : new String[] { "java.lang", "java.io", "java.net" }) {
			cmd.add("--add-opens");
			cmd.add("java.base/" + open + "=ALL-UNNAMED");
		}
		for (String p : new String[] { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword" }) {
			cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-Djna.library.path=" + System.getProperty("jna.library.path"));
		for (String p : props) {
			cmd.add("-D" + p);
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(TestPeer.class.getName());
		cmd.add(address);
		return cmd;
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	/** The peer's JVM: java TestPeer <address>. */
	public static void main(String[] args) throws Exception {
		String address = args[0];
		// its database and data folder are given (start, startHaPair), so that they outlive its restarts and reboots
		File state = new File(System.getenv("CMDSRV_STATE"));
		System.setProperty("zebi.bind.address", address);
		System.setProperty("zebi.local.address", address);
		System.setProperty("java.rmi.server.hostname", address);
		// a controller id of its own (the first instance's is spring.properties' zebi.guid)
		System.setProperty("zebi.guid", String.format("00000000-0000-0000-0000-%012d", Integer.parseInt(address.substring(address.lastIndexOf('.') + 1))));
		CommandServer commands = new CommandServer(address, Integer.getInteger("cbce.server.port", 4560),
				new File("stubs/scripts"), state, 600);
		Thread t = new Thread(commands, "cmdserver");
		t.setDaemon(true);
		t.start();

		Server jetty = new Server(new InetSocketAddress(address, Integer.getInteger("peer.http.port", 0)));
		WebAppContext web = new WebAppContext("src/main/webapp", "/zebi");
		web.setParentLoaderPriority(true);
		// the program's classes and Spring's proxies of them in one class loader, as in the array's web server (else a
		// proxy does not take the package-private methods that another bean of the package calls)
		web.setClassLoader(TestPeer.class.getClassLoader());
		web.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(web);
		jetty.start();
		System.out.println("peer started on port " + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort());
		jetty.join();
	}
}
