/*
 * Contract for stats computed by process() and printed by forDebug().
 */
package com.selsario.solaris.lib.nasstat;

public interface BaseStat {
	public static final long NANOSEC = 1000000000;
	public static final long MB100 = 100000000;

	public void process();

	public String forDebug();

}
