package com.quasarix.zjz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.util.network.http.AppAction;
import com.quasarix.zjz.util.network.http.HttpException;

import java.io.ByteArrayOutputStream;

/**
 * The photo service, called directly, and the photo encoding for its uploads.
 */
public class WXAIPhotoAPI {
    public static final String BASE_URL = ZZApplication.BASE_URL + "/photo";

    /** The service's reply to a print layout of photo_key on paper (inch5 or inch6). */
    public String arrange(String paper, String photo_key) throws HttpException {
        return AppAction.post(BASE_URL + "/arrange", "paper", paper, "photo_key", photo_key);
    }

    public Bitmap file2Bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The bitmap as JPEG bytes in Base64 text. */
    public String bitmap2StrByBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
