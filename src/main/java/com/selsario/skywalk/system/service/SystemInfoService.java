/*
 * Resolves the application's home, data, software, binary and web directories and exposes them,
 * together with build details read from the web application's manifest and appliance settings
 * injected from placeholders. Each directory is looked up first in JVM system properties, then in
 * environment variables, then falls back to a default built from an already resolved directory.
 * The controller number decides whether this node is controller A or B, and which suffix and
 * controller name belong to each side. The local host name and address are looked up once and
 * cached under a mutex until reset. After initialization a daemon thread requests garbage
 * collection every ten minutes until shutdown stops it.
 */
package com.selsario.skywalk.system.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.annotation.PreDestroy;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

/**
 * SystemInfoService to access system information like home/data directories.
 * 
 */
@Service("systemInfoService")
@RemotingDestination
public class SystemInfoService implements ServletContextAware
{

	@Logging
	private Logger logger;

	/**
	 * Define the root directory of all software. 
	 */
	public static final String SKYWALK_HOME = "SKYWALK_HOME";

	/**
	 * Define where the actual data is stored. 
	 * SKYWALK_DATA
	 */
	public static final String SKYWALK_DATA = "SKYWALK_DATA";

	/**
	 * Software location. SKYWALK_SW
	 */
	public static final String SKYWALK_SW = "SKYWALK_SW";

	/**
	 * Binary location SKYWALK_BIN
	 */
	public static final String SKYWALK_BIN = "SKYWALK_BIN";
	
	/**
	 * Web location SKYWALK_WEB
	 */
	public static final String SKYWALK_WEB = "SKYWALK_WEB";
	
	/**
	 * Default SKYWALK_HOME value.
	 */
	public static final String DEFAULT_HOME = File.separator + "skywalk_home";

	/**
	 * Default SKYWALK_DATA value.
	 */
	public static final String DEFAULT_DATA = File.separator + "data";

	/**
	 * Default SKYWALK_SW value.
	 */
	public static final String DEFAULT_SW = File.separator + "sw";

	/**
	 * Default SKYWALK_BIN value.
	 */
	public static final String DEFAULT_BIN = File.separator + "bin";

	/**
	 * Default SKYWALK_WEB value.
	 */
	public static final String DEFAULT_WEB = File.separator + "web";
	
	/**
	 * Filled by setServletContext from manifest attributes; an attribute missing from the manifest
	 * leaves its field null.
	 */
	private String swVendor;    
	private String buildNumber;
	private String buildDate;
	private String buildTag;
	private String changeSetId;
	private String changeSetDate;

	/**
	 * Assigned only by init, so these stay null until that has run.
	 */
	private String homeDir; // SKYWALK_HOME
	private String swDir; // SKYWALK_SW
	private String binDir; // SKYWALK_BIN
	private String webDir; // SKYWALK_WEB
	private String dataDir; // SKYWALK_DATA

	@Value("${appliance.model}")
	private String applianceModel;

	@Value("${appliance.revision}")
	private String applianceRevision;

	/**
	 * An empty value or "0" means controller A; any other value means controller B.
	 */
	@Value("${appliance.controller.no}")
	private String controllerNo;

	@Value("${tdps.api.versions.supported}")
	private String supportedTdpsApiVersions;

	private Thread systemTaskThread;
	/**
	 * The worker loop keeps running while this is true; stopService clears it.
	 */
	private boolean systemTaskEnabled = true;

	static final String ZEBI_CONF = "/etc/zebi/conf/zebi.conf";

	/**
	 * Every read and write of systemHostCache goes through this lock, so a reset cannot interleave
	 * with a lookup.
	 */
	private final Object systemHostCacheMutex = new Object();
	private SystemHost systemHostCache = null;

	/**
	 * Set by lazyInitialize from the controller number; null until init runs.
	 */
	private String localSuffix;
	private String peerSuffix;
	/**
	 * Replaced by "UniverFlash" in startService when isUnisOEM holds.
	 */
	private String arrayOSName = "IntelliFlash";

