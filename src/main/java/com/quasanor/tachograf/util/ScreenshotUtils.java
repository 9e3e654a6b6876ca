/*
 * Captures a view's drawing into a bitmap, writes it as a PNG into a folder capped at 100 files,
 * and tells the media scanner about each file written or deleted. Each finished scan stores the
 * uri it reports, both in memory and in PersistantStorage, and getIntentForDirectory later reads
 * that value back to build a view intent. takeScreenshot falls back to re-encoding the cached
 * bitmap as a lower quality JPEG when copying it runs out of memory. makeDirectory gives the
 * Pictures/Antibag folder, which can be passed to saveScreenshot as its path.
 */
package com.quasanor.tachograf.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ScreenshotUtils {

    /**
     * Last uri reported by a finished media scan. getIntentForDirectory overwrites it with the
     * persisted value, so after that call it is null if nothing was ever stored.
     */
    private static Uri directoryUri;
    private static final int COUNT_FILES_MAX = 100;

    /**
     * Key under which the last scanned uri is persisted.
     */
    private static final String PREFERENCE_DIRECTORY_URI = "PREFERENCE_DIRECTORY_URI";
    /**
     * Public Pictures folder plus an "Antibag/" subfolder, resolved once when the class loads.
     */
    private static final String PATH_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .getAbsolutePath() + "/Antibag/";

    private static void setDirectoryUri(Uri uri) {
        // a failed scan (e.g. of a deleted file) reports no uri
        if (uri == null) {
            return;
        }
        directoryUri = uri;
        // Persisted so the value outlives the process and can be read back by getDirectoryUri.
        PersistantStorage.addProperty(PREFERENCE_DIRECTORY_URI, directoryUri.toString());
    }

    @Nullable
    private static Uri getDirectoryUri() {
        String uriString = PersistantStorage.getProperty(PREFERENCE_DIRECTORY_URI);
        if (uriString != null) return Uri.parse(uriString);
        else return null;
    }

    @Nullable
    public static Intent getIntentForDirectory() {
        // Reads from storage rather than trusting the field, so a uri saved in an earlier run of
        // the process is still found.
        directoryUri = getDirectoryUri();
        if (directoryUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, directoryUri);
            // NEW_TASK lets the intent be started from a non-activity context, and the read grant
            // lets the receiving app open the content uri.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } else {
            return null;
        }
    }

    @Nullable
    public static Bitmap takeScreenshot(@NonNull View rootView) {
        Bitmap screenshot = null;
        Bitmap cache = null;
        // The cache must be enabled before it is built; the finally block turns it off again on
        // every path.
        rootView.setDrawingCacheEnabled(true);
        try {
            rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            rootView.buildDrawingCache();
            cache = rootView.getDrawingCache();
            // The cache is copied because disabling the cache in finally may recycle the bitmap it
            // returned. A view too large for the drawing cache has none, and gives no screenshot.
            if (cache != null) screenshot = Bitmap.createBitmap(cache);
        } catch (OutOfMemoryError e) {
            // Falls back to a lossy copy of the cached bitmap.
            screenshot = takeCompressScreenshot(cache);
        } finally {
            rootView.setDrawingCacheEnabled(false);
        }
        return screenshot;
    }

    private static Bitmap takeCompressScreenshot(Bitmap source) {
        Bitmap screenshot = null;
        // Quality starts at 75 and drops by 25 after each failed decode, so at most three attempts
        // run (75, 50, 25). Once it falls to 0 the loop ends and null is returned.
        int compressQuality = 75;
        ByteArrayOutputStream out = null;
        while (screenshot == null && compressQuality >= 1) {
            try {
                out = new ByteArrayOutputStream();
                source.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                byte[] byteArray = out.toByteArray();
                // A further OutOfMemoryError here leaves screenshot null, which triggers the next,
                // lower quality attempt.
                screenshot = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } catch (OutOfMemoryError err) {
                Log.d("Log", err.getLocalizedMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (screenshot == null) compressQuality -= 25;
        }
        return screenshot;
    }

    public static boolean saveScreenshot(@NonNull Context context, @NonNull File path, @NonNull Bitmap bitmap) {
        // The name is the formatted current date plus the epoch millis, with spaces and colons
        // turned into underscores. For example, "a b:c" becomes "a_b_c_<millis>.png".
        String fileName = StringUtils.dateToString(context, new Date(System.currentTimeMillis()));
        fileName = fileName.replaceAll(" ", "_");
        fileName += "_" + System.currentTimeMillis() + ".png";
        fileName = fileName.replaceAll(":", "_");
        // listFiles gives null when the path is not a readable directory, and then no pruning
        // happens.
        File[] files = path.listFiles();
        if (files != null) {
            // Deletes the oldest files until fewer than 100 remain, leaving room for the new one.
            // A failed delete ends the loop, as the count would not drop.
            while (files.length >= COUNT_FILES_MAX) {
                if (!removeOldest(context, path)) break;
                files = path.listFiles();
            }
        }
        File mediaFile = new File(path, fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // Makes the file visible in the media store; the scan callback then updates the stored
            // uri.
            scanFile(context, mediaFile);
        } catch (IOException e) {
            // Any write failure reports false to the caller.
            Log.e(e.getClass().getSimpleName(), e.getMessage());
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }
            return false;
        }
        return true;
    }

    public static File makeDirectory() {
        File directory = new File(PATH_DIRECTORY);
        // mkdir creates only the last folder level, so the public Pictures folder must already
        // exist for it to succeed.
        if (!directory.exists()) directory.mkdir();
        return directory;
    }

    private static boolean removeOldest(@NonNull Context context, @NonNull File dir) {
        // Oldest means smallest lastModified. On a tie the earlier listed file is kept, because
        // only a strictly smaller time replaces it.
        File[] files = dir.listFiles();
        long oldest = files[0].lastModified();
        int indexOldest = 0;
        for (int i = 1; i < files.length; i++) {
            long time = files[i].lastModified();
            if (time < oldest) {
                oldest = time;
                indexOldest = i;
            }
        }
        File file = new File(files[indexOldest].getAbsolutePath());
        boolean deleted = file.delete();
        // Scanned after deletion so the media store drops its entry for the file.
        scanFile(context, file);
        return deleted;
    }

    private static void scanFile(@NonNull Context context, @NonNull File file) {
        // The scan runs asynchronously; the listener is called when it finishes.
        MediaScannerConnection.scanFile(context,
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        setDirectoryUri(uri);
                    }
                });
    }

}
