/*
 * Runs one Flickr photo search over HTTP and reports the outcome to MainActivity's message
 * handler, either as a list of image url strings or as the exception that stopped it. The request
 * url is built from GlobalConstants, with the endpoint taken from the system property
 * flickr.api.url when that is set. The JSON reply is read whole, checked for stat "ok" and reduced
 * to the url_l field of each photo. The call blocks on network I/O for the whole exchange, and
 * nothing is sent when MainActivity has no handler.
 */
package com.dranezo.camo.wallpapers.flickr;

import android.content.Context;
import android.os.Message;

import com.dranezo.camo.wallpapers.activity.MainActivity;
import com.dranezo.camo.wallpapers.util.GlobalConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FlickrManager {
    private static boolean DEBUG = GlobalConstants.DEBUG;

    // Method searches Flickr for the wallpapers and sends their image urls, or the failure, to
    // MainActivity.
    public static void getImageUrls(Context context) {
        // Assigned on both paths, by the success case or by the catch, so it is always set before
        // the send at the end.
        Message mMessage;
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws; it stays null if building or opening the url fails.
        HttpURLConnection mHttpURLConnection = null;

        try {
            // System.getProperty falls back to FLICKR_API_URL when the property is unset. Only the
            // search text is URL-encoded; the other values are appended as they are.
            // nojsoncallback=1 asks for bare JSON rather than JSON wrapped in a callback function.
            String requestUrl = System.getProperty(GlobalConstants.FLICKR_API_URL_PROPERTY,
                    GlobalConstants.FLICKR_API_URL)
                    + "?method=" + GlobalConstants.FLICKR_SEARCH_METHOD
                    + "&api_key=" + GlobalConstants.FLICKR_API_KEY
                    + "&text=" + URLEncoder.encode(GlobalConstants.FLICKR_SEARCH_TEXT, "UTF-8")
                    + "&extras=" + GlobalConstants.FLICKR_IMAGE_URL_EXTRA
                    + "&per_page=" + GlobalConstants.FLICKR_IMAGES_PER_PAGE
                    + "&format=json&nojsoncallback=1";

            mHttpURLConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Both values are in milliseconds (15000 = 15 s); an expiry throws and ends in the
            // failure message.
            mHttpURLConnection.setConnectTimeout(GlobalConstants.HTTP_CONNECT_TIMEOUT);
            mHttpURLConnection.setReadTimeout(GlobalConstants.HTTP_READ_TIMEOUT);

            StringBuilder response = new StringBuilder();
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(
                    mHttpURLConnection.getInputStream(), "UTF-8"), GlobalConstants.IO_BUFFER_SIZE);
            String line;
            while ((line = mBufferedReader.readLine()) != null) {
                response.append(line);
            }
            mBufferedReader.close();

            JSONObject mJSONObject = new JSONObject(response.toString());
            // A reply whose stat is not "ok" becomes an exception carrying Flickr's message, so it
            // reaches MainActivity through the same failure message as a network error; getString
            // throws on its own when stat is missing.
            if (!"ok".equals(mJSONObject.getString("stat"))) {
                throw new Exception(mJSONObject.optString("message"));
            }

            // Photos without an image of that size have no url.
            ArrayList<String> imageUrls = new ArrayList<>();
            // getJSONObject and getJSONArray throw when the photos block is missing, which also
            // ends as a failure message.
            JSONArray photos = mJSONObject.getJSONObject("photos").getJSONArray("photo");
            for (int i = 0; i < photos.length(); i++) {
                String imageUrl = photos.getJSONObject(i).optString(GlobalConstants.FLICKR_IMAGE_URL_EXTRA);
                if (!imageUrl.isEmpty()) {
                    imageUrls.add(imageUrl);
                }
            }

            // The target is left null here; Handler.sendMessage sets it to the handler that sends
            // it.
            mMessage = Message.obtain(null, MainActivity.MessageHandler.DOWNLOAD_IMAGE_URLS_SUCCEEDED, imageUrls);
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            // The exception itself travels as the message's obj, so the receiver can inspect it.
            mMessage = Message.obtain(null, MainActivity.MessageHandler.DOWNLOAD_IMAGE_URLS_FAILED, e);
        } finally {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        }

        // mMessageHandler is a static field of MainActivity; when it is null the result is dropped
        // without notice.
        if (MainActivity.mMessageHandler != null) {
            MainActivity.mMessageHandler.sendMessage(mMessage);
        }
    }
}
