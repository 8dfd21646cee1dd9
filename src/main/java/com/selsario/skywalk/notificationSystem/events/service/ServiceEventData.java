/*
 * Gives service events no identifying details by returning the shared immutable empty list, so
 * callers must not try to add entries to it.
 */
package com.selsario.skywalk.notificationSystem.events.service;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.Collections;
import java.util.List;

/**
 * Defines Service Event specific data.
 * 
 */
public class ServiceEventData implements IEventSpecificDataIF  {

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        return Collections.emptyList();
    }

}
