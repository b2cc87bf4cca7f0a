package dk.jaltator.notifications.client;

/***
 * Receives the outcome of NotificationsClient.requestAuthorization
 */
public interface RequestAuthorizationCallback {
    /***
     * @param granted Whether notifications are permitted
     * @param token   The push service's device token, or null when not granted
     */
    void authorizationCallback(boolean granted, String token);
}
