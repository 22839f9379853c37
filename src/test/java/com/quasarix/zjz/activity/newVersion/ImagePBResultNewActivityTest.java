/*
 * Goes from a preview to the layout screen through the result screen's print button and first
 * paper choice. It then checks that the layout image loads and that saving it ends in the
 * saved-photo dialog.
 */
package com.quasarix.zjz.activity.newVersion;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;

import org.junit.Test;

public class ImagePBResultNewActivityTest extends AppTestCase {

    @Test
    public void showsLayoutAndSavesFinalPhoto() throws Exception {
        login(PHONE, PASSWORD);
        buyUses();
        ImageResultNewActivity result = open(ImageResultNewActivity.class, makePreview(R.id.radioGroupButton0));
        click(result.findViewById(R.id.btn_pb));
        chooseItem(0);
        Intent[] layout = new Intent[1];
        waitFor(() -> (layout[0] = nextStarted()) != null);
        // Built from the started intent, so it gets the layout URL and photo key that the result
        // screen passed on.
        ImagePBResultNewActivity screen = open(ImagePBResultNewActivity.class, layout[0]);
        ImageView logo = screen.findViewById(R.id.iv_logo);
        // The layout replaces the placeholder.
        waitFor(() -> logo.getDrawable() != null && !(logo.getDrawable() instanceof GradientDrawable));
        click(screen.findViewById(R.id.btn_save));
        waitFor(() -> "图片下载完成，已保存到手机相册".equals(dialogMessage()));
    }
}
