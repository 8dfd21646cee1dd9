/*
 * Selects whether LibHbaApi queries target-mode or initiator-mode adapters.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

public enum PortMode {
	TARGET,
	INITIATOR;
}
