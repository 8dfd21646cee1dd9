/*
 * Empty marker that groups the single and the batched SMIS DTOs under one type.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public interface ISMISHandlerData extends IHandlerData
{
}
