/*
 * NFS host bound from JSON: a name and its IP addresses, as public fields with no validation.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamNfsHost implements Serializable
{
	private static final long serialVersionUID = 5894519446097095010L;
	
	public String name;
	public List<String> ipAddresses;
}
