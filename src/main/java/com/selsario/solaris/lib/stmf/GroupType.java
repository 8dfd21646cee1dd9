/*
 * Tells host groups apart from target groups for StmfGroup.
 */
package com.selsario.solaris.lib.stmf;

enum GroupType {
	HOST,
	TARGET
}
