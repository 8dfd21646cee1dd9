/*
 * Formats a map of per-key encryption flags into one multi-line text value. It returns that text
 * as a single event identification entry labelled for disk encryption, and keys appear in the
 * map's own iteration order.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiskEncryptionData implements IEventSpecificDataIF {

	
	private Map<String, Boolean> diskEncryptionInformation;
	
	public DiskEncryptionData(Map<String, Boolean> diskEncryptionInformation) {
		this.diskEncryptionInformation = diskEncryptionInformation;
	}
	
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
	
		// The text starts with a newline so the numbered entries begin on their own line; for
		// example {sda=true, sdb=null} becomes "\n1) sda: true\n2) sdb: --\n".
		StringBuilder propertyValue = new StringBuilder();
		propertyValue.append("\n");
		int index = 1;
		
		for(String key : diskEncryptionInformation.keySet()) {
			Boolean value = diskEncryptionInformation.get(key);
			propertyValue.append(index).append(") ").append(key).append(": ");
			propertyValue.append(value == null ? "--" : value);
			propertyValue.append("\n");
			index++;
		}
		
		eventIdentificationData.add(new Triplet<>("Disk Encryption Information", propertyValue.toString(), false));
		
		return eventIdentificationData;
	}

}
