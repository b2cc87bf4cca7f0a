/*
 * Holds the authorization status code and a map from channel id to whether that channel is on,
 * both fixed when the object is built.
 */
package dk.jaltator.notifications.client;

import java.util.Map;

/***
 * Authorization status (1 authorized, 2 denied, 0 not determined) and each channel's on/off
 */
public class NotificationSettings {
    private final int status;
    private final Map<String, Boolean> channelsStatus;

    public NotificationSettings(int status, Map<String, Boolean> channelsStatus) {
        this.status = status;
        // The map is kept as given and not copied.
        this.channelsStatus = channelsStatus;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, Boolean> getChannelsStatus() {
        return channelsStatus;
    }
}
