package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.extServers.vmware.dto.VMWarePluginInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.NetworkService;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registration of the array's vCenter plugins: which plugin kinds are detected in a vCenter, the
 * plugin package the array offers (and its version), unregistering, and keeping the legacy plugin's
 * URL on the management address.
 */
@Service
public class VMWarePluginRegService {

	/** Extension key of the legacy (V1) plugin, which the array registers itself. */
	public static final String PLUGIN_KEY_V1 = "com.selsario.zebi.vcenter.plugin";

	/** Extension key of the HTML client plugin, which registers itself from its own appliance. */
	public static final String PLUGIN_KEY_HTML = "com.selsario.zebi.vcenter.plugin.html";

	/** The plugin package the array offers (kept up to date by UpgradeManager.upgradeVCPVersion). */
	public static final String VCP_PACKAGE_PATH = "/zebi/apps/selsario-vCenter/selsario-vcenter-plugin.zip";

	private static final String VCP_PACKAGE_DESCRIPTOR = "plugin-package.xml";

	private static final Pattern VERSION_PATTERN = Pattern.compile("<pluginPackage\\b[^>]*\\bversion\\s*=\\s*\"([^\"]*)\"");

	@Logging
	private Logger logger;

	@Autowired
	private VMWareAccessService vmwareAccessService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private NetworkService networkService;

	/**
	 * Plugin kinds to look for in a vCenter, by extension key, in the order they are tried.
	 */
	public Map<String, VMWarePluginInfo> getPluginDetectionMap() {
		Map<String, VMWarePluginInfo> map = new LinkedHashMap<String, VMWarePluginInfo>();
		map.put(PLUGIN_KEY_HTML, new VMWarePluginInfo(PLUGIN_KEY_HTML, VMWarePluginInfo.TYPE_HTML, "vSphere Client Plugin", false));
		map.put(PLUGIN_KEY_V1, new VMWarePluginInfo(PLUGIN_KEY_V1, VMWarePluginInfo.TYPE_LEGACY, "Legacy vSphere Web Client Plugin", true));
		return map;
	}

