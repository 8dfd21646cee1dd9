/*
 * Fibre Channel adapter identity bound from JSON, with unknown properties ignored. Only portWWN is
 * format-checked, as FC initiator WWN octets; nodeWWN is unchecked.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamFcAdapter implements Serializable
{
	private static final long serialVersionUID = 4988682831592414200L;

	public String nodeWWN;
	@CheckString(StringType.FC_INITIATOR_WWN_OCTETS)
	public String portWWN;
}
