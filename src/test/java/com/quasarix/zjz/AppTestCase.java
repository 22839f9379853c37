package com.quasarix.zjz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasarix.zjz.activity.MainActivity;
import com.quasarix.zjz.activity.newVersion.ImageDetailNewActivity;
import com.quasarix.zjz.util.PreventDoubleClickUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.local.DBHelper;
import com.quasarix.zjz.util.network.http.AppAction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The app under Robolectric against the server stand-in, started once on the app's base URL. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String PHONE = "13800138000", PASSWORD = "123456";
    /** An account that never buys uses. */
    public static final String PHONE_NO_USES = "13900139000", PASSWORD_NO_USES = "654321";
    protected static StandInServer server;
    protected Application app;
    protected SharedPreferencesSettings sps;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new StandInServer(URI.create(ZZApplication.BASE_URL).getPort());
            server.start();
        }
        // A new process: no click yet (the clock starts again with each test).
        ReflectionHelpers.setStaticField(PreventDoubleClickUtil.class, "lastClickTime", 0L);
        app = RuntimeEnvironment.getApplication();
        sps = new SharedPreferencesSettings(app);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 400 && !done; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }

    /** A click a second after the last, as a person makes it. */
    protected static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected void login(String phone, String password) throws Exception {
        JSONObject data = new JSONObject(new AppAction(app).login2(phone, password)).getJSONObject("data");
        sps.setPreferenceValue("tokenid", data.getString("token"));
        sps.setPreferenceValue("userPhone", phone);
    }

    /** Orders ten uses as the logged-in account and pays the order here, in-process. */
    protected void buyUses() throws Exception {
        String reply = new AppAction(app).startPay("1", "11", "充值会员", "");
        server.markPaid(new JSONObject(reply).getJSONObject("data").getString("out_trade_no"));
    }

    /**
     * From the app's start: picks a photo and the colour on the photo screen, makes the preview and
     * returns the intent of the result screen that opens.
     */
    protected Intent makePreview(int colourButton) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Robolectric.buildActivity(MainActivity.class).setup();
        ImageDetailNewActivity screen = Robolectric.buildActivity(ImageDetailNewActivity.class, nextStarted()).setup().get();
        click(screen.findViewById(R.id.iv_logo));
        Intent picker = nextStarted();
        File photo = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(screen.findViewById(colourButton));
        click(screen.findViewById(R.id.btn_make));
        Intent[] result = new Intent[1];
        waitFor(() -> (result[0] = nextStarted()) != null);
        return result[0];
    }

    /** Starts the screen that the intent names. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks an item of the list dialog showing. */
    protected static void chooseItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local record's column for the photo. */
    protected String row(String column, String photoKey) {
        try (DBHelper db = new DBHelper(app); Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM photo WHERE photo_key = ?", new String[]{photoKey})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
