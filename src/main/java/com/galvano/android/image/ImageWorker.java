/*
 * Declares only the callback through which ImageLoader hands a decoded bitmap back to its caller.
 */
package com.galvano.android.image;

import android.graphics.Bitmap;

/**
 * Image loading of the platform: what a loader tells its caller.
 */
public class ImageWorker {

    /** Told on the main thread once an image has been loaded and decoded. */
    public interface ImageLoadingListener {
        void onLoadingComplete(Bitmap bitmap);
    }
}
