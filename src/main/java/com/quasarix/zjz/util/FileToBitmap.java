/*
 * Loads an image file scaled down by a power of two to fit the given size.
 */
package com.quasarix.zjz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FileToBitmap {
    /** Decodes the file with a sample size that keeps the bitmap within the bounds. */
    public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // Uses integer division. For example, 4000x3000 within 1000x1000 tries 1 and 2, then stops
        // at 4, since 1000 and 750 fit.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
