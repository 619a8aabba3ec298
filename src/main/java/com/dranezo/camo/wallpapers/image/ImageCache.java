/*
 * Two-level bitmap cache keyed by url. The first level is an in-memory LruCache sized in
 * kilobytes; the second is a DiskLruCache under the app's cache directory, which stores each
 * bitmap as a PNG under the MD5 hex of its url. getInstance keeps one instance inside a retained
 * fragment without a view, so the same caches survive an activity recreation. Disk reads and
 * writes are synchronized on the instance and open the disk cache lazily, so close can be followed
 * by further use. Memory lookups are not synchronized here and rely on LruCache's own locking.
 */
package com.dranezo.camo.wallpapers.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.dranezo.camo.wallpapers.util.GlobalConstants;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

// Memory and disk cache of the thumbnails.
public class ImageCache {
    private static boolean DEBUG = GlobalConstants.DEBUG;

    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * 10 MB ceiling; DiskLruCache evicts the least recently used entries beyond it.
     */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final ImageCacheParams mCacheParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskLruCache;

    private ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // setMemCacheSizePercent must run before the first getInstance, since memCacheSize
        // otherwise stays 0 and LruCache rejects a maximum size of 0 or less.
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighs each entry in kilobytes to match memCacheSize, e.g. a 200x200 ARGB_8888
                // bitmap is 160000 bytes, so 156 KB. The max with 1 keeps bitmaps under 1 KB from
                // weighing 0.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    // Method returns the cache kept by the FragmentManager, so that it outlives a recreation.
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        // TAG doubles as the fragment tag, so every call with the same FragmentManager looks up
        // the same fragment.
        RetainFragment mRetainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);

        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            // commitAllowingStateLoss does not throw after the state has been saved. The
            // transaction runs later, so a second call made before it executes does not find this
            // fragment by tag.
            fragmentManager.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }

        // Once a cache exists, cacheParams passed in later calls are ignored.
        if (mRetainFragment.mImageCache == null) {
            mRetainFragment.mImageCache = new ImageCache(cacheParams);
        }

        return mRetainFragment.mImageCache;
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    // Method reads a bitmap from the disk cache, off the main thread.
    public synchronized Bitmap getBitmapFromDiskCache(String url) {
        try {
            // DiskLruCache accepts only short keys of lowercase letters, digits, '_' and '-', so
            // the url goes in as its hash; a null snapshot means no disk entry.
            DiskLruCache.Snapshot mSnapshot = getDiskCache().get(hashKeyForDisk(url));
            if (mSnapshot != null) {
                InputStream mInputStream = mSnapshot.getInputStream(0);
                Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);
                mInputStream.close();
                if (bitmap != null) {
                    // Copies a disk hit into memory, so the next loadImage for this url is served
                    // on the main thread without disk access.
                    mMemoryCache.put(url, bitmap);
                }
                // Null when the stored bytes don't decode; any exception, including a failure to
                // open the disk cache, also ends in null below.
                return bitmap;
            }
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Method adds a bitmap to both caches, off the main thread.
    public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);

        try {
            // edit returns null while the same entry is already being edited, and then only the
            // memory cache receives the bitmap.
            DiskLruCache.Editor mEditor = getDiskCache().edit(hashKeyForDisk(url));
            if (mEditor != null) {
                OutputStream mOutputStream = mEditor.newOutputStream(0);
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                mOutputStream.close();
                mEditor.commit();
            }
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void flush() {
        try {
            if (mDiskLruCache != null) {
                mDiskLruCache.flush();
            }
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    // Method closes the disk cache; it is opened again when next used.
    public synchronized void close() {
        try {
            if (mDiskLruCache != null) {
                mDiskLruCache.close();
                // Clearing the field lets getDiskCache open the cache again on next use.
                mDiskLruCache = null;
            }
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private DiskLruCache getDiskCache() throws Exception {
        if (mDiskLruCache == null) {
            // Opened with app version 1 and one value per entry, which is why reads and writes use
            // index 0.
            mDiskLruCache = DiskLruCache.open(mCacheParams.diskCacheDir, 1, 1, DISK_CACHE_SIZE);
        }
        return mDiskLruCache;
    }

    private static String hashKeyForDisk(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        // BigInteger drops leading zero digits, so %032x pads back to 32 hex digits; a digest
        // starting with byte 0x0A would otherwise give 31 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static class ImageCacheParams {
        private final File diskCacheDir;
        private int memCacheSize;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        // Method sizes the memory cache (in kilobytes) as that share of the app's memory.
        public void setMemCacheSizePercent(float percent) {
            // Result is in kilobytes, e.g. 0.25 of a 64 MB heap is 0.25 * 67108864 / 1024 = 16384
            // KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    // Fragment without a view that keeps the cache across a recreation of the activity.
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment instance, and the cache it holds, across configuration changes.
            setRetainInstance(true);
        }
    }
}
