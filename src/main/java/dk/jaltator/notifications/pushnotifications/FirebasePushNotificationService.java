package dk.jaltator.notifications.pushnotifications;

import com.google.firebase.messaging.FirebaseMessaging;

import dk.jaltator.notifications.client.OnMessageReceivedListener;

/***
 * Firebase Cloud Messaging as the push notification service. Android starts
 * FirebaseMessagingServiceImpl on its own, so the listener is kept where that service finds it.
 */
public class FirebasePushNotificationService implements IPushNotificationService {
    /***
     * Listener that FirebaseMessagingServiceImpl hands each received message to
     */
    static OnMessageReceivedListener listener;

    public FirebasePushNotificationService(OnMessageReceivedListener listener) {
        FirebasePushNotificationService.listener = listener;
    }

    /***
     * Asks FCM for the token; a failed task gives null, so the caller still hears back.
     */
    @Override
    public void requestToken(RequestTokenCallback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                callback.onTokenReceived(task.isSuccessful() ? task.getResult() : null));
    }
}
