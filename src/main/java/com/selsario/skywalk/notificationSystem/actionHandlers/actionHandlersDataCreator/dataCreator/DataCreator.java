package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

/**
 * Interface for creating DTO base on specified data.
 */
public interface DataCreator {

    /**
     * Generate Handler DTO based on specified data
     *
     * @param eventIF Event, based on which DTO should be generated.
     * Should be casted to the proper sub-type within implementation.
     * @return Generated Handler DTO. Specific sub-type interface should be created in order to satisfy specific Handler needs.
     */
    IHandlerData createHandlerDto(IEventIF eventIF);
}
