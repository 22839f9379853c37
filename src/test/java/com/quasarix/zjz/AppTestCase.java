package com.quasarix.zjz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quasarix.zjz.util.PreventDoubleClickUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.network.http.AppAction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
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

    protected File photoFile() throws Exception {
        File file = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
