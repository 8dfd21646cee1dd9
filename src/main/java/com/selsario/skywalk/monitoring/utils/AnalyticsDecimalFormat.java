/*
 * Formats a value with the decimal formatter obtained from SizeUtil.
 */
package com.selsario.skywalk.monitoring.utils;

import com.selsario.skywalk.common.util.SizeUtil;

public class AnalyticsDecimalFormat {

	public String format(Object obj) {
		return SizeUtil.getDecimalFormat().format(obj);
	}
}
