/*
 * Collects several SMISActionHandlerDto objects, in insertion order, behind a single
 * ISMISHandlerData.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import java.util.ArrayList;

public class SMISActionHandlersDto implements ISMISHandlerData
{

    private ArrayList<SMISActionHandlerDto> actionHandlers = new ArrayList<>();

    /**
     * Returns the live list, so entries added through it bypass the null check in
     * addActionHandler.
     */
    public ArrayList<SMISActionHandlerDto> getActionHandlers()
    {
        return actionHandlers;
    }

    public void addActionHandler(SMISActionHandlerDto handler)
    {
        // A null handler is skipped without error, while duplicates are kept because the list does
        // no checking.
        if (null == handler)
        {
            return;
        }
        this.actionHandlers.add(handler);
    }

}
