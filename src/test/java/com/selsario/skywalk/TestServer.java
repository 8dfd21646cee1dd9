package com.selsario.skywalk;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.IntelliPermissionService;

import stubs.cmdserver.CommandServer;

/**
 * The program as its start runs it, once per test JVM: the web application at /zebi in Jetty, its Spring
 * context from the same XML files, on a fresh PostgreSQL database and a fresh data folder, with the
 * stand-ins for the array's operating system (native libraries, command server).
 */
public final class TestServer {

	private static WebApplicationContext context;
	private static int port;

	private TestServer() {
	}

	public static synchronized WebApplicationContext context() throws Exception {
		if (context == null) {
			start();
		}
		return context;
	}

	public static <T> T bean(Class<T> type) throws Exception {
		return context().getBean(type);
	}

	/** The system database of the program (its pgDataSource). */
	public static JdbcTemplate db() throws Exception {
		return new JdbcTemplate(context().getBean("pgDataSource", DataSource.class));
	}

	/** The database of the given pool, as its pool resource holds it. */
	public static JdbcTemplate poolDb(String pool) throws Exception {
		return new JdbcTemplate(bean(PoolResourceService.class).getPoolResource(pool).getDataSource());
	}

	/** Runs what follows on this thread as the given management user, as a logged-in session would. */
	public static void login(String user, String password) throws Exception {
		Authentication authentication = bean(AuthenticationService.class).authenticatePrincipalToDBOnly(user, password, false);
		SecurityContextHolder.getContext().setAuthentication(authentication);
		// as the web entry points do on each call: no permission granted to an earlier user carries over
		IntelliPermissionService.resetIntelliPermissionGranted();
	}

