package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.util.Triplet;

import java.util.List;

/**
 * 
 * This interface contains data which gives exact information about the event which has occurred. This contains event targets and related
 * elements to the event. Classes implementing this will return list of target elements related to that event.
 *
 */
public interface IEventSpecificDataIF {


    /**
     * @return : List of triplet string containing name, value , hyperlinked in that order.
     */
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception;
}
