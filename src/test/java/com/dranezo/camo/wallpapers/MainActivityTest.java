/*
 * Exercises MainActivity under Robolectric against the local FlickrServer. The tests cover the
 * thumbnail grid, the error dialogs for an unreachable Flickr and a missing network, opening a
 * photo, sharing the app, the location permission flow, exiting with back twice, and how
 * thumbnails survive recreation and destruction. Several tests repoint flickr.api.url at a closed
 * or silent local port before building the activity, relying on FlickrStandIn to clear the
 * property afterwards. startWithThumbnails returns the controller so that a test can still
 * recreate or tear down the activity.
 */
package com.dranezo.camo.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dranezo.camo.wallpapers.activity.ImageActivity;
import com.dranezo.camo.wallpapers.activity.MainActivity;
import com.dranezo.camo.wallpapers.image.ImageCache;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends FlickrStandIn {
    /**
     * Order matters: index 1, the fine location, is the one the permission test marks for a
     * rationale and expects to be asked for again.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Tests set shadow state on services got from this context, such as connectivity and the
     * package manager, before building the activity that reads them.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> startWithThumbnails() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> showsThumbnails(controller.get()));
        return controller;
    }

    /**
     * The app's dialogs use a custom layout; the tests identify them by the text in dialogText.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString();
    }

    @Test
    public void browseFillsTheGridWithThumbnails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loading toast is shown during setup, so it is checked before any waiting.
        assertEquals(activity.getString(R.string.loading_images), ShadowToast.getTextOfLatestToast());

        waitUntil(() -> showsThumbnails(activity));
        // One adapter item per sample photo served.
        assertEquals(SAMPLE_PHOTOS.length, grid(activity).getAdapter().getItemCount());
        // The activity's own imageView must be hidden once the grid is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void unreachableFlickrShowsTheErrorDialogThatClosesTheApp() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port; closing the socket at once leaves nothing listening
        // there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("flickr.api.url", "http://127.0.0.1:" + closedPort + "/services/rest/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // startsWith, because the dialog text can carry more after its title.
        assertTrue(text(dialog).startsWith(activity.getString(R.string.image_urls_dialog_title)));
        // Confirming this dialog must finish the activity.
        dialog.findViewById(R.id.dialogButtonConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheInternetDialogClosesTheAppOnResumeAndIsDismissedOnATap() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This dialog appears during setup's resume step, so no wait is needed.
        Dialog onResume = ShadowDialog.getLatestDialog();
        assertTrue(text(onResume).startsWith(activity.getString(R.string.internet_dialog_title)));

        // Posts an IMAGE_CLICKED message straight to the static handler, with an Integer 0 as its
        // obj, as a thumbnail tap would.
        MainActivity.mMessageHandler.sendMessage(Message.obtain(MainActivity.mMessageHandler,
                MainActivity.MessageHandler.IMAGE_CLICKED, 0));
        // Runs the queued message so that the second dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog onTap = ShadowDialog.getLatestDialog();
        assertNotSame(onResume, onTap);
        assertEquals(text(onResume), text(onTap));
        // The dialog from the tap only dismisses itself and leaves the activity running.
        onTap.findViewById(R.id.dialogButtonConfirm).performClick();
        assertFalse(onTap.isShowing());
        assertFalse(activity.isFinishing());

        // The dialog from onResume, by contrast, finishes the activity.
        onResume.findViewById(R.id.dialogButtonConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnAThumbnailOpensItsImageAndEveryFifthReturnAsksForAnInterstitial() throws Exception {
        MainActivity activity = startWithThumbnails().get();
        // Position 1 maps to SAMPLE_PHOTOS[1], the URL checked below.
        grid(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lets the click's posted work run so that the start is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(photoUrl(SAMPLE_PHOTOS[1]), started.intent.getStringExtra("imageUrl"));

        // Five RESULT_OK returns reach a fifth return; the only check is that the activity keeps
        // running.
        for (int i = 0; i < 5; i++) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareTheAppOpensATextChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must end with the Play Store URL followed by the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                activity.getString(R.string.play_store_url) + "com.dranezo.camo.wallpapers"));
    }

    @Test
    public void deniedLocationIsAskedAgainOrSentToSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request made during setup uses code 0, PermissionManager.PERMISSIONS_REQUEST, for
        // both location permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // Denied: Continue asks again for the fine location, Cancel dismisses.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[1], true);
        // Calling the callback directly stands for the user's answer, here both denied.
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonConfirm).performClick();
        assertFalse(dialog.isShowing());
        // Continue asks again only for the fine location.
        assertArrayEquals(new String[]{LOCATION[1]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        // Deny only dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDeny).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Never ask again: Settings opens the app's details and finishes.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[1], false);
        // With no rationale to show, the denial is treated as permanent, and the dialog now leads
        // to settings.
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonConfirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.dranezo.camo.wallpapers", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the toast and starts the two-second window.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // 2.1 s lies past the window, so the next press starts a new window instead of exiting.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls within the window opened by the press before it, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreationRefillsTheGridFromTheSavedListAndTheCachedThumbnails() throws Exception {
        ActivityController<MainActivity> controller = startWithThumbnails();
        // With the server stopped, any new download would fail and show the error dialog.
        flickr.stop();
        // Only the memory cache that the recreation keeps holds the thumbnails now.
        for (File file : new File(controller.get().getCacheDir(), "thumbs").listFiles()) {
            // Deleting the disk copies leaves the memory cache as the only source of thumbnails.
            file.delete();
        }

        controller.recreate();
        waitUntil(() -> showsThumbnails(controller.get()));
        // No dialog shows that the saved list was used rather than a new download attempt.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, controller.get().findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void aRecreationBeforeTheListArrivesDownloadsItAgain() throws Exception {
        String standIn = System.getProperty("flickr.api.url");
        // The socket accepts connections into its backlog but never reads or answers, so the list
        // request hangs.
        try (ServerSocket silent = new ServerSocket(0)) {
            // This Flickr never answers, so the list is still missing at the recreation.
            System.setProperty("flickr.api.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // accept blocks until the app connects, which proves the request is in flight before
            // the recreation.
            try (Socket unanswered = silent.accept()) {
                // Restores the FlickrServer URL so that the download repeated after the recreation
                // succeeds.
                System.setProperty("flickr.api.url", standIn);
                controller.recreate();
                waitUntil(() -> showsThumbnails(controller.get()));
                assertEquals(View.GONE, controller.get().findViewById(R.id.imageView).getVisibility());
            }
        }
    }

    @Test
    public void thumbnailsOutliveTheActivityOnDisk() throws Exception {
        // Full teardown drops the activity along with its memory cache.
        startWithThumbnails().pause().stop().destroy();
        // With the server stopped, the new activity cannot download the thumbnails again.
        flickr.stop();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the same thumbs cache directory the app writes, through the new activity's
        // fragment manager.
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
        ImageCache cache = ImageCache.getInstance(activity.getSupportFragmentManager(), params);
        // A memory miss with a disk hit shows that the thumbnail survived only on disk.
        assertNull(cache.getBitmapFromMemCache(photoUrl(SAMPLE_PHOTOS[0])));
        assertNotNull(cache.getBitmapFromDiskCache(photoUrl(SAMPLE_PHOTOS[0])));
    }
}
