package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * android-all 35 lacks, so initialising WallpaperManager (droidparts' SystemServiceReader does)
 * fails without it.
 */
public final class WallpaperDescription {
}
