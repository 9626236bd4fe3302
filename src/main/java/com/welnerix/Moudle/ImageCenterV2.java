/*
 * Loader sets a cached picture at once. Otherwise it downloads and decodes the picture on one of
 * two shared worker threads, then sets it on the main thread. The view's tag holds the last URL
 * asked for it, so a late download for a reused view is dropped.
 */
package com.welnerix.Moudle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads pictures from their URLs into ImageViews off the main thread, keeping the recent ones in memory. */
public class ImageCenterV2 {
    private static ImageCenterV2 instance;
    /**
     * Holds at most 64 bitmaps, each counting as one entry whatever its size; the least recently
     * used is dropped first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    public static synchronized ImageCenterV2 getInstance(Activity activity) {
        if (instance == null)
            instance = new ImageCenterV2();
        return instance;
    }

    public static void Loader(final Activity activity, final String url, final ImageView iv) {
        if (url == null || url.isEmpty() || iv == null)
            return;
        final ImageCenterV2 ic = getInstance(activity);
        // Tagging before the download lets a later Loader call on the same view replace the URL it
        // wants.
        iv.setTag(url);
        Bitmap cached = ic.cache.get(url);
        if (cached != null) {
            iv.setImageBitmap(cached);
            return;
        }
        ic.pool.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bm = BitmapFactory.decodeStream(in);
                    // A stream that doesn't decode leaves both the view and the cache unchanged.
                    if (bm == null)
                        return;
                    ic.cache.put(url, bm);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(iv.getTag()))
                                iv.setImageBitmap(bm);
                        }
                    });
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }
            }
        });
    }
}
