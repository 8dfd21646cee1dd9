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
 */
public final class TestPeer {

	public static final String ADDRESS = "127.0.0.2";

	private static Process process;
	private static int port;

	private TestPeer() {
	}

	/** Starts the peer (once) beside TestServer's instance and waits until it answers. */
	public static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		TestServer.context();
		// its own /ZebiSystem (the system pool's mount point, where its Derby database lives): a mount
		// namespace of its own with a private folder there; the rest of / is shared
		File systemPool = Files.createTempDirectory("zebi-peer-ZebiSystem").toFile();
		File zfsState = Files.createTempDirectory("zebi-peer-zfs").toFile();
		List<String> cmd = new ArrayList<>();
		cmd.add("unshare");
		cmd.add("-m");
		cmd.add("sh");
		cmd.add("-c");
		cmd.add("mkdir -p /ZebiSystem && mount --bind \"$0\" /ZebiSystem && exec \"$@\"");
		cmd.add(systemPool.getPath());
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
		// the peer's host name resolves to its own address, as an array's does to its management address
		File hosts = File.createTempFile("zebi-peer-hosts", "");
		hosts.deleteOnExit();
		FileUtils.writeStringToFile(hosts, "127.0.0.1 localhost\n" + ADDRESS + " " + java.net.InetAddress.getLocalHost().getHostName() + "\n",
				StandardCharsets.UTF_8);
		cmd.add("-Djdk.net.hosts.file=" + hosts.getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(TestPeer.class.getName());
		cmd.add(ADDRESS);
		ProcessBuilder peer = new ProcessBuilder(cmd).redirectErrorStream(true);
		peer.environment().put("STANDIN_ZFS_STATE", zfsState.getPath());
		peer.environment().put("STANDIN_HOSTID", "peer");
		peer.environment().put("STANDIN_SKCE_HOST", ADDRESS);
		process = peer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stop();
			FileUtils.deleteQuietly(systemPool);
			FileUtils.deleteQuietly(zfsState);
		}));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		File log = new File("target/peer.log");
		StringBuilder head = new StringBuilder();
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
				IOUtils.copy(process.getInputStream(), o);
			} catch (Exception e) {
				// the peer stopped
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** Stops the peer; its JVM drops its database and folders. */
	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
			port = 0;
		}
	}

	/** POSTs a JSON body to the peer's /zebi + path as the web UI does; as TestServer.post. */
	public static String[] post(String path, String json, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + ":" + port + "/zebi" + path).openConnection();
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

	/** The peer's JVM: java TestPeer <address>. */
	public static void main(String[] args) throws Exception {
		String address = args[0];
		String db = "zebi_peer_" + System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		File data = Files.createTempDirectory("zebi-peer-data").toFile();
		File state = new File(data, "cmdsrv-state");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
				FileUtils.deleteDirectory(data);
			} catch (Exception e) {
				// leaves the database and the folder behind
			}
		}));
		System.setProperty("zebi.db.name", db);
		System.setProperty("zebi.data.dir", data.getPath());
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

		Server jetty = new Server(new InetSocketAddress(address, 0));
		WebAppContext web = new WebAppContext("003_com/src/main/webapp", "/zebi");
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
