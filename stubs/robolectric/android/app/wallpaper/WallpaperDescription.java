/*
 * Stand-in for a class of Android 16 that Robolectric's WallpaperManager shadow names in its
 * methods: without it, WallpaperManager can't be loaded on the SDK 35 host. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
