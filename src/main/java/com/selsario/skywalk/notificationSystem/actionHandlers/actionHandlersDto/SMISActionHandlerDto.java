/*
 * Mutable bean describing one SMIS indication: its indication classes and type, target names,
 * event type, event-specific data, alert data map and service indication type. Defaults differ by
 * field. The class list and the indication types start null, the target list starts empty, and the
 * event type starts at EVENT_UNKNOWN_MINIMUM, so readers should not assume every getter returns
 * non-null. The getters return the stored objects themselves, not copies.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.smi.library.IndicationLibrary;
import com.selsario.smi.library.SMIConst;

import java.util.ArrayList;
import java.util.Map;

public class SMISActionHandlerDto implements ISMISHandlerData
{

    /**
     * Stays null until it is set, unlike eventTargets, so callers must check it before iterating.
     */
    private ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClasses = null;
    private IndicationLibrary.TypeOfIndication typeOfIndication = null;
    /**
     * Starts as an empty list, so targets can be added through getEventTargets without calling a
     * setter first. setEventTargets replaces the list and can also set it to null.
     */
    private ArrayList<String> eventTargets = new ArrayList<>();
    /**
     * Reads as EVENT_UNKNOWN_MINIMUM until setEventType is called.
     */
    private IndicationLibrary.SMIEventType eventType = IndicationLibrary.SMIEventType.EVENT_UNKNOWN_MINIMUM;
    private IEventSpecificDataIF eventData;
    private Map<String, String> alertIndicationData;
    private SMIConst.SmiSvcIndicationType instanceIndicationType;

    public ArrayList<IndicationLibrary.InstanceIndicationClass> getInstanceIndicationClasses()
    {
        return instanceIndicationClasses;
    }

    public void setInstanceIndicationClasses(ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClasses)
    {
        this.instanceIndicationClasses = instanceIndicationClasses;
    }

    public IndicationLibrary.TypeOfIndication getTypeOfIndication()
    {
        return typeOfIndication;
    }

    public void setTypeOfIndication(IndicationLibrary.TypeOfIndication typeOfIndication)
    {
        this.typeOfIndication = typeOfIndication;
    }

    public ArrayList<String> getEventTargets()
    {
        return eventTargets;
    }

    public void setEventTargets(ArrayList<String> eventTargets)
    {
        this.eventTargets = eventTargets;
    }

    public IndicationLibrary.SMIEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(IndicationLibrary.SMIEventType eventType)
    {
        this.eventType = eventType;
    }

    public IEventSpecificDataIF getEventData()
    {
        return eventData;
    }

    public void setEventData(IEventSpecificDataIF eventData)
    {
        this.eventData = eventData;
    }

    public SMIConst.SmiSvcIndicationType getInstanceIndicationType()
    {
        return instanceIndicationType;
    }

    public void setInstanceIndicationType(SMIConst.SmiSvcIndicationType instanceIndicationType)
    {
        this.instanceIndicationType = instanceIndicationType;
    }

    public Map<String, String> getAlertIndicationData()
    {
        return alertIndicationData;
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map show up through
     * getAlertIndicationData.
     */
    public void setAlertIndicationData(Map<String, String> alertIndicationData)
    {
        this.alertIndicationData = alertIndicationData;
    }

}
