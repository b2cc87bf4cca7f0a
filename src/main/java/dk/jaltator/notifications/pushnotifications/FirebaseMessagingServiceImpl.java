package dk.jaltator.notifications.pushnotifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaltator.notifications.client.OnMessageReceivedListener;

/***
 * The service that Android starts for each FCM message (see AndroidManifest.xml)
 */
public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        OnMessageReceivedListener listener = FirebasePushNotificationService.listener;
        // A message can arrive before the app has created a NotificationsClient.
        if (listener != null) {
            listener.onMessageReceived(message.getMessageId(), message.getData());
        }
    }
}
