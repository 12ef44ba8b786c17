/*
 * Each call starts one AsyncTask that downloads an image through HttpManager in the background,
 * decodes it to a Bitmap, and sets it on the ImageView back on the main thread. Several outcomes
 * all end the task with the view unchanged: an exception, data that does not decode, or a view
 * that was collected in the meantime.
 */
package com.bellemex.internal.views.avrpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bellemex.internal.managers.HttpManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Fetches the media provider's icon off the main thread and shows it. A failed fetch leaves the
 * view as it is.
 */
public final class ProviderImageGetter {

    private ProviderImageGetter() {
    }

    public static void fetchAndSetImage(ImageView imageView, String imageUrl) {
        // AsyncTask needs execute to be called on the main thread; the URL is the task's only
        // parameter.
        new FetchImageTask(imageView).execute(imageUrl);
    }

    /**
     * Holds the view weakly, so a closed video view is not kept alive by its icon download.
     */
    private static class FetchImageTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;

        FetchImageTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... imageUrl) {
            HttpManager httpManager = new HttpManager();
            try {
                // Sends the device's default HTTP user agent string with the request.
                InputStream in = httpManager.getResponseStream(imageUrl[0], System.getProperty("http.agent"));
                try {
                    // decodeStream returns null for data that is no image, which onPostExecute
                    // treats the same as a failed fetch.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every path, after the stream has been closed and also after an
                // exception.
                httpManager.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

}
