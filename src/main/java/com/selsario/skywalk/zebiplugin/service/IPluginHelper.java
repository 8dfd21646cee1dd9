/*
 * Contract shared by plugin scanners: matching file names and paths, newest path per plugin,
 * display label, prefix and directory.
 */
package com.selsario.skywalk.zebiplugin.service;

import java.util.List;
import java.util.Map;

public interface IPluginHelper {
	
	List<String> getPluginVersions();
	
	Map<String, String> getPluginNameToLatestPluginPath();
	
	List<String> getPluginPaths();
	
	String getPluginClass();
	
	String getPluginFilePrefix();
	
	String getPluginDirectory();
}
