/*
 * Defines eight fixed constants; declaration order sets their ordinal and values() order.
 */
package com.selsario.skywalk.project.dto;

public enum VDevType {
	DATA, LOG, SPARE, CACHE, META, RW,NVL,NVMe
}
