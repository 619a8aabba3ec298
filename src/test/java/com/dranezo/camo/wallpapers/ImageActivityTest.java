/*
 * Drives ImageActivity under Robolectric against the local FlickrServer, handing it the photo URL
 * in the imageUrl extra. Helpers start the activity, read the bitmap its imageView shows, and
 * unwrap the intent inside any chooser the activity launches. The tests cover scaling to the
 * screen width, finishing on a missing photo, the two paths of the set-as dialog, a failed
 * wallpaper while paused, and sharing as PNG.
 */
package com.dranezo.camo.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dranezo.camo.wallpapers.activity.ImageActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest extends FlickrStandIn {
    private ImageActivity start(String photo) {
        Intent intent = new Intent().putExtra("imageUrl", photoUrl(photo));
        // setup takes the activity through create, start and resume, so the image download has
        // been started when this returns.
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    private static Bitmap shown(ImageActivity activity) {
        ImageView imageView = (ImageView) activity.findViewById(R.id.imageView);
        // Returns null while the view holds no bitmap, which waitUntil treats as still loading.
        return imageView.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
    }

    private ImageActivity startWithImage() throws Exception {
        ImageActivity activity = start("woodland.jpg");
        // The image arrives asynchronously, so tests that act on it wait here first.
        waitUntil(() -> shown(activity) != null);
        return activity;
    }

    private static Intent chosen(ImageActivity activity) throws Exception {
        // Peeks so that waiting does not consume the intent, which the next line then takes.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT; the callers then check its action,
        // type and data.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theImageIsShownScaledToTheScreen() throws Exception {
        ImageActivity activity = startWithImage();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // woodland.jpg is 96 x 64: as wide as the screen, its height in proportion.
        assertEquals(screen.widthPixels, shown(activity).getWidth());
        // Integer division as in the scaling, for example a 480-pixel-wide screen gives 480 * 64 /
        // 96 = 320.
        assertEquals(screen.widthPixels * 64 / 96, shown(activity).getHeight());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        // The home (up) item must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingImageFinishesAndItsMenuDoesNothing() throws Exception {
        ImageActivity activity = start("missing.jpg");
        // A failed download has to end in finish; the method reference serves as the condition.
        waitUntil(activity::isFinishing);

        shadowOf(activity).clickMenuItem(R.id.menu_item_set_image_as);
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // With no image, neither menu item may open the set-as dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Gives any background work time to start an activity before asserting that none was
        // started.
        Thread.sleep(200);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setImageAsPutsTheWallpaperWholeOrCropped() throws Exception {
        ImageActivity activity = startWithImage();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();

        shadowOf(activity).clickMenuItem(R.id.menu_item_set_image_as);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No sets the wallpaper directly, sized to the full screen rather than to the image.
        dialog.findViewById(R.id.dialogButtonNo).performClick();
        assertFalse(dialog.isShowing());
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        // The wallpaper is written asynchronously, so the test waits for the system wallpaper
        // bitmap to appear.
        waitUntil(() -> shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(screen.widthPixels, wallpaper.getWidth());
        assertEquals(screen.heightPixels, wallpaper.getHeight());

        shadowOf(activity).clickMenuItem(R.id.menu_item_set_image_as);
        // Yes instead hands a cropped PNG to other apps through an ATTACH_DATA chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        Intent attach = chosen(activity);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("cropped.png", attach.getData().getLastPathSegment());
    }

    @Test
    public void aFailedWallpaperShowsAnErrorAndCrashesNothingWhilePaused() throws Exception {
        ActivityController<ImageActivity> controller = Robolectric.buildActivity(ImageActivity.class,
                new Intent().putExtra("imageUrl", photoUrl("woodland.jpg"))).setup();
        ImageActivity activity = controller.get();
        waitUntil(() -> shown(activity) != null);
        // A folder where the cropped image is to be written: writing it fails.
        assertTrue(new File(activity.getExternalCacheDir(), "cropped.png/taken").mkdirs());
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records uncaught exceptions from any thread without its own handler, since a crash on a
        // background thread would not otherwise fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));

        shadowOf(activity).clickMenuItem(R.id.menu_item_set_image_as);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        String error = activity.getString(R.string.error_setting_wallpaper);
        // The failed write of cropped.png must surface as the error toast.
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // Repeats the failing path while paused, so the error must be reported without touching UI
        // that is no longer usable.
        controller.pause();
        shadowOf(activity).clickMenuItem(R.id.menu_item_set_image_as);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        // Leaves time for the background write to fail before the handler is checked.
        Thread.sleep(500);
        // Resets the process-wide handler so later tests do not report into this one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void shareSendsTheWallpaperAsPng() throws Exception {
        ImageActivity activity = startWithImage();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);

        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The PNG travels as the EXTRA_STREAM Uri; only its last path segment is checked.
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("shared.png", image.getLastPathSegment());
    }
}
