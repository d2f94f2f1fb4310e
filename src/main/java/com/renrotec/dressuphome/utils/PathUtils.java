/*
 * Returns a cache directory: a fixed folder under the external storage root when that storage is
 * mounted, otherwise the app's internal cache directory. The external folder is not created here
 * and may not exist yet.
 */
package com.renrotec.dressuphome.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtils {

    private static final String DIRECTORY_NAME = "DressUpWorld";
    /**
     * The external path is computed once when the class loads, so a later change of storage
     * location is not picked up.
     */
    private static File sdcard = Environment.getExternalStorageDirectory();
    private static String storagePath = sdcard.getAbsolutePath() + File.separator + DIRECTORY_NAME;

    public static File getCachePath(Context context) {
        File result = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = new File(storagePath);
        } else {
            result = context.getCacheDir();
        }
        return result;
    }

}
