/*
 * Empty interface that NotificationExceptionsConfiguration implements; it declares no methods.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

public interface INotificationExceptionsConfiguration {

}
