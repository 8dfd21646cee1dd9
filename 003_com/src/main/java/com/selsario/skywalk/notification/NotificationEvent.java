package com.selsario.skywalk.notification;

public class NotificationEvent {
}
