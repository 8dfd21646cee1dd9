package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

public class RawJsonData {
}
