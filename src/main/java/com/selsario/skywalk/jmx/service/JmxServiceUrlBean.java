/*
 * Builds JMX service URLs by filling one of three configured format strings. Each format receives
 * two arguments: first this host's resolved address, then the loopback address. Formats and the
 * loopback address are set through the setters before any URL is requested.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.spring.Logging;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a bean that help generate JMX service url. 
 * 
 */
public class JmxServiceUrlBean {
	/**
	 * Each format should use up to two %s placeholders. String.format ignores extra arguments, so
	 * a format with one %s gets only the host address.
	 */
	private String openServiceUrlFormat;
	private String machineServiceUrlFormat;
	private String userServiceUrlFormat;
	/** The loopback address of this instance, where its own RMI registry is reached. */
	private String localAddress = "127.0.0.1";

	@Logging
	private Logger logger;

	public String getOpenServiceUrlFormat() {
		return openServiceUrlFormat;
	}

	public void setOpenServiceUrlFormat(String openServiceUrlFormat) {
		this.openServiceUrlFormat = openServiceUrlFormat;
	}

	public String getMachineServiceUrlFormat() {
		return machineServiceUrlFormat;
	}

	public void setMachineServiceUrlFormat(String usServiceUrlFormat) {
		this.machineServiceUrlFormat = usServiceUrlFormat;
	}

	public String getUserServiceUrlFormat() {
		return userServiceUrlFormat;
	}

	public void setUserServiceUrlFormat(String userServiceUrlFormat) {
		this.userServiceUrlFormat = userServiceUrlFormat;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public String getAddress() {
		String address = "0.0.0.0";
		try {
			address = InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException ignore) {
		}

		return address;
	}

	public String getOpenServiceUrl() {
		String address = getAddress();
		String url = String.format(openServiceUrlFormat, address, localAddress);

		logger.debug("--> openServiceUrl={}", url);
		return url;
	}

	public String getMachineServiceUrl() {
		String address = getAddress();
		String url = String.format(machineServiceUrlFormat, address, localAddress);

		logger.debug("--> machineServiceUrl={}", url);
		return url;
	}

	public String getUserServiceUrl() {
		String address = getAddress();
		String url = String.format(userServiceUrlFormat, address, localAddress);

		logger.debug("--> machineServiceUrl={}", url);
		return url;
	}

	/**
	 * Builds a bean outside any container, so the logger is assigned by hand. It prints a machine
	 * URL whose format uses only the host address.
	 */
	public static void main(String[] args) {
		JmxServiceUrlBean bean = new JmxServiceUrlBean();
		bean.logger = LoggerFactory.getLogger(JmxServiceUrlBean.class);
		bean.setMachineServiceUrlFormat("my ip:%s");

		System.out.println(bean.getMachineServiceUrl());
	}
}
