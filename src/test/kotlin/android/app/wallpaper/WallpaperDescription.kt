package android.app.wallpaper

/**
 * Host stand-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method
 * signatures, and SDK 35 lacks it, so WallpaperManager can't load under the test host without it.
 * Nothing constructs or calls it.
 */
class WallpaperDescription