	/**
	 * The plugin package the array offers; its version is "" when the package cannot be read.
	 */
	public VMWarePluginInfo getLatestVcpAvailable() {
		VMWarePluginInfo info = new VMWarePluginInfo(PLUGIN_KEY_HTML, VMWarePluginInfo.TYPE_HTML, "vSphere Client Plugin", false);
		info.setVersion("");
		File file = new File(VCP_PACKAGE_PATH);
		if (!file.isFile()) {
			logger.debug("No vCenter plugin package at {}", VCP_PACKAGE_PATH);
			return info;
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(VCP_PACKAGE_DESCRIPTOR);
			if (entry != null) {
				try (InputStream is = zip.getInputStream(entry); Scanner sc = new Scanner(is, "UTF-8")) {
					String xml = sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
					Matcher m = VERSION_PATTERN.matcher(xml);
					if (m.find()) {
						info.setVersion(m.group(1));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Unable to read the version of the vCenter plugin package {}", VCP_PACKAGE_PATH, e);
		}
		return info;
	}

	public void setLatestVcpAvailable(VMWareServer vs) {
		vs.setLatestSelsarioPluginVersionAvailable(getLatestVcpAvailable().getVersion());
	}

	/**
	 * URL vCenter loads the legacy plugin from: the plugin package on the management address.
	 */
	public String getPluginUrl_V1() {
		return "https://" + clusterService.getManagementAddress() + VCP_PACKAGE_PATH;
	}

	/**
	 * Unregisters the array's plugin from the vCenter. The HTML plugin belongs to its own appliance
	 * and can only be unregistered from there.
	 */
	public void unRegisterSelsarioPlugin(VMWareServer vs) {
		unRegister(vs, false);
	}

	/**
	 * Unregisters the legacy plugin from the vCenter.
	 */
	public void unRegisterSelsarioPlugin_V1(VMWareServer vs) {
		unRegister(vs, true);
	}

	private void unRegister(VMWareServer vs, boolean legacyOnly) {
		if (vs == null) {
			throw new ZebiException("vCenter server not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		VMWareConnection con = connect(vs);
		try {
			VMWarePluginInfo registered = findRegistered(con, legacyOnly);
			tracePluginOperation("unRegisterSelsarioPlugin", registered, vs);
			if (registered == null) {
				throw new ZebiException("No plugin registered in vCenter " + vs.getHostname() + ".",
						ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}
			if (!registered.isLegacy()) {
				throw new ZebiException("The plugin in vCenter " + vs.getHostname()
						+ " must be unregistered by the plugin itself.", ZebiErrorCode.EZEBI_VMWARE_OPERATION_PLUGIN_OWNED);
			}
			con.unRegisterSelsarioPlugin(registered.getKey());
			vs.setSelsarioPluginRegistered(false);
			vs.setSelsarioPluginInfo(null);
		} catch (ZebiException e) {
			throw e;
		} catch (Exception e) {
			throw new ZebiException("Unable to unregister plugin from vCenter " + vs.getHostname() + ": " + e.getMessage(), e);
		} finally {
			disconnect(con);
		}
	}

	/**
	 * Fails when another kind of plugin than the given one is registered in the vCenter.
	 */
	public void verifyExistingPluginType(String pluginType, String pluginVersion, VMWareServer vs) {
		if (vs == null) {
			throw new ZebiException("vCenter server not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		VMWareConnection con = connect(vs);
		try {
			VMWarePluginInfo registered = findRegistered(con, false);
			tracePluginOperation("verifyExistingPluginType", registered, vs);
			if (registered != null && !pluginType.equals(registered.getType())) {
				throw new ZebiException(String.format("A plugin of type %s version %s is registered in vCenter %s, not %s %s.",
						registered.getType(), registered.getVersion(), vs.getHostname(), pluginType, pluginVersion),
						ZebiErrorCode.EZEBI_VMWARE_OPERATION_PLUGIN_OWNED);
			}
		} finally {
			disconnect(con);
		}
	}

	/**
	 * Points the legacy plugin of every vCenter at the current management address.
	 */
	public void updateMgmtInfo() {
		ZebiException last = null;
		for (VMWareServer vs : vmwareAccessService.getVMServerDefinitions()) {
			if (!vs.isVcenter()) {
				continue;
			}
			VMWareConnection con = null;
			try {
				con = connect(vs);
				VMWarePluginInfo registered = con.getRegisteredSelsarioPlugin(PLUGIN_KEY_V1);
				if (registered != null) {
					registered.setExternalURL(getPluginUrl_V1());
					con.updateSelsarioPlugin(registered);
					tracePluginOperation("updateMgmtInfo", registered, vs);
				}
			} catch (ZebiException e) {
				logger.error("Unable to update plugin in vCenter {}", vs.getHostname(), e);
				last = e;
			} catch (Exception e) {
				logger.error("Unable to update plugin in vCenter {}", vs.getHostname(), e);
				last = new ZebiException("Unable to update plugin in vCenter " + vs.getHostname() + ": " + e.getMessage(), e);
			} finally {
				disconnect(con);
			}
		}
		if (last != null) {
			throw last;
		}
	}

	public void tracePluginOperation(String operation, VMWarePluginInfo pluginInfo, VMWareServer vs) {
		if (!logger.isTraceEnabled()) {
			return;
		}
		logger.trace("{}: vCenter {} (uuid {}) pluginRegistered:{} arrayRegistered:{} latest:{} plugin:{}", operation,
				vs == null ? null : vs.getHostname(), vs == null ? null : vs.getInstanceUuid(),
				vs != null && vs.isSelsarioPluginRegistered(), vs != null && vs.isArrayRegistered(),
				vs == null ? null : vs.getLatestSelsarioPluginVersionAvailable(), pluginInfo);
	}

	private VMWarePluginInfo findRegistered(VMWareConnection con, boolean legacyOnly) {
		for (VMWarePluginInfo descriptor : getPluginDetectionMap().values()) {
			if (legacyOnly && !descriptor.isLegacy()) {
				continue;
			}
			VMWarePluginInfo registered = con.getRegisteredSelsarioPlugin(descriptor.getKey());
			if (registered != null) {
				registered.cloneDetectionParameters(descriptor);
				return registered;
			}
		}
		return null;
	}

	private VMWareConnection connect(VMWareServer vs) {
		try {
			vmwareAccessService.checkFalsePassword(vs);
			return vmwareAccessService.connect(vs, networkService.getIPInterfaceListForIscsiTarget());
		} catch (ZebiException e) {
			throw e;
		} catch (Exception e) {
			throw new ZebiException("Unable to connect to vCenter " + vs.getHostname() + ".", ZebiErrorCode.EZEBI_HOST_UNREACHABLE, e);
		}
	}

	private void disconnect(VMWareConnection con) {
		if (con == null) {
			return;
		}
		try {
			con.disconnect();
		} catch (Exception e) {
			logger.debug("Disconnect failed: {}", e.getMessage());
		}
	}
}
