/*
 * Operations for applying NTP settings or a date and time, also invoked on a peer node.
 */
package com.selsario.skywalk.network.service;

import com.selsario.skywalk.network.dto.NTP;

import java.util.Map;

public interface ISystemConfigService {

	public Map<String, String> setNTP(NTP ntp, boolean backgroundSync);

	public void setTimeDate(String timeDate, String tz);

}
