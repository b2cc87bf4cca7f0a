/*
 * Tests AnalyticsService.sendEvent against a loopback HTTP server that records each POST's
 * signature header and body and answers with queued status codes. Each test installs a fake app
 * through app(), runs send(), then checks the outcomes list and the recorded requests. The cases
 * cover the signed JSON body and its package mapping, the retry limit, and failing with no request
 * when the endpoint, the version or the whole meta-data bundle is missing.
 */
package dk.jaltator.notifications.analytics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     * Each entry is the signature header, a space, then the body.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Status codes the handler hands out in order, one per request. Once the queue is empty every
     * request gets 200; for example, queue 500 and the retry gets 200.
     */
    private final Deque<Integer> statuses = new ConcurrentLinkedDeque<>();
    private HttpServer server;
    private String endpoint;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below into endpoint.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("x-cloud-signature") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            Integer status = statuses.poll();
            // Length -1 sends no response body, so only the status code reaches the client.
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The app as its manifest sets it up: its package, versionName and pns_endpoint meta-data. */
    private Context app(String packageName, String versionName, String pnsEndpoint) {
        // Installs a package with this name in Robolectric's package manager so the service can
        // look up versionName, versionCode and the pns_endpoint meta-data. versionCode is fixed at
        // 7, which the expected JSON repeats.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("pns_endpoint", pnsEndpoint);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(info);
        // The wrapper reports the given package name instead of the test application's own, so
        // lookups by getPackageName() find the package installed above.
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    /**
     * Sends notification m1 for install id device-1 on platform android. The tests read the list
     * as soon as this returns, so they expect the callback to have run by then.
     */
    private List<String> send(Context context) {
        List<String> outcomes = new ArrayList<>();
        new AnalyticsService().sendEvent(context, "android", "m1", "device-1", new AnalyticsService.AnalyticsCallback() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onFailure() {
                outcomes.add("failure");
            }
        });
        return outcomes;
    }

    @Test
    public void postsSignedEventWithLocalPackageSentAsInhouse() throws Exception {
        assertEquals(List.of("success"), send(app("com.example.local", "2.1", endpoint)));
        assertEquals(1, requests.size());
        String[] request = requests.get(0).split(" ", 2);
        // The package com.example.local is expected to be reported as com.example.inhouse, with
        // the fields in this exact order.
        assertEquals("{\"notificationId\":\"m1\",\"eventType\":\"NotificationReceived\",\"bundleId\":\"com.example.inhouse\","
                + "\"installId\":\"device-1\",\"platform\":\"android\",\"versionName\":\"2.1\",\"versionCode\":7}", request[1]);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_HMAC_SECRET_KEY".getBytes(UTF_8), "HmacSHA256"));
        // The header must be the lowercase hex HMAC-SHA256 of the exact body bytes. BigInteger(1,
        // ...) treats the digest as positive and %064x keeps leading zeros, so a digest that
        // starts with byte 0x0a gives "0a", not "a".
        assertEquals(String.format("%064x", new BigInteger(1, mac.doFinal(request[1].getBytes(UTF_8)))), request[0]);
    }

    @Test
    public void retriesUpToThreeAttempts() {
        statuses.add(500);
        assertEquals(List.of("success"), send(app("com.example.app", "2.1", endpoint)));
        assertEquals(2, requests.size());

        requests.clear();
        // Three failing statuses: the third attempt is the last, so the result is failure after
        // exactly three requests.
        statuses.addAll(List.of(500, 503, 500));
        assertEquals(List.of("failure"), send(app("com.example.app", "2.1", endpoint)));
        assertEquals(3, requests.size());
    }

    @Test
    public void missingEndpointOrVersionFailsWithoutRequest() {
        assertEquals(List.of("failure"), send(app("com.example.app", "2.1", null)));
        assertEquals(List.of("failure"), send(app("com.example.app", null, endpoint)));
        // An app whose manifest declares no meta-data at all has a null metaData bundle.
        Context bare = app("com.example.bare", "2.1", endpoint);
        shadowOf(bare.getPackageManager()).getInternalMutablePackageInfo("com.example.bare").applicationInfo.metaData = null;
        assertEquals(List.of("failure"), send(bare));
        assertTrue(requests.isEmpty());
    }
}
