/*
 * Tests NotificationsClient on a Robolectric Activity: the permission prompt and its remembered
 * first-request flag, the granted/token answer, settings and channel status, cancelling, opening
 * system settings, an application Context, and routing a push message to the listener. Permission
 * results are fed in by hand through answer(), which then drains the main looper so that callbacks
 * posted there run before the assertions. Expected tokens come from FirebaseMessaging.getToken(),
 * read by token().
 */
package dk.jaltator.notifications.client;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaltator.notifications.pushnotifications.FirebaseMessagingServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class NotificationsClientTest {
    private static final String[] PERMISSIONS = {POST_NOTIFICATIONS};
    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as granted and token joined by a space, for example "false null" for a
     * denial.
     */
    private final RequestAuthorizationCallback callback = (granted, token) -> answers.add(granted + " " + token);
    private Activity activity;
    private NotificationsClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null listener, since only the last test receives a push message, and it builds its own
        // client.
        client = new NotificationsClient(activity, null);
    }

    private String token() {
        // The Robolectric shadow returns a task made by Tasks.forResult, which is already
        // complete, so getResult() returns the token without waiting.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    private void answer(int requestCode, int... grantResults) {
        client.onRequestPermissionsResult(requestCode, PERMISSIONS, grantResults);
        // Idling runs whatever the client posted to the main thread, such as the token callback.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void firstRequestAsksOnceAndGrantedGivesToken() {
        client.requestAuthorization(callback);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertTrue(answers.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // 1001 is the request code the client handles, the same code checked above.
        answer(1001, PERMISSION_GRANTED);
        assertEquals(List.of("true " + token()), answers);
        // The first request is recorded in NotificationPrefs under firstTimeRequest, which reads
        // as true when absent.
        assertFalse(activity.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE)
                .getBoolean("firstTimeRequest", true));

        // A new client reads the stored flag and asks no more.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        new NotificationsClient(next, null).requestAuthorization(callback);
        shadowOf(getMainLooper()).idle();
        // No prompt on the second activity, yet the app-wide grant lets the new client answer true
        // with the same token.
        assertNull(shadowOf(next).getLastRequestedPermission());
        assertEquals(List.of("true " + token(), "true " + token()), answers);
    }

    @Test
    public void deniedOrEmptyResultGivesNoTokenAndOtherCodesAreIgnored() {
        client.requestAuthorization(callback);
        // A foreign request code such as 7 gets no answer, even with a grant.
        answer(7, PERMISSION_GRANTED);
        assertTrue(answers.isEmpty());
        answer(1001, PERMISSION_DENIED);
        // An empty grantResults array is answered like a denial.
        answer(1001);
        assertEquals(List.of("false null", "false null"), answers);
    }

    @Test
    public void alreadyGrantedGivesTokenWithoutPrompt() {
        // Enabled needs the POST_NOTIFICATIONS permission, which a fresh Robolectric app lacks.
        assertFalse(client.areNotificationsEnabled());
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(client.areNotificationsEnabled());
        client.requestAuthorization(callback);
        shadowOf(getMainLooper()).idle();
        // When permission is already granted there is no prompt, but the answer still arrives
        // through the main looper.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("true " + token()), answers);

        // The app-level switch must allow posting too.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(client.areNotificationsEnabled());
    }

    @Test
    public void settingsReportStatusAndChannels() {
        client.createNotificationChannel("news", "News", "Daily news", NotificationManager.IMPORTANCE_DEFAULT);
        client.createNotificationChannel("quiet", "Quiet", "Never shown", NotificationManager.IMPORTANCE_NONE);
        client.createNotificationChannel("old", "Old", "Going away", NotificationManager.IMPORTANCE_HIGH);
        // "old" was created and then deleted, so it must not appear, and deleting an unknown id
        // must not throw.
        client.deleteNotificationChannel("old");
        client.deleteNotificationChannel("unknown");

        NotificationSettings settings = client.getNotificationSettings();
        // Status is 0 before any request. The map holds only the remaining channels, with the
        // IMPORTANCE_NONE channel reported as off.
        assertEquals(0, settings.getStatus());
        assertEquals(Map.of("news", true, "quiet", false), settings.getChannelsStatus());
        assertEquals(settings.getChannelsStatus(), NotificationsClient.getChannelsStatus(activity));

        client.requestAuthorization(callback);
        answer(1001, PERMISSION_DENIED);
        // After a denial the status is 2. Once the permission is granted it becomes 1 with no new
        // request.
        assertEquals(2, client.getNotificationSettings().getStatus());
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertEquals(1, client.getNotificationSettings().getStatus());
    }

    @Test
    public void cancelAllNotificationsClearsPostedOnes() {
        client.createNotificationChannel("news", "News", "Daily news", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification.Builder(activity, "news")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(manager).size());
        client.cancelAllNotifications();
        // The notification was posted through the platform manager but cancelled by the client, so
        // the count drops from one to zero.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void openNotificationSettingsStartsTheAppsScreen() {
        client.openNotificationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The intent names this app's package so that the settings screen opens for it.
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void applicationContextCannotPromptButStillAnswersAndOpensSettings() {
        Context app = activity.getApplicationContext();
        NotificationsClient appClient = new NotificationsClient(app, null);
        appClient.requestAuthorization(callback);
        // Without an Activity there is no prompt: the callback gets false and null at once, with
        // no looper idling.
        assertEquals(List.of("false null"), answers);

        appClient.openNotificationSettings();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK. The mask
        // checks that flag whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void pushMessageReachesTheListener() {
        List<String> received = new ArrayList<>();
        // The test expects that building a client with a listener registers that listener for
        // FirebaseMessagingServiceImpl, which Robolectric starts below as Android would.
        new NotificationsClient(activity, (messageId, data) -> received.add(messageId + " " + data));
        Robolectric.setupService(FirebaseMessagingServiceImpl.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").addData("title", "Hi").build());
        assertEquals(List.of("m1 {title=Hi}"), received);
    }
}
