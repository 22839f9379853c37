/*
 * Screens built on this get an AppAction once onCreate has run. Each request(code) call starts its
 * own thread that calls doInBackground, then posts onSuccess or onFailure to the main thread with
 * the same code, so one screen can tell several requests apart.
 */
package com.quasarix.zjz.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarix.zjz.util.network.http.AppAction;
import com.quasarix.zjz.util.network.http.HttpException;

/**
 * Base of the screens that talk to the server: request(code) runs doInBackground off the main
 * thread and hands its result to onSuccess, or an HttpException to onFailure, on the main thread.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected AppAction action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, so subclasses may use action only after super.onCreate.
        action = new AppAction(this);
    }

    public void request(final int requestCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id argument is always null from this path.
                    final Object result = doInBackground(requestCode, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(requestCode, result);
                        }
                    });
                } catch (final HttpException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // status is the HTTP error code, or 0 when the call got no reply.
                            onFailure(requestCode, e.getStatus(), e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    public abstract Object doInBackground(int requestCode, String id) throws HttpException;

    public abstract void onSuccess(int requestCode, Object result);

    public abstract void onFailure(int requestCode, int status, Object result);
}
