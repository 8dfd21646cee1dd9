/*
 * Scans a fixed directory for AIX plugin archives and reports their names, full paths and the
 * newest path per plugin name. getPluginVersions is the only method that reads the directory.
 * getPluginPaths prefixes each accepted name with the directory. getPluginNameToLatestPluginPath
 * groups names by the text before the last underscore and keeps the one with the highest trailing
 * number. No state is kept between calls, so each call reads the directory again.
 */
package com.selsario.skywalk.zebiplugin.service;

import com.selsario.skywalk.common.dao.DownloadInfoDao;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AIXPluginHelper implements IPluginHelper {

	private static String AIX_PLUGIN_DIR_PATH = "/zebi/apps/aix";
	private static String AIX_PLUGIN_PREFIX = "AIX_ODM_";

	@Autowired private DownloadInfoDao downloadInfoDao;

	@Override
	public List<String> getPluginVersions() {
		File file = new File(AIX_PLUGIN_DIR_PATH);
		
		if(!file.exists())  {
			return Collections.emptyList();
		}
	
		// A name is accepted only if it has the prefix, splits on underscores into exactly six
		// parts, and its sixth part before the first dot is an integer. Example:
		// AIX_ODM_a_b_c_12.tgz splits into AIX, ODM, a, b, c and 12.tgz, and 12 parses, so it
		// passes. Because of this check, later code parses that number without a guard.
		FilenameFilter textFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {

				if (!name.startsWith(AIX_PLUGIN_PREFIX)) {
					return false;
				}

				String[] fileNameSplit = name.split("_");
				if (fileNameSplit.length != 6) {
					return false;
				}

				String[] packageInfoSplit = fileNameSplit[5].split("\\.");
				try {
					Integer.parseInt(packageInfoSplit[0]);
				} catch (NumberFormatException ex) {
					return false;
				}

				return true;
			}
		};
		File[] files = file.listFiles(textFilter);
		
		// listFiles gives null when the path is not a readable directory, and an empty array when
		// nothing matches; both cases return an empty list.
		if(files
				 == null || files.length
				 == 0) {
			return Collections.emptyList();
		}
		List<String> fileNames = new ArrayList<String>();
		for (File tempFile : files) {
			String name = tempFile.getName();
			fileNames.add(name);
		}
		return fileNames;
	}

	@Override
	public Map<String, String> getPluginNameToLatestPluginPath() {
		Map<String, String> pluginNameToLatestPath = new HashMap<String, String>();
		List<String> pluginFileNames = getPluginVersions();
		
		for(String pluginFileName : pluginFileNames) {
			// AIX_ODM_a_b_c_12.tgz and AIX_ODM_a_b_c_3.tgz share the key AIX_ODM_a_b_c. Since 12
			// and 3 are compared as integers, the first file is kept whatever order listFiles
			// returned.
			String pluginName = pluginFileName.substring(0, pluginFileName.lastIndexOf("_"));
			if(!pluginNameToLatestPath.containsKey(pluginName)) {
				pluginNameToLatestPath.put(pluginName, AIX_PLUGIN_DIR_PATH + File.separator + pluginFileName);
			} else {
				String newPatchName = pluginFileName.substring(pluginFileName.lastIndexOf("_")+1);
				String[] newPatchSplit = newPatchName.split("\\.");
				Integer newPatchNumber = Integer.valueOf(newPatchSplit[0]);
				
				String oldPluginPath = pluginNameToLatestPath.get(pluginName);
				// The stored value is a full path, but the directory path has no underscore, so
				// the last underscore still falls inside the file name.
				String oldPatchName = oldPluginPath.substring(oldPluginPath.lastIndexOf("_")+1);
				String[] oldPatchSplit = oldPatchName.split("\\.");
				Integer oldPatchNumber = Integer.valueOf(oldPatchSplit[0]);
				
				if(newPatchNumber > oldPatchNumber) {
					pluginNameToLatestPath.put(pluginName, AIX_PLUGIN_DIR_PATH + File.separator + pluginFileName);
				}
			}			
		}
		return pluginNameToLatestPath;
	}

	@Override
	public List<String> getPluginPaths() {
		List<String> pluginFileNames = getPluginVersions();
		List<String> pluginFilePaths = new ArrayList<String>();
		for(String pluginFileName : pluginFileNames) {
			pluginFilePaths.add(AIX_PLUGIN_DIR_PATH+File.separator+pluginFileName);
		}
		return pluginFilePaths;
	}
	
	@Override
	public String getPluginClass() {
		return "AIX Plugin";
	}
	
	@Override
	public String getPluginFilePrefix() {
		return AIX_PLUGIN_PREFIX;
	}
	
	@Override
	public String getPluginDirectory() {
		return AIX_PLUGIN_DIR_PATH;
	}
}