	/**
	 * Loads the whole file, sets one property and writes every property back, so the other entries
	 * survive. Properties.store also rewrites the layout and drops any original comments. The
	 * method is synchronized so two updates on this instance cannot both read the old contents and
	 * lose one change.
	 */
	public synchronized void updateZebiConf(String propName, String propValue) {
		Properties props = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(new File(ZEBI_CONF));
			props.load(fis);
		} catch (Exception e) {
			logger.error("Unable to load {}", ZEBI_CONF);
			// If the file exists but could not be read, writing now would replace it with a single
			// property, so the update is abandoned. If the file is absent, the method goes on with
			// empty properties and creates the file.
			if (new File(ZEBI_CONF).exists()) {
				return;
			}
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {}
		}

		props.setProperty(propName, propValue);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(ZEBI_CONF));
			props.store(fos, null);
		} catch (Exception e) {
			logger.error("Unable to set {} in {}", propName, ZEBI_CONF);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Resolution order is JVM property, then environment variable, then the default. Values are
	 * trimmed, and a blank value counts as unset. Example: -DSKYWALK_DATA=" /srv/d " yields
	 * "/srv/d", while a blank property falls through to the environment.
	 */
	private String getProperty(final String propName, final String defaultValue)
	{
		String value = defaultValue;
		String str = null;

		// Check JVM properties first
		str = System.getProperty(propName);
		if (null != str && str.trim().length() > 0)
		{
			value = str.trim();
			logger.trace("Set {} to '{}' from JVM properties.", propName, value);
		}
		else
		{
			// Check system environments
			str = System.getenv(propName);
			if (null != str && str.trim().length() > 0)
			{
				value = str.trim();
				logger.trace("Set {} to '{}' from ENV variables.", propName, value);
			}
			else
			{
				// A null default is logged as an empty string but is still returned as null.
				logger.trace("Set {} to '{}' by default value.", propName, (null == defaultValue ? "" : defaultValue));
			}
		}

		return value;
	}

	/**
	 * Example: with neither SKYWALK_HOME nor any overrides set and user.home=/root, home is
	 * /root/skywalk_home, data is /root/skywalk_home/data, sw is /root/skywalk_home/sw and bin is
	 * /root/skywalk_home/sw/bin.
	 */
	@PostInitialize
	public void init()
	{
		// Runs first so the controller suffixes are set even if the directory checks below throw.
		lazyInitialize();

		// Check SKYWALK_HOME
		homeDir = getProperty(SKYWALK_HOME, null);
		if (null == homeDir)
		{
			logger.warn("{} is not defined in env or Java System Properties.", SKYWALK_HOME);
			// Default to "user.home" + "/skywalk_home"
			homeDir = getProperty("user.home", null);
			if (null == homeDir)
			{
				throw new ConfigurationException("SKYWALK_HOME is not configured properly.");
			}
			else
			{
				homeDir += DEFAULT_HOME;
				logger.info("Using default '{}' as {} directory.", homeDir,SKYWALK_HOME);
			}
		}

		// swDir must be resolved before binDir and webDir, because their defaults hang off it. For
		// example, SKYWALK_SW=/opt/sw gives a bin directory of /opt/sw/bin.
		dataDir = getProperty(SKYWALK_DATA, homeDir + DEFAULT_DATA);
		swDir = getProperty(SKYWALK_SW, homeDir + DEFAULT_SW);
		binDir = getProperty(SKYWALK_BIN, swDir + DEFAULT_BIN);
		webDir = getProperty(SKYWALK_WEB, swDir + DEFAULT_WEB);

		// Only the home directory is checked or created; the data, software, bin and web paths are
		// not touched here.
		File homeDirFile = new File(homeDir);
		// if home does not exist, try to create it.
		if (!homeDirFile.exists())
		{
			logger.warn("{}({}) does not exist.", SKYWALK_HOME, homeDir);
			try
			{
				// mkdirs also creates any missing parent directories.
				if (!homeDirFile.mkdirs())
				{
					logger.error("Failed to create '{}' directory for {}.", homeDir, SKYWALK_HOME);
					throw new ConfigurationException("SKYWALK_HOME directory '" + homeDir + "' does not exist.");
				}
				else
				{
					logger.info("'{}' directory created for {}.", homeDir, SKYWALK_HOME);
				}
			}
			catch (SecurityException se)
			{
				logger.error("Failed to create '{}' directory for {}.", homeDir, SKYWALK_HOME);
				logger.error("Cause: ", se);
				throw new ConfigurationException("SKYWALK_HOME directory '" + homeDir + "' does not exist.");
			}
		}

		if (homeDirFile.isFile())
		{
			logger.error("{}({}) is a file, a directory is expected.", SKYWALK_HOME, homeDir);
			throw new ConfigurationException("SKYWALK_HOME is not a directoy.");
		}

		// This check only runs when the JVM has assertions enabled.
		assert (homeDirFile.exists() && homeDirFile.isDirectory());
	}

	private void lazyInitialize() {
		// Uses the same rule as isControllerA, so the suffixes always agree with the controller
		// names.
		if (StringUtil.isEmpty(controllerNo) || "0".equals(controllerNo)) {
			localSuffix = "A";
			peerSuffix = "B";
		} else {
			localSuffix = "B";
			peerSuffix = "A";
		}
	}

	public String getSoftwareVersion()
	{
		return ZebiVersion.getZebiVersion();
	}

	public String getSoftwareDisplayVersion() {
		return ZebiVersion.getZebiDisplayVersion();
	}

	public String getDbSchemaVersion()
	{
		throw new UnsupportedOperationException("");
	}

	public String getAppHomeDir()
	{
		return homeDir;
	}

	public String getAppDataDir()
	{
		return dataDir;
	}

	public String getAppSoftwareDir()
	{
		return swDir;
	}

	public String getAppWebDir()
	{
		return webDir;
	}

	public String getAppBinbDir()
	{
		return binDir;
	}

	/**
	 * Called with the servlet context because the class implements ServletContextAware. An
	 * IOException while reading the manifest is logged, and the build fields keep their previous
	 * values.
	 */
	public void setServletContext(ServletContext context) {
        Properties prop = new Properties();
		InputStream is = null;
		try {              
			is = context.getResourceAsStream("/META-INF/MANIFEST.MF");
			prop.load(is);
			// Set additional information    
			setSwVendor(prop.getProperty("Implementation-Vendor"));
			setBuildNumber(prop.getProperty("Build-Number"));
			setBuildDate(prop.getProperty("Build-Date"));
			setBuildTag(prop.getProperty("Build-Tag"));
			setChangeSetId(prop.getProperty("Changeset-Id"));
			setChangeSetDate(prop.getProperty("Changeset-Date"));
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {}
		}
	}

	public void setSwVendor(String swVendor) {
		this.swVendor = swVendor;
	}

	public String getSwVendor() {
		return swVendor;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	/**
	 * This is the only getter here that carries a Secured annotation.
	 */
	@Secured("auth#")
	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildTag(String buildTag) {
		this.buildTag = buildTag;
	}

	public String getBuildTag() {
		return buildTag;
	}

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public String getBuildDate() {
		return buildDate;
	}
	public void setChangeSetId(String changeSet) {
		this.changeSetId = changeSet;
	}

	public String getChangeSetId() {
		return changeSetId;
	}

	public void setChangeSetDate(String changeSetDate) {
		this.changeSetDate = changeSetDate;
	}

	public String getChangeSetDate() {
		return changeSetDate;
	}
	public void setApplianceModel(String applianceModel) {
		this.applianceModel = applianceModel;
	}

	public String getApplianceModel() {
		return applianceModel;
	}

	public void setApplianceRevision(String applianceRevision) {
		this.applianceRevision = applianceRevision;
	}

	public String getApplianceRevision() {
		return applianceRevision;
	}

	public String getSupportedTdpsApiVersions() {
		return supportedTdpsApiVersions;
	}

	public String getLocalHostName() {
		return getSystemHost().getHostName();
	}

	public String getLocalHostIp() {
		return getSystemHost().getIpAddress();
	}

	public void resetSystemHostCache() {
		synchronized (systemHostCacheMutex) {
			systemHostCache = null;
		}
	}

	/**
	 * Example: a canonical name of "node1.example.com" gives host "node1" and domain
	 * "example.com". A name of "node1." gives host "node1" with no domain, because nothing follows
	 * the dot. A name with no dot, or whose only dot is at index 0, is used whole as the host
	 * name.
	 */
	public SystemHost getSystemHost() {
		synchronized (systemHostCacheMutex) {
			if (this.systemHostCache == null) {
				SystemHost systemHost = new SystemHost();
				try {
					InetAddress address = InetAddress.getLocalHost();
					String hostName = address.getCanonicalHostName();
					int i = hostName.indexOf(".");
					if(i > 0) {
						systemHost.setHostName(hostName.substring(0, i));
						if(i + 1 < hostName.length()) {
							systemHost.setDomainName(hostName.substring(i+1));
						}
					}
					else {
						systemHost.setHostName(hostName);
					}
					systemHost.setIpAddress(address.getHostAddress());
				} catch (UnknownHostException e) {
					logger.debug(e.getMessage(), e);
					// Nothing is cached on failure, so the next call retries the lookup.
					throw new ZebiException("Unable to get system host name.");
				}

				// Later calls reuse this object until resetSystemHostCache clears it.
				this.systemHostCache = systemHost;
			}

			return systemHostCache;
		}
	}

	/*
	 * Returns "ha-controller-a" or "ha-controller-b"
	 */
	public String getLocalControllerName() {
		if(isControllerA()) {
			return "ha-controller-a";
		} else {
			return "ha-controller-b";
		}
	}

	public String getPeerControllerName() {
		// The peer is always the opposite side of getLocalControllerName.
		if(!isControllerA()) {
			return "ha-controller-a";
		} else {
			return "ha-controller-b";
		}
	}

	public String getLocalSuffix() {
		return localSuffix;
	}

	public String getPeerSuffix() {
		return peerSuffix;
	}

	public boolean isSingleControllerAppliance() {
		// The "SS" prefix is matched without regard to case.
		return applianceModel.toUpperCase().startsWith("SS");
	}

	/*
	 * Controller A when no controller number is set or it is "0".
	 */
	public boolean isControllerA(){
		if(StringUtil.isEmpty(controllerNo) || "0".equals(controllerNo)) {
			return true;
		} else {
			return false;
		}
	}
	public String getArrayOSName() {
		return arrayOSName;
	}
	/*
	 * System Task Service 
	 */
	@PostInitialize
	public void startService() {
		try {
			systemTaskThread = new Thread(null, new SystemTask(), "System-Task-Thread");
			systemTaskThread.setDaemon(true);
			systemTaskThread.start();
			if (this.isUnisOEM()) {
				 arrayOSName = "UniverFlash";
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public boolean isUnisOEM() {
		String model = getApplianceModel();
		// Unlike isSingleControllerAppliance, this "ASA" prefix match is case-sensitive, and a
		// model that StringUtil.isWhite accepts counts as not matching.
		return !StringUtil.isWhite(model) && model.startsWith("ASA");     
	}

	@PreDestroy
	public void stopService() {
		if (systemTaskThread != null) {
			// The flag is cleared before interrupting, so the woken thread sees false and leaves
			// its loop. Nulling the reference makes a second call do nothing.
			systemTaskEnabled = false;
			systemTaskThread.interrupt();
			systemTaskThread = null;
		}
	}

	private class SystemTask implements Runnable {
		@Override
		public void run() {
			// An interrupt only cuts the sleep short; the loop ends only when systemTaskEnabled is
			// false.
			while (systemTaskEnabled) {
				try {
					// invoke system task every 10 min (600000 milli sec)
					Thread.sleep(600000);
					// System.gc is only a request; the JVM may ignore it.
					System.gc();
					logger.debug("JVM System GC invoked..");
				} catch (InterruptedException e) {
					// ignore while shutting system task
				}
			}
		}
	}
}
