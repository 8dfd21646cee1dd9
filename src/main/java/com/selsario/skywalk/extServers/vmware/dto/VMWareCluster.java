/*
 * Groups one cluster's host systems with a flag for whether DRS is enabled. The host list is null
 * until set, and the flag defaults to false.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import com.vmware.vim25.mo.HostSystem;

import java.io.Serializable;
import java.util.ArrayList;

public class VMWareCluster implements Serializable {

	private ArrayList<HostSystem> hostsInCluster;

	private boolean isDRSenabled;

	public boolean getIsDRSenabled() {
		return isDRSenabled;
	}

	public void setIsDRSenabled(boolean isDRSenabled) {
		this.isDRSenabled = isDRSenabled;
	}

	public ArrayList<HostSystem> getHostsInCluster() {
		return hostsInCluster;
	}

	public void setHostsInCluster(ArrayList<HostSystem> hostsInCluster) {
		this.hostsInCluster = hostsInCluster;
	}

	


}
