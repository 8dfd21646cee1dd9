/*
 * Serves remote callers a catalogue of downloadable plugins, each a display name mapped to a
 * version and a download link. At startup, initialize stores a download token against the path of
 * each readable file the plugin helpers find; the token is the MD5 of the file's contents.
 * getZebiPluginInfo later looks tokens up by path. It lists fixed artifacts at hard-coded paths
 * first, then one group per helper, and leaves out entries that have no token.
 */
package com.selsario.skywalk.zebiplugin.service;

import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.dto.DownloadInfo;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.VMWarePluginRegService;
import com.selsario.skywalk.extServers.vmware.dto.VMWarePluginInfo;
import com.selsario.skywalk.snmp.agent.SelsarioSnmpAgent;
import com.selsario.skywalk.tdps.service.TDPSService;
import com.selsario.skywalk.zebiplugin.dto.ZebiPluginInfo;
import com.selsario.skywalk.zebiupgrade.service.UpgradeDownloadManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("zebiPluginService")
@RemotingDestination
public class ZebiPluginService extends BaseService {

	@Autowired private TDPSService tdpsService;
	@Autowired private VMWareAccessService vmwareAccessService;
	@Autowired private DownloadInfoDao downloadInfoDao;
	/**
	 * Spring injects every IPluginHelper bean, such as the AIX and quorum helpers, and the list
	 * order decides the order of their groups in the catalogue.
	 */
	@Autowired private List<IPluginHelper> pluginHelpers;
	@Autowired private VMWarePluginRegService pluginService;
	@Autowired private UpgradeDownloadManager downloadManager;
	
	/**
	 * Prepended to a token to form a download link: token abc becomes
	 * /zebi/apps/filedownload?token=abc.
	 */
	private static final String DOWNLOAD_URL_PREFIX = "/zebi/apps/filedownload?token=";
	public static final String VAAI_NAS_VIB_PATH = "/zebi/apps/vaai-nas/tgl-vaai-nas-diskplugin.zip";
	public static final String SNMP_MIB_PATH = "/zebi/opt/tomcat/webapps/zebi/mib/SELSARIO-MIB";
	public static final String POWER_SHELL_32bit_PATH = "/zebi/apps/pstk/IntelliFlashPowershellToolkitSetupX86.exe";
	public static final String POWER_SHELL_64bit_PATH = "/zebi/apps/pstk/IntelliFlashPowershellToolkitSetupX64.exe";
	public static final String IDPS_64bit_PATH = "/zebi/apps/tdps/IntelliFlashDataProtectionSetupX64.exe";
	public static final String SRA_ZIP_PATH = "/zebi/apps/selsario-sra/IntelliFlash-SRA-1.0.3.zip";
	public static final String SRA_DOCKER_IMAGE_PATH = "/zebi/apps/selsario-sra/IntelliFlash-Containerized-SRA-1.0.3.tar.gz";
	public static final String SRA_PROPERTIES_PATH = "/zebi/apps/selsario-sra/sra.properties";
	
	@PostInitialize
	public void initialize() {
		for (IPluginHelper pluginHelper : pluginHelpers) {
			List<String> pluginPaths = pluginHelper.getPluginPaths();
			for (String completeFileName : pluginPaths) {
				// A path that already has a token is not hashed or inserted again.
				String downloadTokenFromPath = downloadInfoDao.getDownloadTokenFromPath(completeFileName);
				if (!StringUtil.isWhite(downloadTokenFromPath)) {
					continue;
				}
				String checksum = null;
				// The hex MD5 of the file's bytes becomes the token, so the token depends only on
				// the content. An unreadable file is logged and gets no row.
				try (FileInputStream fileInputStream = new FileInputStream(completeFileName)) {
					checksum = DigestUtils.md5Hex(fileInputStream);
				} catch (IOException ioe) {
					logger.error("Unable to generate checksum for {}.", completeFileName, ioe);
					continue;
				}
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.setDownloadToken(checksum);
				downloadInfo.setReportPath(completeFileName);
				// A failed insert, such as one for a token already stored, is logged at debug
				// level, and the loop moves on to the next file.
				try {
					downloadInfoDao.insert(downloadInfo);
				} catch (Exception ignore) {
					logger.debug("Token {} is already added in 'download_token_and_path_info' DB for file {}",
							checksum, completeFileName);
				}
			}
		}
	}

