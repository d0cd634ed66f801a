package com.dorlabex.photocallerscreen.app.broadcast;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener whose grant lets the call services reach the telecom media session.
 */
public class ServiceDemo extends NotificationListenerService {
}
