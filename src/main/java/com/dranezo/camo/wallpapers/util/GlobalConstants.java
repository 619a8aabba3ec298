/*
 * Compile-time settings shared by the network and image code: the debug switch for stack traces,
 * HTTP timeouts in milliseconds, the read buffer size and the Flickr search parameters.
 */
package com.dranezo.camo.wallpapers.util;

public class GlobalConstants {
    public static final boolean DEBUG = false;

    public static final int HTTP_CONNECT_TIMEOUT = 15000;
    public static final int HTTP_READ_TIMEOUT = 15000;
    public static final int IO_BUFFER_SIZE = 8 * 1024;

    // Flickr REST endpoint; the system property flickr.api.url points it elsewhere.
    public static final String FLICKR_API_URL = "https://api.flickr.com/services/rest/";
    public static final String FLICKR_API_URL_PROPERTY = "flickr.api.url";
    public static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";
    public static final String FLICKR_SEARCH_METHOD = "flickr.photos.search";
    public static final String FLICKR_SEARCH_TEXT = "camouflage";
    public static final String FLICKR_IMAGE_URL_EXTRA = "url_l";
    /**
     * FlickrManager makes one request and asks for no further page, so at most this many results
     * are fetched.
     */
    public static final int FLICKR_IMAGES_PER_PAGE = 100;
}