	/** POSTs a JSON body to /zebi + path as the web UI does; returns the status, the body and the session cookie. */
	public static String[] post(String path, String json, String cookie) throws Exception {
		context();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/zebi" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Selsario-UI", "true");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		String setCookie = c.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(status), body, setCookie == null ? null : setCookie.split(";")[0] };
	}

	/**
	 * A one-disk pool on the first disk no other test's pool holds, as the pool page creates it, once the server has
	 * taken the zfs stand-in's announcement of it (through the skce command server). Logs in as admin.
	 */
	public static void createPool(String name) throws Exception {
		login("admin", "admin");
		PoolService pools = bean(PoolService.class);
		List<Disk> disks = bean(DiskService.class).getDiskList();
		Collections.reverse(disks);
		StringBuilder why = new StringBuilder();
		for (Disk d : disks) {
			try {
				Pool pool = new Pool();
				pool.setPoolName(name);
				pools.createPool(pool, d.getAlias(), true, false);
				// the zfs stand-in announces the new pool (notifyPoolAdded to the command service); the server
				// takes it on a worker thread
				for (int i = 0; i < 100 && !pools.isPoolCached(name); i++) {
					Thread.sleep(100);
				}
				return;
			} catch (ZebiException e) {
				// disk taken by another test's pool: try the next one
				why.append(d.getAlias()).append(": ").append(e.getMessage()).append("\n");
			}
		}
		Assert.fail("no free disk for pool " + name + "\n" + why);
	}

	/** A project of the pool, mounted at /<pool>/<name>, with the general properties the project page saves. */
	public static void createProject(String pool, String name) throws Exception {
		Project p = new Project();
		p.setPoolName(pool);
		p.setProjectName(name);
		p.setMountPoint("/" + pool + "/" + name);
		p.setDedup("off");
		p.setCopies("1");
		p.setPrimaryCache("all");
		p.setSecondaryCache("all");
		p.setReadonly("off");
		p.setLogbias("latency");
		Assert.assertEquals("success", bean(ProjectService.class).saveGeneralPropertiesOfProject(p));
	}

	/** Destroys the pool as admin and removes its folder /<name>, which the zfs stand-in leaves on the host. */
	public static void destroyPool(String name) throws Exception {
		try {
			login("admin", "admin");
			Pool pool = new Pool();
			pool.setPoolName(name);
			bean(PoolService.class).destroyPool(pool, true);
		} finally {
			FileUtils.deleteDirectory(new File("/" + name));
		}
	}

	private static void start() throws Exception {
		String db = "zebi_test_" + System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		File data = Files.createTempDirectory("zebi-data").toFile();
		// the zfs stand-in mounts its system pool at /ZebiSystem, as on the array: a fresh pool has no files
		File systemPool = new File("/ZebiSystem");
		FileUtils.deleteQuietly(systemPool);
		// the files of the array's OS (certificates and key stores, env.sh, conf, health check), laid as the start lays them
		File etcZebi = new File("/etc/zebi");
		File hcConf = new File("/etc/health_check.conf");
		boolean createdZebi = !etcZebi.exists();
		boolean createdHcConf = !hcConf.exists();
		Process setup = new ProcessBuilder("sh", "stubs/host-setup.sh", data.getPath()).inheritIO().start();
		Assert.assertEquals("stubs/host-setup.sh", 0, setup.waitFor());
		for (String option : IOUtils.toString(new ProcessBuilder("sh", "stubs/host-setup.sh", "-jvm").start().getInputStream(),
				StandardCharsets.UTF_8).trim().split(" ")) {
			String[] kv = option.substring(2).split("=", 2);
			System.setProperty(kv[0], kv[1]);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
				FileUtils.deleteDirectory(data);
				FileUtils.deleteQuietly(systemPool);
				if (createdZebi) {
					FileUtils.deleteQuietly(etcZebi);
				}
				if (createdHcConf) {
					FileUtils.deleteQuietly(hcConf);
				}
			} catch (Exception e) {
				// leaves the database and the folder behind
			}
		}));
		// the array's web server holds the web application at /zebi/opt/tomcat/webapps/zebi (mib/ has the agent's MIB)
		File webapp = new File("/zebi/opt/tomcat/webapps/zebi");
		if (!webapp.exists() && (webapp.getParentFile().isDirectory() || webapp.getParentFile().mkdirs())) {
			Files.createSymbolicLink(webapp.toPath(), new File("src/main/webapp").getAbsoluteFile().toPath());
			Runtime.getRuntime().addShutdownHook(new Thread(webapp::delete));
		}
		System.setProperty("zebi.db.name", db);
		System.setProperty("zebi.data.dir", data.getPath());
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// its listeners on its own address only, so that the peer (TestPeer) takes the same ports on 127.0.0.2
		System.setProperty("zebi.bind.address", "127.0.0.1");
		// the stand-in command server keeps its state in a folder of its own: start from an empty one
		int cmdPort = Integer.getInteger("cbce.server.port", 4560);
		FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "cmdsrv-state-" + cmdPort));
		CommandServer.start("127.0.0.1", cmdPort, new File("stubs/scripts"));
		// the zfs stand-in's pools (shared with the zfs command stand-in) and the OS state the other stand-ins keep beside
		// them start as on a freshly installed array
		String zfsState = System.getenv("STANDIN_ZFS_STATE");
		FileUtils.deleteQuietly(new File(zfsState == null || zfsState.isEmpty() ? "/tmp/standin-zfs" : zfsState));

		Server jetty = new Server(0);
		// the SMI-S port, as on the array: its clients post to /cimom, which is the web application's
		ServerConnector smis = new ServerConnector(jetty);
		smis.setPort(Integer.getInteger("smis.provider.port", 5989));
		smis.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().addCustomizer((connector, config, request) -> {
			if (!request.getRequestURI().startsWith("/zebi/")) {
				request.setURIPathQuery("/zebi" + request.getHttpURI().getPathQuery());
				request.setPathInfo(request.getHttpURI().getDecodedPath());
			}
		});
		jetty.addConnector(smis);
		WebAppContext web = new WebAppContext("src/main/webapp", "/zebi");
		web.setParentLoaderPriority(true);
		// the program's classes and Spring's proxies of them in one class loader, as in the array's web server (else a
		// proxy does not take the package-private methods that another bean of the package calls)
		web.setClassLoader(TestServer.class.getClassLoader());
		web.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(web);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		context = WebApplicationContextUtils.getRequiredWebApplicationContext(web.getServletContext());
	}
}
