/*
 * Sends a signed "NotificationReceived" analytics event to an endpoint read from the app manifest.
 * sendEvent gathers the package name and version from PackageManager, builds a JSON body, and
 * signs it with HMAC-SHA256 through sign. It then POSTs the body with the signature in a header,
 * making up to three attempts. Each path ends in exactly one callback call: onSuccess after a 2xx
 * response, otherwise onFailure. The network calls and retry pauses block the calling thread, so
 * sendEvent must not run on Android's main thread.
 */
package dk.jaltator.notifications.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import dk.jaltator.notifications.logging.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsService {
    private static final String TAG = "AnalyticsService";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final int CALL_TIMEOUT_SECONDS = 4;
    private static final int MAX_RETRIES = 2; // 1 initial attempt + 2 retries = 3 total attempts
    private static final int RETRY_DELAY_MS = 1000; // 1 second between retries

    /**
     * One client is shared by all instances. callTimeout caps each whole call at 4 seconds, so a
     * failing send can take about 3 × 4 + 2 × 1 = 14 seconds.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    /**
     *
     * @param key Secret key for signing the payload
     * @param payload Payload bytes that are being 'digested'
     * @return HMAC-SHA256 signature of the payload encoded as hex string, or null on failure
     */
    private String sign(String key, byte[] payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKey secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            mac.init(secret);
            byte[] digest = mac.doFinal(payload);

            // Convert byte array to hex string
            StringBuilder hex = new StringBuilder(2 * digest.length);
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // a byte of -1 formats as "ff", not "-1".
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null return makes sendEvent stop with onFailure.
            Log.e(TAG, "Failed to encode HMAC-SHA256", e);
            return null;
        }
    }

    private int getAppBuild(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app build", e);
            // -1 is the sentinel that sendEvent checks to abort.
            return -1;
        }
    }

    private String getAppVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app version", e);
            return null;
        }
    }
    public static String getPnsEndpoint(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // Reads "pns_endpoint" from the application's manifest meta-data. A failed package
            // lookup, or an app without meta-data, returns null.
            return bundle != null ? bundle.getString("pns_endpoint") : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * type is stored as "platform"; eventType is fixed to "NotificationReceived" whatever type is
     * given.
     */
    public void sendEvent(Context context, String type, String messageId, String deviceId, AnalyticsCallback callback) {
        String bundleId = context.getPackageName();
        String versionName = getAppVersion(context);
        int versionCode = getAppBuild(context);
        String secretKey = "YOUR_HMAC_SECRET_KEY";

        // Guard clause for essential data - cancel request if critical info is missing
        if (bundleId == null || versionName == null || versionCode == -1) {
            Logger.error("Failed to retrieve app info", null);
            callback.onFailure();
            return;
        }

        // Change to inhouse when .local
        if (bundleId.contains(".local")) {
            // replace swaps every occurrence, so "a.local.app" becomes "a.inhouse.app".
            bundleId = bundleId.replace(".local", ".inhouse");
        }

        String pns_endpoint = getPnsEndpoint(context);

        // Guard clause for pns endpoint - cancel request if missing
        if (pns_endpoint == null) {
            Logger.error("Failed to retrieve pns endpoint", null);
            callback.onFailure();
            return;
        }

        // Build the JSON payload
        JSONObject jsonObj = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null messageId or deviceId
            // leaves that field out of the body.
            jsonObj.put("notificationId", messageId);
            jsonObj.put("eventType", "NotificationReceived");
            jsonObj.put("bundleId", bundleId);
            jsonObj.put("installId", deviceId);
            jsonObj.put("platform", type);
            jsonObj.put("versionName", versionName);
            jsonObj.put("versionCode", versionCode);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create event JSON", e);
            callback.onFailure();
            return;
        }
        // This exact string is both signed and sent, so the signature covers the bytes the server
        // receives.
        String json = jsonObj.toString();

        // Compute HMAC signature
        String signature = sign(secretKey, json.getBytes());
        if (signature == null) {
            Log.e(TAG, "Failed to compute HMAC signature");
            callback.onFailure();
            return;
        }

        // Create the request body
        RequestBody body = RequestBody.create(json, JSON);
        // The request is built once and reused for every attempt; newCall creates a fresh call
        // each time.
        Request request = new Request.Builder()
                .url(pns_endpoint)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-cloud-signature", signature)
                .build();
        Log.d(TAG, "Sending analytics event: " + jsonObj);

        // Try the request with retries
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag keeps the interruption visible to the caller;
                    // break skips the remaining attempts and falls through to onFailure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // try-with-resources closes each response, which releases its connection before the
            // next attempt.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "HTTP request succeeded with response: " + response);
                    callback.onSuccess();
                    return;
                } else {
                    // Any non-2xx status, including 4xx, is retried just like an IOException.
                    Log.e(TAG, "HTTP request failed with response (attempt " + (attempt + 1) + "): " + response);
                    // Continue to next retry attempt
                }
            } catch (IOException e) {
                Log.e(TAG, "HTTP request failed (attempt " + (attempt + 1) + ")", e);
                // Continue to next retry attempt
            }
        }

        // If we get here, all 3 attempts failed
        Log.e(TAG, "All 3 attempts exhausted");
        callback.onFailure();
    }

    /**
     * Exactly one of these methods is invoked per sendEvent call.
     */
    public interface AnalyticsCallback {
        void onSuccess();
        void onFailure();
    }
}
