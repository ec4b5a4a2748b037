/*
 * Serves bitmaps by URL from one shared cache: getBigImage answers at once, and on a miss queues a
 * fetch on a single background thread that decodes the URL's stream and stores the bitmap, so a
 * later call finds it. Nothing tells callers when a fetch ends; they ask again.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the album art fetched from its URLs. A miss starts a fetch in the background.
 */
public class AlbumArtCache {

    private static final int MAX_IMAGES = 12;

    private static AlbumArtCache mInstance;

    /**
     * LruCache counts entries by default, so it keeps the 12 most recently used images whatever
     * their size.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized AlbumArtCache getInstance() {
        if (mInstance == null) {
            mInstance = new AlbumArtCache();
        }
        return mInstance;
    }

    /**
     * The cached image of the URL, or null while it is fetched into the cache.
     */
    public Bitmap getBigImage(final String artUrl) {
        Bitmap image = mCache.get(artUrl);
        if (image == null) {
            // No fetch is marked in flight, so each miss queues another.
            mExecutor.execute(() -> fetch(artUrl));
        }
        return image;
    }

    private void fetch(String artUrl) {
        try (InputStream in = new URL(artUrl).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // An unreadable image is not cached, so the placeholder stays
            if (image != null) {
                mCache.put(artUrl, image);
            }
        } catch (IOException e) {
            // An unreachable URL leaves the placeholder
        }
    }
}
