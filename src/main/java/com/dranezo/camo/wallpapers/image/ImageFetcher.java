/*
 * Binds a url to an ImageView by tagging the view with it, then fills the view by a memory hit on
 * the caller's thread or by work on a two-thread pool. The pool tries the disk cache, else
 * downloads and downsamples the image and stores it in both caches. Results are posted to the main
 * looper and applied only if the view's tag still equals the url. addImageCache must be called
 * before loadImage. After closeCache, the pool rejects new work, so later loads that miss memory
 * fail.
 */
package com.dranezo.camo.wallpapers.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dranezo.camo.wallpapers.util.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads the thumbnails into their image views: from the memory cache, else the disk cache, else
// the network, sized for the image size it is given.
public class ImageFetcher {
    private static boolean DEBUG = GlobalConstants.DEBUG;

    private static final int FADE_IN_TIME = 200;
    private static int HTTP_CONNECT_TIMEOUT = GlobalConstants.HTTP_CONNECT_TIMEOUT;
    private static int HTTP_READ_TIMEOUT = GlobalConstants.HTTP_READ_TIMEOUT;
    private static int IO_BUFFER_SIZE = GlobalConstants.IO_BUFFER_SIZE;

    private final int mImageSize;
    /**
     * Bound to the main looper, so posted view updates run on the UI thread whatever thread posts
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most two loads run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(2);
    private ImageCache mImageCache;
    /**
     * Stays 0 until setLoadingImage is called, and setImageResource(0) leaves the view empty.
     */
    private int mLoadingImage;
    private boolean mFadeInBitmap = true;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void loadImage(final String url, final ImageView imageView) {
        // The tag records which url this view should show now; the posted result checks it before
        // setting the bitmap.
        imageView.setTag(url);

        // Memory lookup only, on the caller's thread; mImageCache is null until addImageCache has
        // run.
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        // The placeholder also replaces whatever bitmap a reused view showed for its previous url.
        imageView.setImageResource(mLoadingImage);
        mExecutorService.execute(new Runnable() {
            public void run() {
                // Runs on a pool thread; ImageCache synchronizes disk access. Two views asking for
                // the same uncached url each download it.
                Bitmap bitmap = mImageCache.getBitmapFromDiskCache(url);
                if (bitmap == null) {
                    bitmap = downloadBitmap(url);
                    if (bitmap != null) {
                        mImageCache.addBitmapToCache(url, bitmap);
                    }
                }

                final Bitmap mBitmap = bitmap;
                // Applies the result on the main thread; a null bitmap from a failed load leaves
                // the placeholder showing.
                mHandler.post(new Runnable() {
                    public void run() {
                        // The view may have been bound to another url meanwhile.
                        if (mBitmap != null && url.equals(imageView.getTag())) {
                            setImage(imageView, mBitmap);
                        }
                    }
                });
            }
        });
    }

    public void flushCache() {
        mImageCache.flush();
    }

    public void closeCache() {
        mImageCache.close();
        // shutdown lets queued loads finish but rejects new ones; those that still touch the disk
        // cache reopen it through getDiskCache.
        mExecutorService.shutdown();
    }

    /**
     * Buffers the whole response in memory because the bytes are decoded twice, first for bounds
     * only, then for the scaled bitmap.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection mHttpURLConnection = null;

        try {
            mHttpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            mHttpURLConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            mHttpURLConnection.setReadTimeout(HTTP_READ_TIMEOUT);
            // HttpURLConnection follows redirects only within the same protocol, not from http to
            // https or back.
            mHttpURLConnection.setInstanceFollowRedirects(true);

            InputStream mInputStream = mHttpURLConnection.getInputStream();
            ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int count;
            while ((count = mInputStream.read(buffer)) != -1) {
                mByteArrayOutputStream.write(buffer, 0, count);
            }
            mInputStream.close();
            byte[] data = mByteArrayOutputStream.toByteArray();

            // Decode at the smallest power of two that keeps the image about the size asked for.
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
            mOptions.inSampleSize = 1;
            // Example: a 1024x768 image with mImageSize 200 gives 512x384 at factor 2, both sides
            // at least 200, so the factor doubles; at 4 it is 256x192, where 192 < 200, so it
            // stops at 2. A source already smaller than mImageSize keeps factor 1.
            while (mOptions.outWidth / (mOptions.inSampleSize * 2) >= mImageSize
                    && mOptions.outHeight / (mOptions.inSampleSize * 2) >= mImageSize) {
                mOptions.inSampleSize *= 2;
            }
            mOptions.inJustDecodeBounds = false;
            // Null when the data is not a decodable image; the caller then caches nothing.
            return BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        }
    }

    private void setImage(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);

        if (mFadeInBitmap) {
            // Fades from transparent to opaque over 200 ms, slowing towards the end.
            AlphaAnimation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
            mFadeIn.setInterpolator(new DecelerateInterpolator());
            mFadeIn.setDuration(FADE_IN_TIME);
            // setAnimation starts the animation on the view's next drawn frame rather than at
            // once.
            imageView.setAnimation(mFadeIn);
        }
    }
}
