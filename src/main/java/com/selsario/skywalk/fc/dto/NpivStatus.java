/*
 * Three NPIV states for a port, declared from not supported through supported to enabled.
 */
package com.selsario.skywalk.fc.dto;

public enum NpivStatus
{
	NOT_SUPPORTED,
	SUPPORTED,
	ENABLED;
}
