package com.quasarix.zjz.util.network.download;

/**
 * What a download reports, on the main thread; the screens override the parts they show.
 */
public class DownLoadCallback {
    public void onLoading(String url, int bytesWritten, int totalSize) {
    }

    public void onSuccess(String url, String filePath) {
    }

    public void onFailure(String url, String strMsg) {
    }
}
