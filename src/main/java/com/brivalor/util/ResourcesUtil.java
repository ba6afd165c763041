/*
 * Converts dp to pixels and reads raw resources or files as UTF-8 text. Both readers hand their
 * stream to readStreamContent, which always closes it, and they turn any read failure into a
 * logged null.
 */
package com.brivalor.util;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ResourcesUtil {

    /**
     * For example 4 dp gives 12 px on a density of 3.
     */
    public static int densityPixelsToPixels(Context context, int dp) {
        // Math.round rounds half up, e.g. 3 dp on a density of 1.5 gives 4.5, so 5 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }


    /**
     * @return The UTF-8 text of a raw resource, or null if it cannot be read.
     */
    public static String readRawResourceContent(Context context, int rawResId) {
        try {
            return readStreamContent(context.getResources().openRawResource(rawResId));
        } catch (Exception e) {
            // Exception is caught rather than only IOException, so an unknown resource id, which
            // throws Resources.NotFoundException, also gives null.
            Log.e("ResourcesUtil", "readRawResourceContent() " + rawResId + " e:" + e);
            return null;
        }
    }


    /**
     * @return The UTF-8 text of the file, or null if it cannot be read.
     */
    public static String readFileContent(File file) {
        try {
            return readStreamContent(new FileInputStream(file));
        } catch (IOException e) {
            Log.e("ResourcesUtil", "readFileContent() " + file + " e:" + e);
            return null;
        }
    }


    private static String readStreamContent(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toString("UTF-8");
        } finally {
            // Closing in finally frees the stream on a read error too; the callers never close it
            // themselves.
            inputStream.close();
        }
    }
}
