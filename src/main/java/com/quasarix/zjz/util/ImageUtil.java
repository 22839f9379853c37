package com.quasarix.zjz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class ImageUtil {
    /** Decodes the picked file; throws when it cannot be read as an image. */
    public Bitmap bitmapFactory(Context context, String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        return bitmap;
    }
}
