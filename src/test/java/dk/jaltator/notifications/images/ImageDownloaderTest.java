/*
 * Checks ImageDownloader against a loopback server: a served PNG decodes to a Bitmap of the same
 * size, and a path the server does not serve ends in onFailure. The download() helper runs each
 * request on its own thread and returns whichever callback value arrived.
 */
package dk.jaltator.notifications.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    /** Downloads on a background thread, as Glide requires, and gives the Bitmap or the error. */
    private Object download(String url) throws InterruptedException {
        // Holds the Bitmap or the Exception. It is an array so that the callbacks can write to it.
        Object[] result = new Object[1];
        Thread thread = new Thread(() -> new ImageDownloader().downloadImage(RuntimeEnvironment.getApplication(), url,
                new ImageDownloader.ImageDownloadCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        result[0] = bitmap;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        result[0] = e;
                    }
                }));
        thread.start();
        // Waits at most 30 seconds. If no callback has run by then, the result is null and the
        // caller's cast or instanceof check fails.
        thread.join(30000);
        return result[0];
    }

    @Test
    public void loadsPngAndReportsMissingImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 image, so the two dimensions differ and each can be checked.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Bitmap bitmap = (Bitmap) download(host + "/image.png");
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            // Only /image.png has a context, so this path gets the server's 404 and the callback
            // gets an Exception.
            assertTrue(download(host + "/missing.png") instanceof Exception);
        } finally {
            server.stop(0);
        }
    }
}
