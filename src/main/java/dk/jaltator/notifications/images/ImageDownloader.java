package dk.jaltator.notifications.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import dk.jaltator.notifications.logging.Logger;

import java.util.concurrent.ExecutionException;

public class ImageDownloader {

    /**
     * Callback interface for receiving the downloaded bitmap or error
     */
    public interface ImageDownloadCallback {
        void onSuccess(Bitmap bitmap);
        void onFailure(Exception e);
    }

    /**
     * Downloads an image from the specified URL and returns it as a Bitmap
     *
     * @param context Application context to be used by the downloader
     * @param imageUrl URL of the image to download
     * @param callback Callback to receive the downloaded bitmap or error
     */
    public void downloadImage(Context context, String imageUrl, ImageDownloadCallback callback) {
        // get() blocks the calling thread until Glide finishes, and Glide rejects get() on the
        // main thread, so call this from a background thread. The callback runs on that same
        // thread.
        try {
            Logger.debug("Downloading image from URL: " + imageUrl);

            // Download the image as a Bitmap
            Bitmap bitmap = Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();

            // Check if the bitmap was successfully downloaded
            if (bitmap != null) {
                Logger.debug("Image downloaded successfully");
                callback.onSuccess(bitmap);
            } else {
                Logger.error("Failed to download image: Bitmap is null", null);
                callback.onFailure(new Exception("Failed to download image"));
            }

        } catch (ExecutionException | InterruptedException e) {
            Logger.error("Failed to download image", e);
            callback.onFailure(e);
        } catch (Exception e) {
            Logger.error("Unexpected error", e);
            callback.onFailure(e);
        }
    }
}
