/*
 * Shows a cached bitmap at once, or clears the view and downloads the URL on a shared pool of
 * three threads. The bitmap cache and the pool are static, so all loaders share them, while each
 * loader remembers the last URL requested for each ImageView. The decoded bitmap is posted to the
 * main thread and set only if that view still maps to the same URL.
 */
package com.jalvotra.hotel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs in the background and keeps them in memory. A recycled row's
 * ImageView only gets the image of the URL it was last given.
 */
public class ImageLoader {
    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let discarded views drop out; the entry is overwritten on each call, which is what
     * makes a recycled view ignore earlier downloads.
     */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        views.put(imageView, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(null);
        // An empty URL leaves the view blank and starts no download.
        if (url.isEmpty()) return;
        executor.submit(new Runnable() {
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap loaded = BitmapFactory.decodeStream(in);
                    in.close();
                    // Undecodable data is not cached, so a later call for the same URL tries
                    // again.
                    if (loaded == null) return;
                    cache.put(url, loaded);
                    handler.post(new Runnable() {
                        public void run() {
                            if (url.equals(views.get(imageView))) imageView.setImageBitmap(loaded);
                        }
                    });
                } catch (Exception e) {
                    Log.d("ImageLoader", "Cannot load " + url + ": " + e);
                }
            }
        });
    }
}
