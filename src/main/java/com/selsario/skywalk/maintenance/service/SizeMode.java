/*
 * Chooses how DiskComparator treats disk size before position: ascending, ignored or descending.
 */
package com.selsario.skywalk.maintenance.service;

public enum SizeMode {
	SMALL_FIRST,
	IGNORE_SIZE,
	LARGE_FIRST
}
