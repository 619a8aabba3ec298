package com.dranezo.camo.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.dranezo.camo.wallpapers.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app on its host, Robolectric, against the Flickr stand-in, and prints what the
// screen shows once the grid holds its thumbnails: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher extends FlickrStandIn {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait, most rows would print as loading.
        waitUntil(() -> showsThumbnails(activity));
        RecyclerView grid = grid(activity);

        System.out.println(activity.getTitle());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // This could be null for a row that is not laid out. The wait above ensured at least
            // as many children as sample photos.
            ImageView thumbnail = (ImageView) grid.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  " + thumbnail.getTag() + (thumbnail.getDrawable() instanceof BitmapDrawable
                    ? "  thumbnail shown" : "  loading"));
        }
    }
}
