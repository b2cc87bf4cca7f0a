package dk.jaltator.notifications.pushnotifications;

/***
 * Receives the device token, or null when the push service could not give one
 */
public interface RequestTokenCallback {
    void onTokenReceived(String token);
}
