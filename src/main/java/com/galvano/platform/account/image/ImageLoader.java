/*
 * Loads list thumbnails through one shared instance. loadThumbnailImage records the latest url for
 * each view in a WeakHashMap and hands the download to the platform loader. When the bitmap
 * arrives, it is set only if that url is still the view's latest. Weak keys let views that are
 * gone drop out of the map.
 */
package com.galvano.platform.account.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galvano.android.image.ImageWorker;
import com.galvano.android.utils.ObjectUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Thumbnails of the account screens' lists. Each image is downloaded by the platform's
 * {@link com.galvano.platform.ImageLoader} and set on its view on the main thread; a view shows
 * only the image last asked for it, so a recycled row never gets an earlier row's picture late.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final com.galvano.platform.ImageLoader loader;
    private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

    private ImageLoader(Context context) {
        loader = com.galvano.platform.ImageLoader.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls make only one instance; the first call's context
     * is the one kept, and later contexts are ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Downloads the image at url and sets it on the view. An empty url clears the view's image,
     * so its placeholder shows.
     */
    public void loadThumbnailImage(final String url, final ImageView imageView) {
        // Recorded before the empty check, so an empty url also keeps a slower earlier load from
        // landing on this view.
        requested.put(imageView, url);
        if (ObjectUtils.isEmpty(url)) {
            imageView.setImageDrawable(null);
            return;
        }
        loader.loadBitmap(url, new ImageWorker.ImageLoadingListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                if (url.equals(requested.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
