/*
 * Describes an STMF proxy setting; it can be built from a single string of four #-separated
 * fields: configured flag, host, port and option.
 */
package com.selsario.skywalk.ha.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class StmfProxy extends BaseDomain
{
	private static final long serialVersionUID = 1L;
	private static String FIELD_SEPARATOR = "#";
	private boolean configured;
	private String proxyHost;
	private int proxyPort;
	private String proxyOption;
	public boolean isConfigured() {
		return configured;
	}
	public void setConfigured(boolean configured) {
		this.configured = configured;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getProxyOption() {
		return proxyOption;
	}
	public void setProxyOption(String proxyOption) {
		this.proxyOption = proxyOption;
	}
	public StmfProxy() {
	}
	public StmfProxy(String proxyParams) {
		// Null or empty input leaves an unconfigured proxy with a null host and port 0.
		if (proxyParams == null || proxyParams.isEmpty()) {
			return;
		}
		// Input with any field count other than four leaves every field at its default, e.g.
		// 1#host#3260 has only three fields.
		String []params = proxyParams.trim().split(FIELD_SEPARATOR);
		if (params.length == 4) {
			// Only a first field equal to 1 marks the proxy configured; a non-numeric first or
			// third field throws NumberFormatException.
			setConfigured(Integer.valueOf(params[0]) == 1);
			setProxyHost(params[1]);
			setProxyPort(Integer.valueOf(params[2]));
			setProxyOption(params[3]);
		}
	}
}
