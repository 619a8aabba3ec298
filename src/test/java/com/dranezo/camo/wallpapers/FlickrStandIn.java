/*
 * Base class for the Robolectric tests. Before each test it starts a FlickrServer over the sample
 * photo files and publishes its REST URL in the flickr.api.url system property; after each test it
 * stops the server and clears the property. Subclasses build photo URLs with photoUrl and inspect
 * the thumbnail grid through grid and showsThumbnails. They block in waitUntil while background
 * loads finish, because only waitUntil advances the main looper that delivers their results.
 */
package com.dranezo.camo.wallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.dranezo.camo.wallpapers.activity.MainActivity;

import org.junit.After;
import org.junit.Before;

import flickr.FlickrServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Runs the Flickr stand-in with its sample photos on a free port of this machine, and points the
// app at it.
public abstract class FlickrStandIn {
    protected static final String[] SAMPLE_PHOTOS = {"desert.jpg", "urban.jpg", "woodland.jpg"};

    protected FlickrServer flickr;

    @Before
    public void startFlickr() throws Exception {
        // The relative photo folder resolves against the working directory, so the tests must run
        // from the project root.
        flickr = new FlickrServer(0, new File("stubs/flickr/photos").getAbsoluteFile());
        // The property must be set before an activity is built, which holds because tests build
        // activities in their bodies, after this @Before.
        System.setProperty("flickr.api.url", flickr.baseUrl() + FlickrServer.REST_PATH);
    }

    @After
    public void stopFlickr() {
        flickr.stop();
        System.clearProperty("flickr.api.url");
    }

    protected String photoUrl(String name) {
        return flickr.baseUrl() + "/photos/" + name;
    }

    protected static RecyclerView grid(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    protected static boolean showsThumbnails(MainActivity activity) {
        RecyclerView grid = grid(activity);
        // Fewer children than sample photos means the adapter has not yet bound every item.
        if (grid.getAdapter() == null || grid.getChildCount() < SAMPLE_PHOTOS.length) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child is cast to ImageView, so grid items must be bare ImageViews; any drawable
            // other than a BitmapDrawable counts as not yet loaded.
            if (!(((ImageView) grid.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    // Runs the main looper until the condition holds, ten seconds at the most.
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            // Advances the paused main looper's clock by 50 ms and runs the tasks due by then,
            // such as results that background threads have posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real sleep, so that background threads doing network or disk work make progress
            // between checks.
            Thread.sleep(20);
        }
    }
}
