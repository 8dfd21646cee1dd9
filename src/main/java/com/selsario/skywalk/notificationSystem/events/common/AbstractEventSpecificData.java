/*
 * Composes event-specific data from a list of child IEventSpecificDataIF objects. It concatenates
 * their identification triplets so that a subclass can report several data sources as one.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.util.Triplet;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEventSpecificData implements IEventSpecificDataIF {

	public List<IEventSpecificDataIF> eventSpecificDataIFList;

	public AbstractEventSpecificData(List<IEventSpecificDataIF> eventSpecificDataIFList) {
		this.eventSpecificDataIFList = eventSpecificDataIFList;
	}

	public AbstractEventSpecificData() {
	}

	
	/**
	 * Appends each child's triplets into a new list in list order. A null list yields an empty
	 * list. If any child throws, the exception propagates and the partial results are discarded.
	 */
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentificationData=new ArrayList<Triplet<String,String,Boolean>>();
		
		if(eventSpecificDataIFList==null)
			return eventIdentificationData;
		
		for(IEventSpecificDataIF iEventSpecificDataIF: eventSpecificDataIFList) {
			eventIdentificationData.addAll(iEventSpecificDataIF.getEventIdentificationData());
		}
		return eventIdentificationData;
	}


	public void setEventSpecificDataIFList(List<IEventSpecificDataIF> eventSpecificDataIFList) {
		this.eventSpecificDataIFList = eventSpecificDataIFList;
	}
}
