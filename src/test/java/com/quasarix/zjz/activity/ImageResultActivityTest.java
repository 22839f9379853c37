/*
 * Drives ImageResultActivity through its print-layout and save buttons. resultOf turns a preview
 * made on the detail screen into this screen's extras. The tests then check the layout screen it
 * starts, the layout URL recorded against the photo key, and the saved-photo dialog. One test
 * shows that a remark1 extra already holding a layout URL is opened without any request.
 */
package com.quasarix.zjz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;
import com.quasarix.zjz.activity.newVersion.ImagePBResultNewActivity;

import org.junit.Test;

public class ImageResultActivityTest extends AppTestCase {

    /**
     * Maps the preview's extras onto the names this screen reads: preview_url becomes url, while
     * photo_key and colorId keep their names.
     */
    private Intent resultOf(Intent preview) {
        return new Intent(app, ImageResultActivity.class)
                .putExtra("url", preview.getStringExtra("preview_url"))
                .putExtra("photo_key", preview.getStringExtra("photo_key"))
                .putExtra("colorId", preview.getStringExtra("colorId"));
    }

    @Test
    public void printLayoutIsRecordedAndShown() throws Exception {
        login(PHONE, PASSWORD);
        buyUses();
        Intent preview = makePreview(R.id.radioGroupButton5);
        ImageResultActivity screen = open(ImageResultActivity.class, resultOf(preview));
        click(screen.findViewById(R.id.btn_pb));
        // Item 1 is the second paper choice; the assertion below expects it to give the inch6
        // layout.
        chooseItem(1);
        Intent[] layout = new Intent[1];
        // The lambda stores each polled intent in layout[0], so the first non-null started intent
        // is kept for the checks below.
        waitFor(() -> (layout[0] = nextStarted()) != null);
        assertEquals(ImagePBResultNewActivity.class.getName(), layout[0].getComponent().getClassName());
        String url = layout[0].getStringExtra("print_preview_url");
        assertTrue(url.endsWith("/inch6.jpg"));
        // The layout URL must also be stored in the remark1 column of the photo's record.
        assertEquals(url, row("remark1", preview.getStringExtra("photo_key")));
        assertEquals("gray_gradual", layout[0].getStringExtra("colorId"));
    }

    @Test
    public void recordedLayoutOpensWithoutRequest() {
        Intent intent = new Intent(app, ImageResultActivity.class).putExtra("type", 1).putExtra("photo_key", "k");
        ImageResultActivity screen = open(ImageResultActivity.class, intent);
        // For type 1 without remark1, the print-layout button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_pb).getVisibility());
        // With remark1 set, the button is shown and opens that URL directly.
        screen = open(ImageResultActivity.class, intent.putExtra("remark1", "http://127.0.0.1/layout/k/inch5.jpg"));
        click(screen.findViewById(R.id.btn_pb));
        Intent layout = nextStarted();
        assertEquals("http://127.0.0.1/layout/k/inch5.jpg", layout.getStringExtra("print_preview_url"));
        assertEquals("k", layout.getStringExtra("photo_key"));
        // Opening the recorded layout also finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveDownloadsItsUrl() throws Exception {
        login(PHONE, PASSWORD);
        ImageResultActivity screen = open(ImageResultActivity.class, resultOf(makePreview(R.id.radioGroupButton3)));
        click(screen.findViewById(R.id.btn_save));
        waitFor(() -> "图片下载完成，已保存到手机相册".equals(dialogMessage()));
    }
}
