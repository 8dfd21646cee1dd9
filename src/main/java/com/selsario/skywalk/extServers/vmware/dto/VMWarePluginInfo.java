package com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A vCenter plugin of the array: the extension record (key, company, description, version, client
 * type, server URL, admin mail) and the detection parameters of its kind (label, legacy).
 */
public class VMWarePluginInfo extends BaseDomain {
	private static final long serialVersionUID = 1L;

	/** Client type of the legacy (V1) plugin. */
	public static final String TYPE_LEGACY = "com.vmware.vim.viClientScripts";

	/** Client type of the HTML client plugin. */
	public static final String TYPE_HTML = "vsphere-client-serenity";

	/** Client types detected without forcing. */
	private static final Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(TYPE_LEGACY, TYPE_HTML));

	private String key;
	private String company;
	private String description;
	private String version;
	private String type;
	private String externalURL;
	private String adminEmail;
	private String label;
	private boolean legacy;

	public VMWarePluginInfo() {
	}

	public VMWarePluginInfo(String key, String type, String label, boolean legacy) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.legacy = legacy;
	}

	public static boolean isTypeAllowed(VMWarePluginInfo descriptor) {
		return descriptor != null && ALLOWED_TYPES.contains(descriptor.getType());
	}

	/**
	 * Takes the detection parameters from the descriptor the plugin was detected with.
	 */
	public void cloneDetectionParameters(VMWarePluginInfo descriptor) {
		if (descriptor == null) {
			return;
		}
		this.label = descriptor.getLabel();
		this.legacy = descriptor.isLegacy();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExternalURL() {
		return externalURL;
	}

	public void setExternalURL(String externalURL) {
		this.externalURL = externalURL;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isLegacy() {
		return legacy;
	}

	public void setLegacy(boolean legacy) {
		this.legacy = legacy;
	}

	@Override
	public String toString() {
		return "VMWarePluginInfo [key=" + key + ", type=" + type + ", version=" + version + ", company=" + company
				+ ", externalURL=" + externalURL + ", label=" + label + ", legacy=" + legacy + "]";
	}
}
