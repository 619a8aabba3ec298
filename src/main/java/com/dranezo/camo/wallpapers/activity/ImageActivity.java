/*
 * Shows one remote image full screen and lets the user share it or set it as wallpaper. onCreate
 * starts ImageFetcher on a background thread; it decodes the download into mBitmap, scales it into
 * mScaledBitmap, and posts setImage through mHandler. On failure it sends DOWNLOAD_IMAGE_FAILED to
 * MainActivity's message handler and finishes. The menu actions work only after a successful
 * decode: each starts a thread that rebuilds the ImageView drawing cache, scales it to the screen,
 * and then either passes it to WallpaperManager or writes a PNG to the external cache and opens a
 * chooser. onPause and onDestroy clear the shared mHandler, which makes the worker threads skip
 * posting to the UI.
 */
package com.dranezo.camo.wallpapers.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dranezo.camo.wallpapers.R;
import com.dranezo.camo.wallpapers.util.GlobalConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageActivity extends Activity {
	
	/**
	 * Gates stack-trace printing in the catch blocks.
	 */
	private static boolean DEBUG = GlobalConstants.DEBUG;
	
	private static final String TAG = ImageActivity.class.getSimpleName();
	
    /**
     * The decoded original and its copy fitted to the screen; clearCache recycles both.
     */
    private Bitmap mScaledBitmap;
    private Bitmap mBitmap;
    private Handler mHandler;
    private ImageView mImageView;
    private String imageUrl;
    /**
     * Records the dialog choice before it is passed to setWallpaper.
     */
    private boolean setWallpaperWithCrop;
    private int screenWidth;
    private int screenHeight;
    /**
     * Kept as fields so cancelHttpRequest in onDestroy can close them from the UI thread while the
     * fetcher may still be reading.
     */
    private HttpURLConnection mHttpURLConnection = null;
    private InputStream mInputStream = null;
    private BufferedInputStream mBufferedInputStream = null;
    /**
     * Set only in onBackPressed; it suppresses the failure message and makes onPause finish.
     */
    private boolean imageDownloadCanceled = false;
    /**
     * Starts true, so menu actions are ignored and onPause finishes the activity until a bitmap
     * has been decoded.
     */
    private boolean imageDownloadFailed = true;
    private Toast mToast = null;
    
    private static final int FADE_IN_TIME = 200;	
    private static int HTTP_CONNECT_TIMEOUT = GlobalConstants.HTTP_CONNECT_TIMEOUT;
    private static int HTTP_READ_TIMEOUT = GlobalConstants.HTTP_READ_TIMEOUT;
    private static int IO_BUFFER_SIZE = GlobalConstants.IO_BUFFER_SIZE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ActionBar mActionBar = getActionBar();  
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }
        // A missing extra makes new URL(null) throw, and the fetcher then takes its failure path.
        imageUrl = getIntent().getStringExtra("imageUrl");
        // Bound to the main looper so runnables posted by worker threads touch views on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        mImageView = (ImageView) findViewById(R.id.imageView); 
        // The wallpaper and share threads read this cache, so it must be enabled before they call
        // getDrawingCache.
        mImageView.setDrawingCacheEnabled(true);
        mImageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The placeholder stays until setImage clears the background.
        mImageView.setBackgroundResource(R.drawable.ic_placeholder);
        mScaledBitmap = null;
        mBitmap = null;
        // Screen pixel size drives both the fetch-time scaling and the wallpaper/share scaling.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        screenWidth = mDisplayMetrics.widthPixels;
        screenHeight = mDisplayMetrics.heightPixels;
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
        showToastView(getString(R.string.loading_image), Toast.LENGTH_SHORT); 	
        // The download starts only after the views, handler and screen size are set, because the
        // fetcher reads all of them.
        new Thread(new ImageFetcher()).start();				
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_image, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
    	// Set-as and share are silently ignored while imageDownloadFailed is still true.
    	if (item.getItemId() == android.R.id.home) {
    		finish();
        } else if (item.getItemId() == R.id.menu_item_set_image_as) {
        	if (!imageDownloadFailed) {
        		setImageAs();
        	}
        } else if (item.getItemId() == R.id.menu_item_share) {
        	if (!imageDownloadFailed) {
        		shareImageWith();
        	}
        } else {
            result = super.onOptionsItemSelected(item);
        }
	    return result;
    }
    
    @Override
	public void onPause() { 
    	super.onPause();
    	if (mToast != null) {
			mToast.cancel();
		}	
    	// With no handler, fetcher and worker threads skip their UI posts while the activity is
    	// paused.
    	if (mHandler != null) {
    		mHandler = null;
    	}
    	// Because imageDownloadFailed is true until decoding ends, pausing during a download also
    	// finishes the activity.
    	if (imageDownloadCanceled || imageDownloadFailed) {
    		finish();
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isDataNetworkAvailable()) {
			if (mHandler == null) {
	    		// Recreated only if onPause cleared it; new Handler() binds to the calling
	    		// thread's looper, which is the main thread here.
	    		mHandler = new Handler();
	    	}
		} else { 
			// With no active network, a non-cancelable dialog is shown whose only button finishes
			// the activity.
			final Dialog mDialog = new Dialog(this);
    		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
    		mDialog.setContentView(R.layout.dialog_error);
    		mDialog.setCancelable(false);
            String dialogText = getString(R.string.internet_dialog_title) + "\n\n" +
            					getString(R.string.app_name) + " " +
            					getString(R.string.internet_dialog_text);
            TextView mTextView = (TextView) mDialog.findViewById(R.id.dialogText);
    		mTextView.setTextColor(getResources().getColor(R.color.dialog_text));
    		mTextView.setText(dialogText);
    		Button mButtonConfirm = (Button) mDialog.findViewById(R.id.dialogButtonConfirm);
            mButtonConfirm.setText(getString(R.string.internet_dialog_button));
    		mButtonConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ImageActivity.this.finish();	
				}
    		});
    		mDialog.show();
		}
    }
	
	@Override
    public void onBackPressed() {
		// Set before super so a fetcher that fails after this does not report the failure.
		imageDownloadCanceled = true;
    	super.onBackPressed();
	}
	
	@Override
    protected void onDestroy() {  
    	if (mToast != null) {
			mToast.cancel();
		}
		if (mHandler != null) {
    		mHandler = null;
    	}
		// Closing the streams first can unblock a fetcher still reading, before the bitmaps are
		// recycled.
		cancelHttpRequest();
		clearCache();
		super.onDestroy();
	}
    
    private class ImageFetcher implements Runnable {

		public void run() {  
			// Resets the shared fields so the finally block and cancelHttpRequest see only this
			// attempt's objects.
			mHttpURLConnection = null;
			mInputStream = null;
			mBufferedInputStream = null;
			try {
				URL mUrl = new URL(imageUrl);
				mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
				mHttpURLConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
				mHttpURLConnection.setReadTimeout(HTTP_READ_TIMEOUT);
				mHttpURLConnection.setInstanceFollowRedirects(true);
				mInputStream = mHttpURLConnection.getInputStream();  		
				mBufferedInputStream = new BufferedInputStream(mInputStream, IO_BUFFER_SIZE);
				// decodeStream returns null for data it cannot decode, which counts as a failure
				// on the next line.
				mBitmap = BitmapFactory.decodeStream(mBufferedInputStream);
				imageDownloadFailed = mBitmap == null;
			} catch (Exception e) {
				imageDownloadFailed = true;
				if (DEBUG) {				
					e.printStackTrace();
				}
			} finally {
				// Closes in reverse order of opening; close errors are ignored because the streams
				// may already be closed by cancelHttpRequest.
				try {
					if (mBufferedInputStream != null) {
						mBufferedInputStream.close();
					}
					if (mInputStream != null) {
						mInputStream.close();
					}
					if (mHttpURLConnection != null) {
						mHttpURLConnection.disconnect();
					}
				} catch (Exception e1) {}
			}	
			if (!imageDownloadFailed && mBitmap != null) {
				// Calculate bitmap scaled size
				int originalWidth = mBitmap.getWidth();
		    	int originalHeight = mBitmap.getHeight();
		    	// Landscape or square images fit the screen width. For example, 1920x1080 on a
		    	// 1080-wide screen gives height 1080*1080/1920 = 607 after integer division.
		    	if (originalWidth >= originalHeight) {	          
		    		int height = screenWidth * originalHeight / originalWidth;	          
		    		mScaledBitmap = Bitmap.createScaledBitmap(mBitmap, screenWidth, height, true);
		          
		    	} else {	          
		    		// Portrait images fit the screen height. For example, 1000x2000 on a 1920-high
		    		// screen gives width 1920*1000/2000 = 960.
		    		int width = screenHeight * originalWidth / originalHeight;	        	  
		    		mScaledBitmap = Bitmap.createScaledBitmap(mBitmap, width, screenHeight, true);
		    	}
				// A null handler means the activity is paused or destroyed, so the scaled bitmap
				// is kept but not shown.
				if (mHandler != null) {
					mHandler.post(new Runnable() {									
						public void run() {
							setImage(mScaledBitmap);																				
						}
					});
				}
			} else {
				// Return back to MainActivity
				if (MainActivity.mMessageHandler != null && !imageDownloadCanceled) {
					// The message object carries the boxed failure flag; nothing is sent if the
					// user backed out.
					Message mMessage = Message.obtain(MainActivity.mMessageHandler, MainActivity.MessageHandler.DOWNLOAD_IMAGE_FAILED);
					mMessage.obj = imageDownloadFailed;
					MainActivity.mMessageHandler.sendMessage(mMessage);
				}
				// Called from this background thread on both the failure and cancel paths.
				finish();
			}
			
		}
		
	}
    
    /**
     * A network that is still connecting counts as available.
     */
    private boolean isDataNetworkAvailable() {
    	ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    	if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
    		return true;
    	}
    	return false;
    }
	
	/**
	 * Cancels the previous toast so only the latest message is visible.
	 */
	private void showToastView(CharSequence text, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
    	mToast = Toast.makeText(getApplicationContext(), text, duration);    	
		mToast.show();    		
	}
    
    /**
     * Runs on the UI thread via mHandler; it removes the placeholder background and fades the
     * image in over FADE_IN_TIME ms.
     */
    private void setImage(Bitmap bitmap) {
		final AlphaAnimation mFadeIn = new AlphaAnimation(0.0f, 1.0f );
		mFadeIn.setInterpolator(new DecelerateInterpolator());
		mFadeIn.setDuration(FADE_IN_TIME);
		mImageView.setBackgroundDrawable(null);
		mImageView.setImageBitmap(bitmap);
		mImageView.setAnimation(mFadeIn);
    }
    
    /**
     * Recycled bitmaps can no longer be drawn, so this runs only from onDestroy.
     */
    private void clearCache() {
    	if (mImageView != null) {
    		mImageView.destroyDrawingCache();
    	}
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (mScaledBitmap != null) {
			mScaledBitmap.recycle();
		}
    }
    
    /**
     * Same close sequence as the fetcher's finally block; exceptions are swallowed because either
     * side may close first.
     */
    private void cancelHttpRequest() {
    	try {
    		if (mBufferedInputStream != null) {
    			mBufferedInputStream.close();
    		}
			if (mInputStream != null) {
    			mInputStream.close();
    		}
			if (mHttpURLConnection != null) {
				mHttpURLConnection.disconnect();
			}
    	} catch (Exception e) {}
    }
    
    private void shareImageWith() {
    	// The toast shows while the background thread encodes the PNG.
    	showToastView(getString(R.string.please_wait), Toast.LENGTH_LONG);
    	new Thread(new InvokeShareOption()).start();
    }
    
    private class SetWallpaper implements Runnable {

    	public void run() {
    		// The cache is the ImageView as rendered, so the wallpaper matches what is on screen,
    		// not the original download.
    		mImageView.buildDrawingCache();
    		try {
    			// The cached view image is stretched to exactly screenWidth x screenHeight,
    			// whatever its aspect ratio.
    			Bitmap bitmap = Bitmap.createScaledBitmap(mImageView.getDrawingCache(), screenWidth, screenHeight, true);
    			WallpaperManager mWallpaperManager = WallpaperManager.getInstance(ImageActivity.this);
    			mWallpaperManager.setBitmap(bitmap);
    			bitmap.recycle();
    		} catch (Exception e) {
    			if (DEBUG) {
    				e.printStackTrace();
    			}
    			// The error toast is posted only while a handler exists; otherwise the failure is
    			// dropped.
    			if (mHandler != null) {
    				mHandler.post(new Runnable() {

						public void run() {
							showToastView(getString(R.string.error_setting_wallpaper), Toast.LENGTH_LONG);						
						}
    				
    				});
    			}
			} 
			// The cache is destroyed on both success and failure, so the next action builds a
			// fresh one.
			mImageView.destroyDrawingCache();
		}
    }
    
    private class SetCroppedWallpaper implements Runnable {

		public void run() {
			mImageView.buildDrawingCache();
    		try {   
			    // Create temporary image to set as cropped wallpaper
				File mTempImage = new File(getExternalCacheDir(), "cropped.png");					
				if (mTempImage.exists()) {
					mTempImage.delete();
				}	
				FileOutputStream mFileOutputStream = new FileOutputStream(mTempImage);
				Bitmap bitmap = Bitmap.createScaledBitmap(mImageView.getDrawingCache(), screenWidth, screenHeight, true);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);							
				Uri mTempFileUri = Uri.fromFile(mTempImage);														
				// Set cropped wallpaper
				Intent mAttachDataIntent = new Intent(Intent.ACTION_ATTACH_DATA);
	    		mAttachDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		mAttachDataIntent.setDataAndType(mTempFileUri, "image/*");
	    		mAttachDataIntent.putExtra("mimeType", "image/*");
	    		startActivity(Intent.createChooser(mAttachDataIntent, getString(R.string.set_image_title)));
	    		// The chooser is launched before the stream is flushed and closed; compress has
	    		// already written the PNG data.
	    		mFileOutputStream.flush();
	    		mFileOutputStream.close();
	    		bitmap.recycle();
    		} catch (Exception e) {
    			if (DEBUG) {
    				e.printStackTrace();
    			}
    			if (mHandler != null) {
    				mHandler.post(new Runnable() {

						public void run() {
							showToastView(getString(R.string.error_setting_wallpaper), Toast.LENGTH_LONG);						
						}
    				
    				});
    			}
    		}
    		mImageView.destroyDrawingCache();
		}
	}
    
    private class InvokeShareOption implements Runnable {
    	
		public void run() {
			mImageView.buildDrawingCache();
			try {
				// Create temporary image to share
				File mTempImage = new File(getExternalCacheDir(), "shared.png");					
				if (mTempImage.exists()) {
					mTempImage.delete();
				}
				FileOutputStream mFileOutputStream = new FileOutputStream(mTempImage);
				Bitmap bitmap = Bitmap.createScaledBitmap(mImageView.getDrawingCache(), screenWidth, screenHeight, true);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);	
				Uri mTempFileUri = Uri.fromFile(mTempImage);														
				// Start share intent
				Intent mSendIntent = new Intent(Intent.ACTION_SEND);
				mSendIntent.setType("image/png");
				mSendIntent.putExtra(Intent.EXTRA_STREAM, mTempFileUri);
				startActivity(Intent.createChooser(mSendIntent, getString(R.string.share_image_title)));	
				mFileOutputStream.flush();
	    		mFileOutputStream.close();
	    		bitmap.recycle();
			} catch (Exception e) {
    			if (DEBUG) {
    				e.printStackTrace();
    			}
    			if (mHandler != null) {
    				mHandler.post(new Runnable() {
    					public void run() {
    						showToastView(getString(R.string.error_sharing_image), Toast.LENGTH_LONG);
    					}
    				});
    			}
    		} 
			mImageView.destroyDrawingCache();
		}
    }
    
    private void setImageAs() {
		// A non-cancelable dialog with three choices: Yes takes the crop path, No sets the
		// wallpaper directly, Cancel only dismisses.
		final Dialog mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		mDialog.setContentView(R.layout.dialog_crop_wallpaper);
		mDialog.setCancelable(false);	
		TextView mTextView = (TextView) mDialog.findViewById(R.id.dialogText);
		mTextView.setTextColor(getResources().getColor(R.color.dialog_text));
		mTextView.setText(getString(R.string.crop_dialog_title));
		Button mButtonYes = (Button) mDialog.findViewById(R.id.dialogButtonYes);
        mButtonYes.setText(getString(R.string.crop_dialog_button_yes));
		mButtonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setWallpaperWithCrop = true;
				setWallpaper(setWallpaperWithCrop);
				mDialog.dismiss();
			}
		});
		Button mButtonNo = (Button) mDialog.findViewById(R.id.dialogButtonNo);
        mButtonNo.setText(getString(R.string.crop_dialog_button_no));
		mButtonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setWallpaperWithCrop = false;
				setWallpaper(setWallpaperWithCrop);
				mDialog.dismiss();	
			}
		});
		Button mButtonCancel = (Button) mDialog.findViewById(R.id.dialogButtonCancel);
        mButtonCancel.setText(getString(R.string.crop_dialog_button_cancel));
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();	
			}
		});
		mDialog.show();
    }
    
    private void setWallpaper(boolean setWithCropping) {
    	// The crop path only writes a file and opens a chooser, so it shows a generic wait
    	// message; the direct path says the wallpaper is being set.
    	if (setWithCropping) {
			new Thread(new SetCroppedWallpaper()).start();
			showToastView(getString(R.string.please_wait), Toast.LENGTH_LONG);
		} else {
			new Thread(new SetWallpaper()).start();
			showToastView(getString(R.string.setting_wallpaper), Toast.LENGTH_LONG);
		}
    }

}
