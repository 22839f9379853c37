/*
 * Checks the launch path: setting up MainActivity starts the photo detail screen, and that screen,
 * built from the started intent, shows the one-inch 25x35mm target in its tv_target text.
 */
package com.quasarix.zjz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quasarix.zjz.activity.MainActivity;
import com.quasarix.zjz.activity.newVersion.ImageDetailNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestCase {
    @Test
    public void launcherShowsPhotoScreenForSpecOne() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = nextStarted();
        assertEquals(ImageDetailNewActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the extras MainActivity put there decide the target
        // text that is checked.
        ImageDetailNewActivity screen = Robolectric.buildActivity(ImageDetailNewActivity.class, intent).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_target)).getText().toString().startsWith("目标：一寸(25x35mm)"));
    }
}
