package com.selsario.skywalk.zebiplugin.dto;

import java.util.Map;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Plugins the array offers for download: plugin name to (version or file name to download link).
 */
public class ZebiPluginInfo extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private Map<String, Map<String, String>> pluginMap;

	public Map<String, Map<String, String>> getPluginMap() {
		return pluginMap;
	}

	public void setPluginMap(Map<String, Map<String, String>> pluginMap) {
		this.pluginMap = pluginMap;
	}
}
