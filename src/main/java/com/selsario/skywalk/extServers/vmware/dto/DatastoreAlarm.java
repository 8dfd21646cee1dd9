/*
 * Holds datastore alarm settings: off by default, with yellow and red thresholds of 75 and 85.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.io.Serializable;

public class DatastoreAlarm implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean isEnabled = false;	
		public int yellow = 75;
		public int red = 85;	
}
