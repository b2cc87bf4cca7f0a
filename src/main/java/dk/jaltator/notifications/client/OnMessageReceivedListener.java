package dk.jaltator.notifications.client;

import java.util.Map;

/***
 * Receives each push message that the push service gets
 */
public interface OnMessageReceivedListener {
    void onMessageReceived(String messageId, Map<String, String> data);
}
