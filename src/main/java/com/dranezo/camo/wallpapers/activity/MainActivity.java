/*
 * Shows a three-column, vertically scrolling staggered grid of image thumbnails and passes
 * background results to the main thread through a Handler. On resume with a network, a worker
 * thread runs FlickrManager.getImageUrls. A DOWNLOAD_IMAGE_URLS_SUCCEEDED message carrying an
 * ArrayList of URLs then fills imageUrls and attaches a SolventRecyclerViewAdapter, and
 * IMAGE_CLICKED messages open ImageActivity for one URL. imageUrls is the shared state: it is
 * saved in the instance Bundle and restored in onCreate, and while it is non-null onResume does
 * not fetch again. The activity also asks for location permissions, loads ads, and tries to show
 * an interstitial after every fifth return from ImageActivity.
 */
package com.dranezo.camo.wallpapers.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dranezo.camo.wallpapers.R;
import com.dranezo.camo.wallpapers.flickr.FlickrManager;
import com.dranezo.camo.wallpapers.image.ImageCache;
import com.dranezo.camo.wallpapers.image.ImageFetcher;
import com.dranezo.camo.wallpapers.main.SolventRecyclerViewAdapter;
import com.dranezo.camo.wallpapers.util.GlobalConstants;
import com.dranezo.camo.wallpapers.util.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends FragmentActivity {
    /**
     * Read once from GlobalConstants; getMemoryUsed logs only when it is true.
     */
    private static boolean DEBUG = GlobalConstants.DEBUG;

    /**
     * Request code given to startActivityForResult; onActivityResult counts a view only when this
     * code comes back.
     */
    private static final int IMAGE_ACTIVITY_REQUEST = 0;
    /**
     * Name of the cache directory handed to ImageCacheParams for the thumbnails.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Bundle key under which imageUrls is saved and restored when the activity is recreated.
     */
    private static final String SAVED_DATA_KEY = "SAVED_DATA";

    private static final String TAG = MainActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private ImageView mPlaceholderImageView;
    /**
     * Null until URLs arrive by message or from the saved Bundle; onResume starts a fetch only
     * while it is null.
     */
    private ArrayList<String> imageUrls;
    /**
     * Built in onCreate with a size of a quarter of the longer screen side; flushed in onPause and
     * closed in onDestroy.
     */
    private ImageFetcher mImageFetcher;

    private PermissionManager mPermissionManager;

    /**
     * Holds only the dialog built by showDialog, so a new one can dismiss the old; the
     * network-error dialogs use their own locals and are not tracked here.
     */
    private Dialog mDialog;

    /**
     * Counts returns from ImageActivity and is reset to zero when it reaches five.
     */
    private int imagesViewed = 0;

    private InterstitialAd mInterstitialAd;

    /**
     * Public and static, so it can be reached without a reference to this activity instance.
     */
    public static MessageHandler mMessageHandler;

    /**
     * The single toast on screen; showToastView cancels it before making a new one, and onPause
     * and onDestroy cancel it too.
     */
    private Toast mToast = null;

    /**
     * Time in milliseconds of the last back press that only showed the exit toast; zero means none
     * is pending.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set app's title.
        setTitle(getString(R.string.app_name));

        setContentView(R.layout.activity_main);

        mPlaceholderImageView = (ImageView) findViewById(R.id.imageView);
        mPlaceholderImageView.setBackgroundResource(R.drawable.ic_placeholder);

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        int screenWidth = mDisplayMetrics.widthPixels;
        int screenHeight = mDisplayMetrics.heightPixels;

        // Takes the longer side in either orientation: portrait 1080x1920 keeps 1920, and
        // landscape 1920x1080 also ends with 1920.
        if (screenHeight <= screenWidth) {
            screenHeight = screenWidth;
        }

        // Thumbnail size passed to ImageFetcher is a quarter of the longer side, e.g. 1920 / 4 =
        // 480 pixels.
        int longest = screenHeight / 4;

        // Cache setup - automatically handle caching operations.
        ImageCache.ImageCacheParams mCacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // Passes 0.25 as the memory cache size setting; the fetcher below receives these params
        // through addImageCache.
        mCacheParams.setMemCacheSizePercent(0.25f);

        mImageFetcher = new ImageFetcher(this, longest);
        // The cache is attached here through the support FragmentManager, before loadImages can
        // run further down in this method.
        mImageFetcher.addImageCache(getSupportFragmentManager(), mCacheParams);
        mImageFetcher.setLoadingImage(R.drawable.ic_placeholder);
        mImageFetcher.setImageFadeIn(true);

        // Set up RecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // With a fixed size, changes to the adapter's contents do not make the RecyclerView resize
        // itself.
        mRecyclerView.setHasFixedSize(true);

        // Add rows and alignment of items in RecyclerView being added to the rows.
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL);
        // Three spans in vertical orientation give three columns that scroll up and down.
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);

        // Set up messaging between Threads.
        mMessageHandler = new MessageHandler();

        // Check whether the activity is restored after its being killed by the system.
        if (savedInstanceState != null) {
            // The activity has been destroyed and recreated, show placeholder.
            showPlaceholder();

            // Show toast - loading images...
            showToastView(getString(R.string.loading_images), Toast.LENGTH_LONG);

            // Restore image urls and reload images.
            imageUrls = savedInstanceState.getStringArrayList(SAVED_DATA_KEY);
            // The Bundle holds null if the activity was saved before any URLs arrived; the
            // placeholder then stays, and onResume starts a new fetch because imageUrls is still
            // null.
            if (imageUrls != null) {
                // Restored URLs are shown at once without a network round trip, and onResume skips
                // the fetch because imageUrls is now set.
                hidePlaceholder();
                loadImages(imageUrls, mImageFetcher);
            }
        }

        // Get an instance to PermissionManager.
        mPermissionManager = PermissionManager.getInstance();

        // Check and request permissions if required.
        List<String> permissionsRequiredList = new ArrayList<>();

        // Collects only the location permissions that are not yet granted, so the request below
        // names just those.
        if (!mPermissionManager.isPermissionGranted(MainActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsRequiredList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!mPermissionManager.isPermissionGranted(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsRequiredList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Converts the list to the array form that the PermissionManager calls take.
        String[] permissionsRequired = permissionsRequiredList.toArray(
                new String[permissionsRequiredList.size()]);

        // The request is made only when PermissionManager reports the array as not all granted;
        // the answer is handled in onRequestPermissionsResult under
        // PermissionManager.PERMISSIONS_REQUEST.
        if (!mPermissionManager.hasPermissions(this, permissionsRequired)) {
            mPermissionManager.requestPermissions(this, permissionsRequired);
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));

        // Load ads into Banner Ads.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // A plain request with no extra options, used for the banner.
        AdRequest mAdRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(mAdRequest);

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        // Defined in res/values/strings.xml
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // A fresh interstitial is requested as soon as one is closed, so the next fifth return can
        // find one loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // Starts the first interstitial load so that one may be ready by the fifth return from
        // ImageActivity.
        requestNewInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        // Only the share item is handled here; any other item goes to the superclass, and its
        // answer is returned.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                // Invoke the share option.
                invokeShareOption();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current URL list, which is null if none has arrived yet; onCreate restores it
        // under the same key.
        outState.putStringArrayList(SAVED_DATA_KEY, imageUrls);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel toast if it exists.
        if (mToast != null) {
            // Stops a long loading toast from staying on screen after the activity leaves the
            // foreground.
            mToast.cancel();
        }

        // Flush cache on pause.
        if (mImageFetcher != null) {
            // Writes pending cache data while paused, because the process may be killed without
            // onDestroy running.
            mImageFetcher.flushCache();
        }

        // Release message handler.
        if (mMessageHandler != null) {
            // From here on the static field reads null until onResume, which recreates the handler
            // only when a network is present.
            mMessageHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a network, no handler is recreated and no fetch starts; a dialog that cannot be
        // cancelled offers only to finish the activity.
        if (isDataNetworkAvailable()) {
            // Connected to the internet.

            // Create message handler if it hasn't been created.
            if (mMessageHandler == null) {
                mMessageHandler = new MessageHandler();
            }

            // Check whether Flickr image urls have been downloaded or not, if not, then download
            // images.
            if (imageUrls == null) {
                // The placeholder and the loading toast stay until a DOWNLOAD_IMAGE_URLS_SUCCEEDED
                // message hides the placeholder and fills the grid.
                showPlaceholder();
                showToastView(getString(R.string.loading_images), Toast.LENGTH_LONG);
                // The fetch runs on a new worker thread so the main thread is not blocked; every
                // resume while imageUrls is null starts another thread.
                new Thread(new GetFlickrImageUrls()).start();
            }
        } else {
            // Not connected to the Internet.

            // Show dialog; confirming closes the app.
            Dialog mDialog = new Dialog(MainActivity.this);
            // This local dialog shadows the mDialog field, so showDialog never dismisses it.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_error);
            // Because it cannot be cancelled, back presses and outside taps do not close it; only
            // the button does.
            mDialog.setCancelable(false);

            String dialogText = getString(R.string.internet_dialog_title)
                    + "\n\n"
                    + getString(R.string.app_name) + " " + getString(R.string.internet_dialog_text);

            TextView mTextView = (TextView) mDialog.findViewById(R.id.dialogText);
            mTextView.setTextColor(getResources().getColor(R.color.dialog_text));
            mTextView.setText(dialogText);

            Button mButtonConfirm = (Button) mDialog.findViewById(R.id.dialogButtonConfirm);
            mButtonConfirm.setText(getString(R.string.internet_dialog_button));
            mButtonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the activity, since nothing can be loaded without a network.
                    finish();
                }
            });

            mDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only returns from ImageActivity count; resultCode and data are never read.
        if (requestCode == IMAGE_ACTIVITY_REQUEST) {
            imagesViewed++;

            // The counter wraps every five returns. Returns one to four do nothing; on the fifth
            // it resets to zero and shows the interstitial if one is loaded, or else requests one,
            // so that view passes without an ad.
            if (imagesViewed == 5) {
                imagesViewed = 0;

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    requestNewInterstitial();
                }
            }
            // Logs heap use after each counted return, but only when DEBUG is set.
            getMemoryUsed();
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. Example: a first press at 10000 ms stores 10000 and
        // shows the toast; a press at 11500 finds 10000 not below 9500 and finishes; a press at
        // 13000 would find 10000 below 11000 and show the toast again.
        if (lastBackPressTime < System.currentTimeMillis() - 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showToastView(getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT);
        } else {
            // Reset so that a later back press starts a fresh two-second window.
            lastBackPressTime = 0;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel toast if it exists.
        if (mToast != null) {
            mToast.cancel();
        }

        if (mImageFetcher != null) {
            // Closes the cache opened in onCreate before the superclass tears the activity down.
            mImageFetcher.closeCache();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionManager.PERMISSIONS_REQUEST: {
                // An empty result array carries nothing to act on, so it is ignored.
                if (grantResults.length == 0) {
                    return;
                }

                // Permissions have been requested.
                // If ACCESS_FINE_LOCATION permission exists, then we are good
                // (ACCESS_FINE_LOCATION is a dangerous permission that includes ACCESS_COARSE_LOCATION).
                String[] permissionsRequired = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

                // Only fine location is checked here; if it is granted the flow ends with no
                // dialog.
                if (!mPermissionManager.hasPermissions(this, permissionsRequired)) {
                    List<String> permissionsRequiredList = new ArrayList<>();

                    // permissions and grantResults are parallel arrays, and only denied
                    // fine-location entries are kept, so coarse location is never re-requested on
                    // its own.
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                // Location permission has been denied, add to permissions ArrayList for re-request.
                                permissionsRequiredList.add(permissions[i]);
                            }
                        }
                    }

                    permissionsRequired = permissionsRequiredList.toArray(
                            new String[permissionsRequiredList.size()]);

                    // Calls the private overload below with the denied entries, not
                    // ActivityCompat's method of the same name.
                    requestPermissions(permissionsRequired);
                }
            }
        }
    }

    private void requestPermissions(final String[] permissions) {
        String permissionRequest;

        // When both rationale flags are false after a denial, it is treated as a permanent
        // refusal, and the dialog sends the user to the app's settings page instead of asking
        // again.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // User selected the 'Never Ask Again' option and denied permission, show dialog
            // and force user to click 'Go to Settings' button.

            permissionRequest = getString(R.string.permission_request_prefix)
                    + " "
                    + getString(R.string.app_name)
                    + " "
                    + getString(R.string.permission_request_suffix)
                    + "\n\n"
                    + getString(R.string.permission_request_settings);

            showDialog(permissionRequest, getString(R.string.dialog_button_settings),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            // NEW_TASK opens settings in its own task, so the settings screen
                            // stays up after finish() closes this activity.
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" scheme together with this app's package name selects
                            // this app's details screen.
                            Uri mUri = Uri.parse("package:" + getPackageName());
                            mIntent.setData(mUri);
                            startActivity(mIntent);
                            finish();
                        }
                    });
        } else {
            // Show dialog and force user to click 'Continue' button.

            permissionRequest = getString(R.string.permission_request_prefix)
                    + " "
                    + getString(R.string.app_name)
                    + " "
                    + getString(R.string.permission_request_suffix);

            // In this branch the system can still show its own prompt, so Continue re-requests the
            // same denied permissions.
            showDialog(permissionRequest, getString(R.string.dialog_button_continue),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses the field, because showDialog stored this dialog there
                            // before the button could be clicked.
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }

                            // Request permission missing locations permission.
                            mPermissionManager.requestPermissions(MainActivity.this,
                                    permissions);
                        }
                    });
        }
    }

    // Method shows the dialog.
    private void showDialog(String message, String buttonText,
                            View.OnClickListener confirmListener) {
        // Close the dialog if one is already opened.
        if (mDialog != null) {
            // Keeps at most one tracked dialog by dismissing the old one before the field is
            // replaced.
            mDialog.dismiss();
        }

        // Show the dialog.
        mDialog = new Dialog(MainActivity.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_permission);
        // Because it cannot be cancelled, the user must press one of the two buttons.
        mDialog.setCancelable(false);

        TextView mPermissionRequestTextView = (TextView) mDialog.findViewById(R.id.dialogText);
        mPermissionRequestTextView.setTextColor(getResources().getColor(R.color.dialog_text));
        mPermissionRequestTextView.setText(message);

        Button mPermissionRequestButtonConfirm = (Button) mDialog.findViewById(R.id.dialogButtonConfirm);
        mPermissionRequestButtonConfirm.setText(buttonText);
        mPermissionRequestButtonConfirm.setOnClickListener(confirmListener);

        Button mPermissionRequestButtonDeny = (Button) mDialog.findViewById(R.id.dialogButtonDeny);
        mPermissionRequestButtonDeny.setText(getString(R.string.dialog_button_cancel));
        mPermissionRequestButtonDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog, and this flow makes no further permission
                // request.
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    // Method displays the placeholder image.
    private void showPlaceholder() {
        mPlaceholderImageView.setVisibility(View.VISIBLE);
    }

    // Method hides the placeholder image.
    private void hidePlaceholder() {
        // GONE also frees the layout space the placeholder took, unlike INVISIBLE.
        mPlaceholderImageView.setVisibility(View.GONE);
    }

    // Method invokes a Intent so that app can be shared.
    private void invokeShareOption() {
        String googlePlayUrl = getString(R.string.play_store_url);

        // The store URL and the package name are joined with no separator, so the link is whole
        // only if play_store_url ends just where the package name belongs.
        String shareMessage = getString(R.string.share_app_message)
                + " "
                + getString(R.string.app_name)
                + " "
                + googlePlayUrl
                + getPackageName();

        Intent mShareIntent = new Intent(Intent.ACTION_SEND);
        mShareIntent.setType("text/plain");
        mShareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // A chooser lets the user pick which app receives the text.
        startActivity(Intent.createChooser(mShareIntent, getString(R.string.share_app_title)));
    }

    // Method checks to see if data network connectivity is available.
    private boolean isDataNetworkAvailable() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; a network that is still connecting counts as
        // available.
        return mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting();
    }

    // Method to show a toast message.
    private void showToastView(CharSequence text, int duration) {
        // Cancelling first keeps the new message from waiting behind the old one.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, text, duration);
        mToast.show();
    }

    /**
     * Builds a string of the given length; at each position one lowercase letter, one uppercase
     * letter and one digit are drawn, and one of the three is picked with equal chance.
     */
    private String getRandomString(int sizeOfRandomString) {
        String randomString = "";

        for (int i = 0; i < sizeOfRandomString; i++) {
            // Both randomInt bounds are inclusive, so every value in each range can be drawn.
            char lowerCaseLetter = (char) randomInt(97, 122);
            char upperCaseLetter = (char) randomInt(65, 90);
            char number = (char) randomInt(48, 57);

            char[] arrayOfChar = {lowerCaseLetter, upperCaseLetter, number};

            randomString += arrayOfChar[new Random().nextInt(arrayOfChar.length)];
        }

        return randomString;
    }

    private static int randomInt(int min, int max) {
        // nextInt(n) yields 0 to n-1, so adding one to the span makes max inclusive; e.g.
        // randomInt(48, 57) gives one of 10 values from 48 to 57.
        return min + new Random().nextInt((max - min) + 1);
    }

    private static int randomInt(int max) {
        return new Random().nextInt(max);
    }

    private void getMemoryUsed() {
        if (DEBUG) {
            // Used heap is the total heap minus the free heap, in bytes.
            int sizeOfData = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // 1048576 bytes make one MB, and integer division truncates: 52,428,800 bytes logs 50
            // MB, and 1,000,000 bytes logs 0 MB.
            Log.d(TAG, "Memory size - " + (sizeOfData / 1048576) + " MB");
        }
    }

    // Method requests ads for interstitial ad unit.
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // The load runs asynchronously; isLoaded in onActivityResult reports whether it has
        // finished.
        mInterstitialAd.loadAd(adRequest);
    }

    private void startImageActivity(int imagePosition) {
        // Checked at click time, since the connection may have dropped after the grid loaded.
        if (isDataNetworkAvailable()) {
            // Connected to the internet.
            // Start the Image Activity.

            Intent mIntent = new Intent(this, ImageActivity.class);
            // imagePosition must be a valid index into imageUrls, the same list the adapter was
            // given.
            mIntent.putExtra("imageUrl", imageUrls.get(imagePosition));
            // REORDER_TO_FRONT brings an existing ImageActivity forward instead of stacking a new
            // one.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The result comes back to onActivityResult under IMAGE_ACTIVITY_REQUEST, which drives
            // the ad counter.
            startActivityForResult(mIntent, IMAGE_ACTIVITY_REQUEST);
        } else {
            // Not connected to the Internet.

            // Show dialog; confirming dismisses it.
            final Dialog mDialog = new Dialog(MainActivity.this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_error);
            mDialog.setCancelable(false);

            String dialogText = getString(R.string.internet_dialog_title)
                    + "\n\n"
                    + getString(R.string.app_name) + " " + getString(R.string.internet_dialog_text);

            TextView mTextView = (TextView) mDialog.findViewById(R.id.dialogText);
            mTextView.setTextColor(getResources().getColor(R.color.dialog_text));
            mTextView.setText(dialogText);

            Button mButtonConfirm = (Button) mDialog.findViewById(R.id.dialogButtonConfirm);
            mButtonConfirm.setText(getString(R.string.internet_dialog_button));
            mButtonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the dialog in onResume, this one only closes and leaves the grid
                    // usable.
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    private void loadImages(ArrayList<String> imageUrls, ImageFetcher imageFetcher) {
        // RecyclerView Adapter
        SolventRecyclerViewAdapter mSolventRecyclerViewAdapter = new SolventRecyclerViewAdapter(
                MainActivity.this,
                imageUrls,
                imageFetcher);

        // Replaces any earlier adapter, so each new list rebuilds the whole grid.
        mRecyclerView.setAdapter(mSolventRecyclerViewAdapter);
    }

    /**
     * Built with no Looper argument, and only on the main thread in onCreate and onResume, so
     * handleMessage runs on the main thread and may touch views. Each case ignores a message whose
     * obj is null.
     */
    public class MessageHandler extends Handler {
        public static final int DOWNLOAD_IMAGE_URLS_SUCCEEDED = 0;
        public static final int DOWNLOAD_IMAGE_URLS_FAILED = 1;
        public static final int DOWNLOAD_IMAGE_FAILED = 2;
        public static final int IMAGE_CLICKED = 3;

        @Override
        public void handleMessage(Message msg) {
            // Codes other than the four constants match no case and only reach the superclass
            // call.
            switch (msg.what) {
                case DOWNLOAD_IMAGE_URLS_SUCCEEDED:
                    if (msg.obj != null) {
                        hidePlaceholder();
                        // Stored in the field so that onSaveInstanceState keeps it and onResume
                        // stops fetching; the unchecked cast expects an ArrayList of String.
                        imageUrls = (ArrayList<String>) msg.obj;
                        loadImages(imageUrls, mImageFetcher);
                    }
                    break;
                case DOWNLOAD_IMAGE_URLS_FAILED:
                    // The dialog cannot be cancelled, and its only button finishes the activity.
                    if (msg.obj != null) {
                        Dialog mDialog = new Dialog(MainActivity.this);
                        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mDialog.setContentView(R.layout.dialog_error);
                        mDialog.setCancelable(false);

                        // The message ends with 12 random characters from getRandomString.
                        String dialogText = getString(R.string.image_urls_dialog_title)
                                + "\n\n"
                                + getString(R.string.image_urls_dialog_text)
                                + "\n\n"
                                + getRandomString(12);

                        TextView mTextView = (TextView) mDialog.findViewById(R.id.dialogText);
                        mTextView.setTextColor(getResources().getColor(R.color.dialog_text));
                        mTextView.setText(dialogText);

                        Button mButtonConfirm = (Button) mDialog.findViewById(R.id.dialogButtonConfirm);
                        mButtonConfirm.setText(getString(R.string.image_urls_dialog_button));
                        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                        mDialog.show();
                    }
                    break;
                case DOWNLOAD_IMAGE_FAILED:
                    if (msg.obj != null) {
                        showToastView(getString(R.string.error_loading_image), Toast.LENGTH_LONG);
                    }
                    break;
                case IMAGE_CLICKED:
                    if (msg.obj != null) {
                        // The string form of obj is parsed, so either an Integer or a numeric
                        // String works; e.g. obj 7 opens imageUrls.get(7). Non-numeric text throws
                        // NumberFormatException.
                        int imagePosition = Integer.parseInt(msg.obj.toString());
                        startImageActivity(imagePosition);
                    }
                    break;
            }

            // Every message is passed on to the base Handler after the switch.
            super.handleMessage(msg);
        }
    }

    // Fetches the Flickr image urls off the main thread.
    private class GetFlickrImageUrls implements Runnable {
        @Override
        public void run() {
            // Runs on the worker thread started in onResume and receives this activity as its
            // context.
            FlickrManager.getImageUrls(MainActivity.this);
        }
    }
}
