package com.selsario.skywalk.notificationSystem.events.common;

public class NotificationThresholdKey {
}
