/*
 * JNA mapping of a native structure holding two int state codes, laid out in getFieldOrder's
 * order.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfState extends Structure {
	public int operationalState;
	public int configState;

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("operationalState", "configState");
	}
}
