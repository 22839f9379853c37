/*
 * Subclasses put the background work in run() and the main-thread follow-up in OnPostExecute().
 * execute() must be called on the main thread, because it may show the shared DialogMaker dialog
 * there.
 */
package com.quasarix.zjz.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quasarix.zjz.R;
import com.quasarix.zjz.widgets.DialogMaker;

/**
 * execute() runs run() off the main thread, then OnPostExecute() on it; with showProgress a
 * progress dialog shows meanwhile.
 */
public abstract class CallbackAsyncTask implements Runnable {
    private final Context context;
    private final boolean showProgress;

    public CallbackAsyncTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    public abstract void OnPostExecute();

    public void execute() {
        if (showProgress) {
            // Not cancelable, so it stays up until the work ends.
            DialogMaker.showProgressDialog(context, context.getString(R.string.text_load), false);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallbackAsyncTask.this.run();
                // The follow-up runs only after run() returns, and the dismiss closes whatever
                // dialog DialogMaker holds at that point.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showProgress) {
                            DialogMaker.dismissProgressDialog();
                        }
                        OnPostExecute();
                    }
                });
            }
        }).start();
    }
}
