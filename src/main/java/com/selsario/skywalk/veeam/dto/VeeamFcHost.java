/*
 * Named Fibre Channel host whose adapters are bound from JSON. @Valid cascades validation into
 * each adapter, so every portWWN check runs.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamFcHost implements Serializable
{
	private static final long serialVersionUID = 4146658976328467898L;
	
	public String name;
	@Valid
	public VeeamFcAdapter[] adapters;
}
