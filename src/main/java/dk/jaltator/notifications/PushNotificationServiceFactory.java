/*
 * Gives callers the push notification service behind IPushNotificationService, which is Firebase
 * Cloud Messaging.
 */
package dk.jaltator.notifications;

import android.content.Context;

import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.pushnotifications.FirebasePushNotificationService;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;

/***
 * Creates the push notification service: Firebase Cloud Messaging
 */
public class PushNotificationServiceFactory {
    public static IPushNotificationService createPushNotificationService(Context context, OnMessageReceivedListener listener) {
        // The constructor stores the listener in a static field that FirebaseMessagingServiceImpl
        // reads for each incoming message, so the listener of the most recently created service
        // receives messages.
        return new FirebasePushNotificationService(listener);
    }
}
