package com.selsario.skywalk.service.servicesStatus.dto;

import java.io.Serializable;

/**
 * One data service (CIFS, NFS, IDMap, iSCSI, FC): its display name, whether it is running and the
 * status text shown.
 */
public class ServiceStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;
	private boolean enabled;
	private String serviceStatus;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(String serviceStatus) {
		this.serviceStatus = serviceStatus;
	}
}