	@RemotingInclude
	@Secured("auth#")
	public ZebiPluginInfo getZebiPluginInfo() {
		ZebiPluginInfo info = new ZebiPluginInfo();
		// Insertion order is kept, so fixed artifacts appear before the helper groups and the
		// vCenter entry sits between IDPS and PowerShell.
		Map<String, Map<String, String>> pluginData = new LinkedHashMap<String, Map<String, String>>();

		String smbMTBToken = downloadInfoDao.getDownloadTokenFromPath(SNMP_MIB_PATH);
		// Each fixed artifact follows one rule: look up its token by path, and when
		// StringUtil.isWhite rejects it, leave the entry out and log an error.
		if (!StringUtil.isWhite(smbMTBToken)) {
			Map<String, String> snmpMibData = new HashMap<String, String>();
			snmpMibData.put(SelsarioSnmpAgent.version.toString(), DOWNLOAD_URL_PREFIX + smbMTBToken);
			pluginData.put("SNMP MIB", snmpMibData);
		} else {
			logger.error("SNMP MIB plugin is not added in plugin info as token is invalid");
		}

		String sraToken = downloadInfoDao.getDownloadTokenFromPath(SRA_ZIP_PATH);
		if (!StringUtil.isWhite(sraToken)) {
			Map<String, String> sraPlugin = new HashMap<String, String>();
			// The version key is the version property of the SRA properties file, which both SRA
			// entries read separately.
			Properties props = FileUtil.fetchProperties(SRA_PROPERTIES_PATH);
			sraPlugin.put(props.getProperty("version"), DOWNLOAD_URL_PREFIX + sraToken);
			pluginData.put("SRA Plugin (Windows)", sraPlugin);
		} else {
			logger.error("SRA Plugin (Windows) is not added in plugin info as token is invalid");
		}

		String sraContainerToken = downloadInfoDao.getDownloadTokenFromPath(SRA_DOCKER_IMAGE_PATH);
		if (!StringUtil.isWhite(sraContainerToken)) {
			Map<String, String> sraPlugin = new HashMap<String, String>();
			Properties props = FileUtil.fetchProperties(SRA_PROPERTIES_PATH);
			sraPlugin.put(props.getProperty("version"), DOWNLOAD_URL_PREFIX + sraContainerToken);
			pluginData.put("SRA Plugin (Container Image)", sraPlugin);
		} else {
			logger.error("SRA Plugin (Container Image) is not added in plugin info as token is invalid");
		}

		String vaaiNASVIBToken = downloadInfoDao.getDownloadTokenFromPath(VAAI_NAS_VIB_PATH);
		if (!StringUtil.isWhite(vaaiNASVIBToken)) {
			Map<String, String> nasPlugin = new HashMap<String, String>();
			nasPlugin.put(vmwareAccessService.getZebiVaaiVibVersion(), DOWNLOAD_URL_PREFIX + vaaiNASVIBToken);
			pluginData.put("NAS-VAAI Plugin", nasPlugin);
		} else {
			logger.error("NAS-VAAI Plugin is not added in plugin info as token is invalid");
		}

		String tdpsToken64Bit = downloadInfoDao.getDownloadTokenFromPath(IDPS_64bit_PATH);
		if (!StringUtil.isWhite(tdpsToken64Bit)) {
			Map<String, String> tdps64Bit = new HashMap<String, String>();
			tdps64Bit.put(tdpsService.getTDPSInstallerVersion(), DOWNLOAD_URL_PREFIX + tdpsToken64Bit);
			pluginData.put("IDPS(64bit)", tdps64Bit);
		} else {
			logger.error("IDPS(64bit) Plugin is not added in plugin info as token is invalid");
		}

		// The vCenter entry is added even when no plugin is available, as an empty map. When a
		// plugin exists, its version maps to an empty string rather than a link.
		Map<String, String> vcpInfoMap = new HashMap<String, String>();
		VMWarePluginInfo vcpInfo = pluginService.getLatestVcpAvailable();
		if (vcpInfo != null) {
			vcpInfoMap.put(vcpInfo.getVersion(), "");
		}
		pluginData.put("vCenter Plugin", vcpInfoMap);

		String pstkToken32Bit = downloadInfoDao.getDownloadTokenFromPath(POWER_SHELL_32bit_PATH);
		if (!StringUtil.isWhite(pstkToken32Bit)) {
			Map<String, String> pstk32Bit = new HashMap<String, String>();
			// Both PowerShell entries take their version from the same call, so the 32-bit and
			// 64-bit installers show one version.
			pstk32Bit.put(downloadManager.getPowerShellInstallerVersion(), DOWNLOAD_URL_PREFIX + pstkToken32Bit);
			pluginData.put("PowerShell Toolkit Setup (32bit)", pstk32Bit);
		} else {
			logger.error("Powershell Toolkit Setup (32bit) Plugin is not added in plugin info as token is invalid");
		}

		String pstkToken64Bit = downloadInfoDao.getDownloadTokenFromPath(POWER_SHELL_64bit_PATH);
		if (!StringUtil.isWhite(pstkToken64Bit)) {
			Map<String, String> pstk64Bit = new HashMap<String, String>();
			pstk64Bit.put(downloadManager.getPowerShellInstallerVersion(), DOWNLOAD_URL_PREFIX + pstkToken64Bit);
			pluginData.put("PowerShell Toolkit Setup (64bit)", pstk64Bit);
		} else {
			logger.error("PowerShell Toolkit Setup (64bit) Plugin is not added in plugin info as token is invalid");
		}

		for (IPluginHelper pluginHelper : pluginHelpers) {

			Map<String, String> currentPluginData = new LinkedHashMap<String, String>();

			// The quorum helper returns at most one entry here, and the AIX helper returns one per
			// plugin name. Each path becomes a link only if a token is stored for it.
			Map<String, String> pluginNameToLatestPluginPath = pluginHelper.getPluginNameToLatestPluginPath();

			for (Map.Entry<String, String> entrySet : pluginNameToLatestPluginPath.entrySet()) {
				String pluginName = entrySet.getKey();
				String pluginFullPath = entrySet.getValue();

				String downloadTokenFromPath = downloadInfoDao.getDownloadTokenFromPath(pluginFullPath);
				if (!StringUtil.isWhite(downloadTokenFromPath)) {
					currentPluginData.put(pluginName, DOWNLOAD_URL_PREFIX + downloadTokenFromPath);
				} else {
					logger.error("{} Plugin is not added in plugin info as token is invalid", pluginName);
				}
			}
			// A helper whose files all lack tokens, or that found no files, adds no group, unlike
			// the vCenter entry.
			if (!currentPluginData.isEmpty()) {
				pluginData.put(pluginHelper.getPluginClass(), currentPluginData);
			}
		}

		info.setPluginMap(pluginData);

		return info;
	}
}
