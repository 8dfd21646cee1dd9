package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public class DBEventDataHandlerDto {
}
