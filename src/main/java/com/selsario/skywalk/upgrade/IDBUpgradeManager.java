/*
 * Declares a one-method contract, upgrade(), returning an int.
 */
package com.selsario.skywalk.upgrade;

public interface IDBUpgradeManager {
	
	int upgrade();
	
	
}
