/*
 * Checks the detail screen's make button and the preview it produces. Making needs a login first,
 * then a chosen photo. A finished preview carries its photo key, colour and URLs to the result
 * screen and is recorded against that key.
 */
package com.quasarix.zjz.activity.newVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;
import com.quasarix.zjz.activity.LoginActivity;
import com.quasarix.zjz.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageDetailNewActivityTest extends AppTestCase {

    @Test
    public void makeWantsLoginThenPhoto() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ImageDetailNewActivity screen = open(ImageDetailNewActivity.class, nextStarted());
        click(screen.findViewById(R.id.btn_make));
        // When no one is logged in, the make button opens the login screen instead of making a
        // photo.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        login(PHONE, PASSWORD);
        click(screen.findViewById(R.id.btn_make));
        assertEquals("请选择照片上传或拍照", dialogMessage());
    }

    @Test
    public void chosenPhotoAndColourMakePreviewAndRecord() throws Exception {
        login(PHONE, PASSWORD);
        // radioGroupButton4 is expected to pick red_gradual, as the colorId asserted below shows.
        Intent result = makePreview(R.id.radioGroupButton4);
        assertEquals(ImageResultNewActivity.class.getName(), result.getComponent().getClassName());
        String photoKey = result.getStringExtra("photo_key");
        assertEquals("red_gradual", result.getStringExtra("colorId"));
        assertTrue(result.getStringExtra("preview_url").endsWith("/photo/" + photoKey + "/red_gradual.jpg"));
        assertTrue(result.getStringExtra("print_preview_url").endsWith("/print/" + photoKey + "/red_gradual.jpg"));
        // The record kept for the key holds the preview URL, the logged-in phone and the spec name
        // 一寸.
        assertEquals(result.getStringExtra("preview_url"), row("url", photoKey));
        assertEquals(PHONE, row("phone", photoKey));
        assertEquals("一寸", row("name", photoKey));
    }
}
