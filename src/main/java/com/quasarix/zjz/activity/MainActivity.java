/*
 * Forwards straight to the photo screen with spec id "1" and its name and size as extras, then
 * closes itself, so back from the photo screen does not return here.
 */
package com.quasarix.zjz.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quasarix.zjz.activity.newVersion.ImageDetailNewActivity;

/**
 * The start: opens the photo-making screen for spec 1.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ImageDetailNewActivity.class);
        intent.putExtra("id", "1");
        intent.putExtra("name", "一寸");
        intent.putExtra("size", "25x35mm");
        startActivity(intent);
        finish();
    }
}
