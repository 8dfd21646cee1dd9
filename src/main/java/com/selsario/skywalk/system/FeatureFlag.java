/*
 * Plain mutable pair of a flag name and whether it is enabled.
 */
package com.selsario.skywalk.system;

public class FeatureFlag {
	public String name;
	public boolean enabled;
}
