/*
 * Mutable holder for an enabled flag and a node number, which stay false and 0 until their setters
 * run.
 */
package com.selsario.solaris.lib.stmf;

public class stmfAluaState {
    private boolean enabled;
    private int node;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setNode(int node) {
		this.node = node;
	}

	public int getNode() {
		return node;
	}
    
}
