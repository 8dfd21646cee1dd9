/*
 * Bundles a key pair with a Date and a vcenter string, all set by the constructor.
 */
package com.selsario.skywalk.api.vmware;

import java.security.KeyPair;
import java.util.Date;

class KeyPairWithTimeStamp{
	KeyPair kp;
	Date timestamp;
	String vcenter;
	
	/**
	 * Keeps the caller's Date object, so later changes to it show here.
	 */
	KeyPairWithTimeStamp(KeyPair kp, Date timestamp, String vcenter) {
		super();
		this.kp = kp;
		this.timestamp = timestamp;
		this.vcenter = vcenter;
	}
}
