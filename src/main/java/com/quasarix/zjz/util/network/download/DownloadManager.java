/*
 * One shared instance holds the latest application context and callback. addHandler takes a
 * snapshot of the callback and starts a thread that streams the URL into a new temp file under the
 * app's files directory. It posts each report to the main looper, where the reports run in the
 * order they were posted.
 */
package com.quasarix.zjz.util.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file in the app's storage off the main thread and reports progress, the
 * file's path or the failure to the callback on the main thread.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private Context context;
    private DownLoadCallback callback;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        // The application context is kept rather than the caller's, so the shared instance does
        // not keep the calling screen alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setDownLoadCallback(DownLoadCallback callback) {
        this.callback = callback;
    }

    public void addHandler(final String url) {
        // Copied here, so setting another callback later does not redirect a download already
        // running.
        final DownLoadCallback callback = this.callback;
        final File dir = context.getFilesDir();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // This is the length header's value, or -1 when the server sends none, so
                    // onLoading may get -1 as totalSize.
                    final int total = connection.getContentLength();
                    // Each call gets a new unique download…jpg name, so one download does not
                    // overwrite another.
                    final File file = File.createTempFile("download", ".jpg", dir);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int written = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            written += n;
                            // A final copy for the posted Runnable. One onLoading is posted per
                            // buffer read, of up to 8192 bytes.
                            final int sofar = written;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(url, sofar, total);
                                }
                            });
                        }
                    }
                    // Posted after the streams close, so the file is complete when onSuccess sees
                    // its path.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(url, file.getPath());
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any I/O failure, including a malformed URL, ends here with the
                            // exception's text.
                            callback.onFailure(url, e.toString());
                        }
                    });
                }
            }
        }).start();
    }
}
