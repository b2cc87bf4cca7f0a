/*
 * Walks through the library as an app would, printing each result instead of asserting. One
 * loopback server acts as both the analytics endpoint and an image host. The client is created,
 * asks for permission, builds channels, reads settings, cancels a posted notification and opens
 * settings; then a push message goes to the messaging service. The token from authorization
 * becomes the install id of the analytics event, and an image download on its own thread ends the
 * run before the server stops.
 */
package dk.jaltator.notifications.example;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import dk.jaltator.notifications.analytics.AnalyticsService;
import dk.jaltator.notifications.client.NotificationSettings;
import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.notifications.images.ImageDownloader;
import dk.jaltator.notifications.pushnotifications.FirebaseMessagingServiceImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it, with Robolectric playing Android:
 * mvn -B test -Dtest=NotificationsExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The app's analytics endpoint and image host, on loopback.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x32 PNG, so the printed image size can be checked against it.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Prints each event body with its signature header and always answers 200 with no body.
        server.createContext("/events", exchange -> {
            System.out.println("Server got event " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                    + " signed " + exchange.getRequestHeaders().getFirst("x-cloud-signature"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/logo.png", exchange -> {
            // The content length is the PNG's byte count, and the bytes are then written in full.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The system chose the port, so the URLs are built from it.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();

        NotificationsClient client = new NotificationsClient(activity,
                (messageId, data) -> System.out.println("Message " + messageId + ": " + data));

        // The first request prompts; the user allows, and the Activity hands on the result.
        String[] deviceToken = new String[1];
        // deviceToken is a one-element array because a lambda can only capture effectively final
        // locals. It carries the token on to the analytics call.
        client.requestAuthorization((granted, token) -> {
            deviceToken[0] = token;
            System.out.println("Authorized: " + granted + ", token " + token);
        });
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        client.onRequestPermissionsResult(NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE,
                new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Draining the main looper delivers the callback and fills deviceToken before it is used.
        shadowOf(Looper.getMainLooper()).idle();

        client.createNotificationChannel("news", "News", "Daily news", NotificationManager.IMPORTANCE_DEFAULT);
        client.createNotificationChannel("offers", "Offers", "Special offers", NotificationManager.IMPORTANCE_LOW);
        // "offers" is deleted right after it is created, so the settings should list only "news".
        client.deleteNotificationChannel("offers");
        NotificationSettings settings = client.getNotificationSettings();
        // Status 1 is expected here, because the permission was granted above.
        System.out.println("Settings: status " + settings.getStatus() + ", channels " + settings.getChannelsStatus());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification.Builder(activity, "news").setContentTitle("Hello")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Counted before cancelling so that the printout shows the drop.
        int before = manager.getActiveNotifications().length;
        client.cancelAllNotifications();
        System.out.println("Notifications before cancel: " + before + ", after: " + manager.getActiveNotifications().length);

        client.openNotificationSettings();
        // getNextStartedActivity returns the intent the client started, here the app notification
        // settings action.
        System.out.println("Opened: " + shadowOf(activity).getNextStartedActivity().getAction());

        // FCM delivers a push message to the messaging service that Android starts.
        Robolectric.setupService(FirebaseMessagingServiceImpl.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").addData("title", "Hello").build());

        // versionName and the pns_endpoint meta-data, as the app's manifest sets them.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Edits the installed package's info in place, so the analytics service finds versionName
        // and the endpoint under this app's own package.
        info.versionName = "1.0";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("pns_endpoint", host + "/events");
        // The platform, message id and token are what an app would pass on receiving a push.
        new AnalyticsService().sendEvent(activity, "android", "m1", deviceToken[0], new AnalyticsService.AnalyticsCallback() {
            @Override
            public void onSuccess() {
                System.out.println("Event sent");
            }

            @Override
            public void onFailure() {
                System.out.println("Event failed");
            }
        });

        // Glide loads off the main thread.
        Thread download = new Thread(() -> new ImageDownloader().downloadImage(activity, host + "/logo.png",
                new ImageDownloader.ImageDownloadCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        System.out.println("Image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        System.out.println("Image failed: " + e);
                    }
                }));
        download.start();
        // join waits for the download callback, so its output is printed and the server still
        // serves the image until it is stopped below.
        download.join();
        server.stop(0);
    }
}
