/*
 * Tests the result screen's two paths. Save makes the final photo and downloads it. Print layout
 * asks for a layout on a chosen paper and opens the layout screen. It also covers the no-uses
 * dialog, whose positive button leads to recharge when a token is stored and to login when the
 * token is cleared, and a layout error whose message is shown decoded.
 */
package com.quasarix.zjz.activity.newVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;
import com.quasarix.zjz.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ImageResultNewActivityTest extends AppTestCase {
    private static final String SAVED = "图片下载完成，已保存到手机相册";

    @Test
    public void saveMakesFinalPhotoAndDownloadsIt() throws Exception {
        login(PHONE, PASSWORD);
        buyUses();
        Intent preview = makePreview(R.id.radioGroupButton0);
        ImageResultNewActivity screen = open(ImageResultNewActivity.class, preview);
        click(screen.findViewById(R.id.btn_save));
        waitFor(() -> SAVED.equals(dialogMessage()));
        String photoKey = preview.getStringExtra("photo_key");
        // The final print URL recorded for the key uses blue, the colour that radioGroupButton0
        // picks.
        assertTrue(row("print_url", photoKey).endsWith("/print/" + photoKey + "/blue.jpg"));
    }

    @Test
    public void saveWithNoUsesLeftOffersRechargeOrLogin() throws Exception {
        // This account has no uses, so the save is refused with the recharge message.
        login(PHONE_NO_USES, PASSWORD_NO_USES);
        ImageResultNewActivity screen = open(ImageResultNewActivity.class, makePreview(R.id.radioGroupButton2));
        click(screen.findViewById(R.id.btn_save));
        waitFor(() -> "您的次数已用完，请充值后使用".equals(dialogMessage()));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(RechargeNewActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(screen.findViewById(R.id.btn_save));
        waitFor(() -> "您的次数已用完，请充值后使用".equals(dialogMessage()));
        // Clearing the token before the second click makes the same dialog button lead to login
        // instead of recharge.
        sps.setPreferenceValue("tokenid", "");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void printLayoutOnFiveAndSixInchPaper() throws Exception {
        login(PHONE, PASSWORD);
        Intent preview = makePreview(R.id.radioGroupButton1);
        String[] papers = {"inch5", "inch6"};
        // Choice 0 must give an inch5 layout and choice 1 an inch6 one; a fresh screen is opened
        // each round because the previous one finishes after starting the layout.
        for (int which = 0; which < 2; which++) {
            ImageResultNewActivity screen = open(ImageResultNewActivity.class, preview);
            click(screen.findViewById(R.id.btn_pb));
            chooseItem(which);
            Intent[] layout = new Intent[1];
            waitFor(() -> (layout[0] = nextStarted()) != null);
            assertEquals(ImagePBResultNewActivity.class.getName(), layout[0].getComponent().getClassName());
            String photoKey = preview.getStringExtra("photo_key");
            assertTrue(layout[0].getStringExtra("print_preview_url").endsWith("/layout/" + photoKey + "/" + papers[which] + ".jpg"));
            assertEquals(photoKey, layout[0].getStringExtra("photo_key"));
            // radioGroupButton1 picks red, and the layout intent carries it on as colorId.
            assertEquals("red", layout[0].getStringExtra("colorId"));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void layoutErrorShowsDecodedMessage() throws Exception {
        // No login is done, and the photo key is one the server has never issued.
        Intent intent = new Intent(app, ImageResultNewActivity.class).putExtra("photo_key", "unknown").putExtra("colorId", "blue");
        ImageResultNewActivity screen = open(ImageResultNewActivity.class, intent);
        click(screen.findViewById(R.id.btn_pb));
        chooseItem(0);
        waitFor(() -> "照片不存在".equals(dialogMessage()));
    }
}
