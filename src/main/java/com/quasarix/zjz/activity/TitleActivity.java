package com.quasarix.zjz.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarix.zjz.R;
import com.quasarix.zjz.util.StatusBarCompat;

/**
 * A screen under the app's title bar: back, and the screen's label as its title. Alone, it is just
 * the title bar.
 */
public class TitleActivity extends AppCompatActivity {
    protected int layout = R.layout.title_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        ((TextView) findViewById(R.id.tv_base_title)).setText(getTitle());
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
