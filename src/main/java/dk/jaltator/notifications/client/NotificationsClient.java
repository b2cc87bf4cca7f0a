package dk.jaltator.notifications.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import dk.jaltator.notifications.PushNotificationServiceFactory;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;
import dk.jaltator.notifications.pushnotifications.RequestTokenCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the push service with the notification permission flow. firstTimeRequest is mirrored in
 * "NotificationPrefs" under "firstTimeRequest", so the prompt state survives restarts.
 */
public class NotificationsClient {
    /***
     * Callback with authorization status
     */
    private RequestAuthorizationCallback callback;

    /***
     * Context
     */
    private final Context context;

    /***
     * Whether the notification permission has not been requested yet
     */
    private boolean firstTimeRequest;

    /***
     * Push Notifications Service instance
     */
    private final IPushNotificationService pushNotificationService;

    /***
     * TAG for Push Notifications Service
     */
    private static final String TAG = "NotificationsService";

    /***
     * Request code for POST notifications permission
     */
    public static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1001;

    /***
     * Constructor
     *
     * @param context  Application context to be used by the service, or an Activity, which alone
     *                 can show the permission prompt
     * @param listener Message listener to be used by the service
     */
    public NotificationsClient(Context context, OnMessageReceivedListener listener) {
        this.context = context;
        this.pushNotificationService = PushNotificationServiceFactory.createPushNotificationService(context, listener);

        // Load first time request flag
        this.firstTimeRequest = loadFirstTimeRequest(context);
    }

    /***
     * Returns a Map of notification channel keys and their statuses.
     *
     * @return Map of channel keys and their statuses.
     */
    public static Map<String, Boolean> getChannelsStatus(Context context) {
        Map<String, Boolean> channelsStatus = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                // A channel counts as enabled unless its importance is NONE. Below API 26 the map
                // stays empty.
                boolean enabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                channelsStatus.put(channel.getId(), enabled);
            }
        }
        return channelsStatus;
    }

    /***
     * Checks whether the notification permission is still to be requested for the first time
     *
     * @param context Application context
     * @return True if the permission has not been requested yet
     */
    private boolean loadFirstTimeRequest(@NonNull Context context) {
        // If build is 33 or higher, request permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if permission has been requested
            SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
            // Defaults to true until onRequestPermissionsResult stores false.
            return prefs.getBoolean("firstTimeRequest", true);
        }

        // Below API 33 there is no runtime prompt, so this is never a first-time request.
        return false;
    }

    /***
     * Requests authorization for notifications
     */
    private void requestAuthorization() {
        // If build is 33 or higher, request permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (areNotificationsEnabled()) {
                requestDeviceToken(true);
            } else if (context instanceof Activity) {
                // The answer arrives through onRequestPermissionsResult with code 1001.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
            } else {
                // Only an Activity can show the prompt, so notifications stay off.
                requestDeviceToken(false);
            }
        }
    }

    /***
     * Requests device token
     *
     * @param granted Whether notifications are permitted
     */
    private void requestDeviceToken(boolean granted) {
        Log.d(TAG, "requestDeviceToken");
        // Without a stored callback the result has nowhere to go, so no token is requested.
        if (callback == null) {
            Log.d(TAG, "Requesting device token, but callback is null");
            return;
        }
        if (granted) {
            // The authorization callback fires only once the service delivers a token.
            pushNotificationService.requestToken(new RequestTokenCallback() {
                @Override
                public void onTokenReceived(String token) {
                    Log.d(TAG, "Received device token: " + token);
                    callback.authorizationCallback(true, token);
                }
            });
        } else {
            Log.d(TAG, "Requesting device token, but permission is not granted");
            callback.authorizationCallback(false, null);
        }
    }


    /**
     * @return Whether notifications are enabled for this app.
     */
    public boolean areNotificationsEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        // If build is 33 or higher, check if permission has been granted
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The app-level switch and, on API 33+, the runtime permission must both allow
            // posting.
            permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return notificationsEnabled && permissionGranted;
    }

    /***
     * Cancels all notifications that have been shown to this point.
     */
    public void cancelAllNotifications() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancelAll();
    }

    /***
     * Creates a notification channel with the given ID, name, description and importance.
     *
     * @param key         The id of the channel
     * @param name        The name of the channel
     * @param description The description of the channel
     * @param importance  The importance of the channel
     */
    public void createNotificationChannel(String key, String name, String description, int importance) {
        // Does nothing below API 26, which has no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            NotificationChannel channel = new NotificationChannel(key, name, importance);
            channel.setDescription(description);
            notificationManagerCompat.createNotificationChannel(channel);
        }
    }

    /***
     * Deletes a notification channel with the given key.
     *
     * @param key The key of the channel
     */
    public void deleteNotificationChannel(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            NotificationChannel channel = notificationManagerCompat.getNotificationChannel(key);
            // Looked up first, so deleting an unknown key does nothing.
            if (channel != null) {
                notificationManagerCompat.deleteNotificationChannel(key);
            }
        }
    }

    /***
     * Returns the authorization status and the channel statuses.
     * Status values: 1 authorized, 2 denied, 0 not determined.
     */
    public NotificationSettings getNotificationSettings() {

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        int status = (notificationsEnabled) ? 1 : 2;
        // If build is 33 or higher, check if permission has been requested and change status accordingly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionState == PackageManager.PERMISSION_DENIED) {
                status = 2;
            } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
                status = 1;
            } else {
                status = 0;
            }
            // Before the first prompt the permission reads as denied. It is reported as 0 (not
            // determined) so callers can still ask.
            if (status == 2 && this.firstTimeRequest) {
                status = 0;
            }
        }

        // Get channels
        Map<String, Boolean> channelsStatus = NotificationsClient.getChannelsStatus(context);

        return new NotificationSettings(status, channelsStatus);
    }

    /***
     *
     * @param requestCode request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for other permission requests on the same activity.
        if (requestCode != POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
        // Cleared before the result is read, so later requestAuthorization calls skip the prompt
        // even if the user dismissed it.
        this.firstTimeRequest = false;
        prefs.edit().putBoolean("firstTimeRequest", this.firstTimeRequest).apply();

        // An empty grantResults, as from a cancelled dialog, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        requestDeviceToken(granted);
    }

    /***
     * Opens the app notification settings screen
     */
    public void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // Outside an Activity, Android starts an activity only in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /***
     * Requests authorization for notifications
     *
     * @param callback Callback to receive the authorization status
     */
    public void requestAuthorization(RequestAuthorizationCallback callback) {
        // Stored first because requestDeviceToken and the later permission result both report
        // through it.
        this.callback = callback;
        if (!this.firstTimeRequest) {
            requestDeviceToken(areNotificationsEnabled());
        } else {
            requestAuthorization();
        }
    }
}
