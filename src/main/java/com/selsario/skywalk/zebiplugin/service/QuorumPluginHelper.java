/*
 * Scans a fixed directory for quorum witness archives with the quorum_witness- prefix, five
 * dot-separated parts and a numeric version, optionally followed by a dash and a patch number.
 * getPluginVersions is the only method that reads the directory, and getPluginPaths turns its
 * names into paths. getPluginNameToLatestPluginPath groups names by version and keeps the best
 * patch of each. It then uses compareVersionKeys to cut the result down to the single highest
 * version.
 */
package com.selsario.skywalk.zebiplugin.service;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import com.selsario.skywalk.upgrade.Version;

@Component
public class QuorumPluginHelper implements IPluginHelper {

	private static String QUORUM_PLUGIN_PATH = "/zebi/apps/witness";
	private static String QUORUM_PLUGIN_PREFIX = "quorum_witness-";

	@Override
	public List<String> getPluginVersions() {
		File file = new File(QUORUM_PLUGIN_PATH);

		if (!file.exists()) {
			return Collections.emptyList();
		}

		FilenameFilter textFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {

				if (!name.startsWith(QUORUM_PLUGIN_PREFIX)) {
					return false;
				}

				String[] fileNameSplit = name.split("\\.");
				if (fileNameSplit.length != 5) {
					return false;
				}

				// The version is the dashed field with its dots removed, plus any patch cut four
				// characters before the last dot. Example: quorum_witness-1.2.3-7.abc.tgz has
				// three dash parts and gives 123 plus 7, so 1237. quorum_witness-1.2.3.abc.tgz has
				// two dash parts and gives 123.
				String[] packageInfoSplit = name.split("-");
				String version = null;
				if (packageInfoSplit.length == 3) {
					version = packageInfoSplit[1].replaceAll("\\.", "")
							+ packageInfoSplit[2].substring(0, packageInfoSplit[2].lastIndexOf(".") - 4);
				} else {
					version = packageInfoSplit[1].substring(0, packageInfoSplit[1].lastIndexOf(".") - 4).replaceAll("\\.",
							"");
				}

				try {
					Integer.parseInt(version);
				} catch (NumberFormatException ex) {
					return false;
				}

				return true;
			}
		};
		File[] files = file.listFiles(textFilter);

		if (files == null || files.length == 0) {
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
		// Sorting fixes the processing order, which otherwise follows whatever order listFiles
		// returned.
		Collections.sort(pluginFileNames);
		for (String pluginFileName : pluginFileNames) {
			// Both example names reduce to the key quorum_witness-1.2.3. The key is the text up to
			// four characters before the last dot, with a trailing -7 removed when the name has
			// three dash parts.
			String pluginName = pluginFileName.substring(0, pluginFileName.lastIndexOf(".") - 4);
			if (pluginFileName.split("-").length == 3) {
				pluginName = pluginName.substring(0, pluginName.lastIndexOf("-"));
			}
			if (!pluginNameToLatestPath.containsKey(pluginName)) {
				pluginNameToLatestPath.put(pluginName, QUORUM_PLUGIN_PATH + File.separator + pluginFileName);
			} else {

				String[] newPlugin = pluginFileName.split("-");
				Integer newPatchNumber = 0;
				// A name without a patch counts as Integer.MAX_VALUE, so the unpatched file
				// outranks every patched file of the same version.
				if (newPlugin.length == 2) {
					newPatchNumber = Integer.MAX_VALUE;
				} else {
					newPatchNumber = Integer.valueOf(newPlugin[2].substring(0, newPlugin[2].lastIndexOf(".") - 4));
				}

				// The stored value is a path, but the directory contains no dash, so the dash
				// count matches that of the file name alone.
				String[] oldPlugin = pluginNameToLatestPath.get(pluginName).split("-");
				Integer oldPatchNumber = 0;
				if (oldPlugin.length == 2) {
					oldPatchNumber = Integer.MAX_VALUE;
				} else {
					oldPatchNumber = Integer.valueOf(oldPlugin[2].substring(0, oldPlugin[2].lastIndexOf(".") - 4));
				}
				if (newPatchNumber > oldPatchNumber) {
					pluginNameToLatestPath.put(pluginName, QUORUM_PLUGIN_PATH + File.separator + pluginFileName);
				}
			}
		}

		/*
		 * There is a chance that there can be more version of same plugin name then filtrate newest one.
		 */ 
		pluginNameToLatestPath = pluginNameToLatestPath.entrySet().stream()
				.sorted((first, second) -> compareVersionKeys(second.getKey(), first.getKey())).collect(Collectors.toMap(Map.Entry::getKey,
						Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
		/*returing first entry out of set */
		Set<Map.Entry<String, String>> set = pluginNameToLatestPath.entrySet();
		// Keys are compared by numeric version parts, so "1.10" sorts above "1.9". Only the greatest key
		// survives, and the result has at most one entry.
		Map<String, String> mapFromSet = new HashMap<>();
		// The sorted map iterates in insertion order, so its first entry holds the greatest
		// version. With no matching files the map is empty, and an empty map is returned.
		Iterator iterator = set.iterator();
		if (iterator.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
			String value = entry.getValue();
			// The key is rebuilt from the file name and keeps any patch. For example,
			// quorum_witness-1.2.3-7.abc.tgz is reported as quorum_witness-1.2.3-7, not the
			// grouping key.
			String key = value.substring(value.lastIndexOf("/") + 1, value.lastIndexOf(".") - 4);
			mapFromSet.put(key, entry.getValue());
		}
		return mapFromSet;
	}

	@Override
	public List<String> getPluginPaths() {
		List<String> pluginFileNames = getPluginVersions();
		List<String> pluginFilePaths = new ArrayList<String>();
		for (String pluginFileName : pluginFileNames) {
			pluginFilePaths.add(QUORUM_PLUGIN_PATH + File.separator + pluginFileName);
		}
		return pluginFilePaths;
	}

	@Override
	public String getPluginClass() {
		return "QUORUM WITNESS";
	}

	@Override
	public String getPluginFilePrefix() {
		return QUORUM_PLUGIN_PREFIX;
	}

	@Override
	public String getPluginDirectory() {
		return QUORUM_PLUGIN_PATH;
	}

	/**
	 * Compares the text after each key's last dash, such as 1.2.3 from quorum_witness-1.2.3. Equal
	 * versions fall back to plain string order, so two distinct keys never compare as equal.
	 */
	private static int compareVersionKeys(String left, String right) {
		int cmp = new Version(left.substring(left.lastIndexOf("-") + 1))
				.compareTo(new Version(right.substring(right.lastIndexOf("-") + 1)));
		return cmp != 0 ? cmp : left.compareTo(right);
	}

}
