/*
 * Fires SMI indication events for every entry in a SMIS handler list DTO. Each entry's indication
 * type picks the library call: an alert fires once, while instance events and service events fire
 * once for each indication class the entry holds. The entries are handled in list order.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlersDto;
import com.selsario.smi.library.IndicationLibrary;

import java.util.ArrayList;

public class SMISActionHandler extends AbstractActionHandler {

    @Override
    public void doAction(IHandlerData iHandlerData) {
        SMISActionHandlersDto smisActionHandlers = (SMISActionHandlersDto)iHandlerData;
        for (SMISActionHandlerDto smisActionHandler : smisActionHandlers.getActionHandlers()) {
            // Indication types that have no case here are skipped without error.
            switch (smisActionHandler.getTypeOfIndication()) {
                case ALERT_INDICATION:
                    IndicationLibrary.fireAlertIndicationEvent(smisActionHandler.getAlertIndicationData(),
                            smisActionHandler.getEventData());
                    break;
                // Each class in the list gets its own event, and all of them share the entry's
                // indication type and event data; an empty list fires nothing.
                case INSTANCE_INDICATION:
                    ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClasses = 
                            smisActionHandler.getInstanceIndicationClasses();
                    for (IndicationLibrary.InstanceIndicationClass instanceIndicationClass : instanceIndicationClasses) {
                        IndicationLibrary.fireInstanceIndicationEvent(instanceIndicationClass,
                                smisActionHandler.getInstanceIndicationType(), smisActionHandler.getEventData());
                    }
                    break;
                case SMI_SERVICE_EVENT:
                    ArrayList<IndicationLibrary.InstanceIndicationClass> eventClasses =
                            smisActionHandler.getInstanceIndicationClasses();
                    for (IndicationLibrary.InstanceIndicationClass eventClass : eventClasses) {
                        // Unlike the instance case, this passes the whole entry DTO instead of its
                        // event data.
                        IndicationLibrary.fireSmiServiceInternalEvent(eventClass,
                                smisActionHandler.getInstanceIndicationType(), smisActionHandler);
                    }
                    break;
            }
        }
	}
}
