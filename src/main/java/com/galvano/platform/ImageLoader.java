/*
 * Loads images from URLs for the SDK. Each loadBitmap call starts a thread that downloads and
 * decodes the image, then posts the bitmap to the main looper for the listener. One shared
 * instance serves all callers.
 */
package com.galvano.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.galvano.android.image.ImageWorker;
import com.galvano.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images off the main thread and hands each decoded bitmap to its listener on the main
 * thread. An image that cannot be downloaded or decoded is logged and not handed on.
 */
public class ImageLoader {

    private static final int TIMEOUT_MILLIS = 15000;

    private static ImageLoader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance(Context context) {
        // Created on the first call; synchronized so that concurrent first calls share one
        // instance.
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadBitmap(final String url, final ImageWorker.ImageLoadingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // On any failure the listener is never called, so callers get no completion signal
                // for a bad URL.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadingComplete(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // An HTTP error status makes getInputStream throw, which lands in the IOException
            // branch.
            InputStream in = connection.getInputStream();
            // decodeStream returns null for data that is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            connection.disconnect();
            if (bitmap == null) {
                Logger.d("ImageLoader: %s is not an image", url);
            }
            return bitmap;
        } catch (IOException e) {
            Logger.d("ImageLoader: %s could not be loaded, %s", url, e);
            return null;
        }
    }
}
