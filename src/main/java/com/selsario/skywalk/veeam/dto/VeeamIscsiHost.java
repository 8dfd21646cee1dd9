/*
 * iSCSI host bound from JSON, with unknown properties ignored, carrying a name, its IP addresses
 * and its initiator IQN. Only iqn is validated, against the iSCSI initiator name format; name and
 * the IP array are not checked.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamIscsiHost implements Serializable
{
	private static final long serialVersionUID = 4886933577707916039L;
	
	public String name;
	public String[] ipAddresses;
	@CheckString(StringType.ISCSI_INITIATOR_NAME)
	public String iqn;
}
