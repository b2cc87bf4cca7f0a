package dk.jaltator.notifications.pushnotifications;

/***
 * A push notification service that hands out the device token
 */
public interface IPushNotificationService {
    void requestToken(RequestTokenCallback callback);
}
