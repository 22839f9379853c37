/*
 * Shows a laid-out ID photo preview and saves the full photo to the gallery when the user asks.
 * The Intent extras are read once in onCreate, because photo_key is sent with request 21 and
 * colorId later picks the URLs from its reply. Saving first asks for storage permission, then
 * starts request(21); doInBackground fetches the reply with photo_key and onSuccess parses it. On
 * success the database record is updated and the photo is downloaded, scaled to the screen and
 * inserted into MediaStore. Error replies show the server's message in a dialog or toast, and code
 * 358 offers a recharge or login screen.
 */
package com.quasarix.zjz.activity.newVersion;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.activity.BaseActivity;
import com.quasarix.zjz.activity.LoginActivity;
import com.quasarix.zjz.util.FileToBitmap;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.StatusBarCompat;
import com.quasarix.zjz.util.local.DBHelper;
import com.quasarix.zjz.util.log.Logger;
import com.quasarix.zjz.util.network.download.DownLoadCallback;
import com.quasarix.zjz.util.network.download.DownloadManager;
import com.quasarix.zjz.util.network.http.HttpException;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles two click targets and, through the type 21 cases of doInBackground and onSuccess, one
 * background request.
 */
public class ImagePBResultNewActivity extends BaseActivity implements View.OnClickListener {

    Button btn_pb;
    private String print_preview_url;
    private String preview_url;
    /**
     * Sent unchanged as the request argument in doInBackground; the reply carries its own
     * photo_key, which is what gets stored.
     */
    private String photo_key;
    /**
     * Used as the key into both the print_urls and photo_urls objects of a successful reply, so it
     * must match one of the reply's keys.
     */
    private String colorId;
    ImageView iv_logo;
    private TextView tv_base_title;
    private ImageView iv_left;
    Button btn_save;
    private ProgressDialog mProgressDialog;
    private DBHelper dbHelper;
    private SharedPreferencesSettings sps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pb_result_detail_new);
        ZZApplication.getInstance().addActivity(ImagePBResultNewActivity.this);
        sps = new SharedPreferencesSettings(this);
        dbHelper = new DBHelper(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        print_preview_url = getIntent().getStringExtra("print_preview_url");
        preview_url = getIntent().getStringExtra("preview_url");
        photo_key = getIntent().getStringExtra("photo_key");
        colorId = getIntent().getStringExtra("colorId");
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText("证件照排版结果");
        iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        // Only print_preview_url is displayed; the download later fetches the URL from the reply,
        // not either extra.
        Glide.with(this).load(print_preview_url).transition(DrawableTransitionOptions.withCrossFade()).into(iv_logo);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left: {
                finish();
            }
            break;
            case R.id.btn_save: {
                // Saving never downloads directly: it goes through the permission request, which
                // on grant starts request 21.
                doRequestPermission();
            }
            break;
        }
    }

    /**
     * Handles the result of request(21). A null result is ignored. A reply that is not JSON is
     * caught and printed; a bad "data" in a 200 reply tells the user the save failed.
     */
    @Override
    public void onSuccess(int type, Object object) {
        if (object != null) {
            switch (type) {
                case 21: {
                    try {
                        // The reply must be a String; a ClassCastException or JSONException here
                        // reaches the outer catch, which only prints the trace, so the user sees
                        // nothing.
                        JSONObject json = new JSONObject((String) object);
                        int code = json.getInt("code");
                        // 200 goes on to the status check, 358 means low balance, and any other
                        // code shows the server's "message" as a toast.
                        switch (code) {
                            case 200: {
                                //成功
                                try {
                                    //获取data的值
                                    String data_object = json.getString("data");
                                    // "data" holds JSON text, so getString returns it as a string
                                    // and it is parsed again to reach status and the inner data.
                                    JSONObject dataJson = new JSONObject(data_object);
                                    // An error status may come without the inner "data" object;
                                    // its errmsg is then optional.
                                    JSONObject innerData = dataJson.optJSONObject("data");
                                    // status is compared as a string; only "0" counts as success,
                                    // and any other value, including "1", takes the error branch.
                                    String status = dataJson.getString("status");
                                    if(status.equals("0")){
                                        String userPhone = sps.getPreferenceValue("userPhone", "");
                                        // If status is "0" but the inner "data" object is missing,
                                        // innerData is null and the resulting NullPointerException
                                        // ends in the catch below with the failure toast.
                                        String photo_key = innerData.getString("photo_key");
                                        JSONObject print_urls = innerData.getJSONObject("print_urls");
                                        JSONObject photo_urls = innerData.getJSONObject("photo_urls");
                                        // colorId is the key into both url maps. If that key is
                                        // absent, getString throws, the record is neither updated
                                        // nor downloaded, and the catch tells the user.
                                        String print_url = print_urls.getString(colorId);
                                        String photo_url = photo_urls.getString(colorId);
                                        // The record is written before the download starts, so it
                                        // keeps the new URLs even if the download or gallery
                                        // insert later fails.
                                        dbHelper.updateNew(userPhone, photo_key, photo_url, print_url);
                                        // Only the photo URL is downloaded; the print URL is
                                        // stored but not fetched.
                                        startDownload(photo_url);
                                    }else {
                                        String errmsg = "";
                                        if (innerData != null && innerData.has("errmsg")) {
                                            errmsg = innerData.getString("errmsg");
                                        }
                                        //如果外层有errmsg，则采用外层的报错信息
                                        if(dataJson.has("errmsg")){
                                            errmsg = dataJson.getString("errmsg");
                                        }
                                        // With no errmsg at either level the dialog opens with an
                                        // empty message.
                                        showNormalDialog(decode(errmsg));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                            case 358: {
                                showRechargeDialog(json.getString("message"));
                            }
                            break;
                            default: {
                                // If the reply has no "message", getString throws and the outer
                                // catch swallows it, so no toast appears.
                                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onFailure(int type, int responseCode, Object object) {

    }

    @Override
    public Object doInBackground(int type, String param) throws HttpException {
        switch (type) {
            case 21: {
                // The photo key comes from the field set in onCreate; any other type returns null.
                return action.photoMakeTake_New(photo_key);
            }
        }
        return null;
    }


    /**
     * 余额不足提示框
     */
    private void showRechargeDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImagePBResultNewActivity.this);
        builder.setTitle("提示");
        builder.setMessage(message);
        // Not cancelable, so the user must pick either the recharge button or cancel to close it.
        builder.setCancelable(false);
        builder.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userToken = sps.getPreferenceValue("tokenid", "");
                String userPhone = sps.getPreferenceValue("userPhone", "");
                // A missing token or phone number counts as logged out, so the user is sent to log
                // in instead of the recharge screen.
                if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(userPhone)) {
                    Intent intent = new Intent(ImagePBResultNewActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ImagePBResultNewActivity.this, RechargeNewActivity.class);
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    private void showNormalDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImagePBResultNewActivity.this);
        builder.setTitle("提示");
        builder.setMessage(message);
        // The listener is empty; tapping the button only closes the dialog.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    public static String decode(String unicodeStr) {
        if (unicodeStr == null) {
            return null;
        }
        StringBuffer retBuf = new StringBuffer();
        int maxLoop = unicodeStr.length();
        for (int i = 0; i < maxLoop; i++) {
            if (unicodeStr.charAt(i) == '\\') {
                if ((i < maxLoop - 5)
                        && ((unicodeStr.charAt(i + 1) == 'u') || (unicodeStr.charAt(i + 1) == 'U')))
                    try {
                        retBuf.append((char) Integer.parseInt(unicodeStr.substring(i + 2, i + 6), 16));
                        // Skips the "u" and four digits; the loop's i++ then moves past the whole
                        // six-character escape.
                        i += 5;
                    } catch (NumberFormatException localNumberFormatException) {
                        // On bad hex only the backslash is copied here; the "u" and the following
                        // characters are copied one by one in later iterations.
                        retBuf.append(unicodeStr.charAt(i));
                    }
                else
                    retBuf.append(unicodeStr.charAt(i));
            } else {
                retBuf.append(unicodeStr.charAt(i));
            }
        }
        return retBuf.toString();
    }


    //弹窗提示框，已保存到相册
    private void showTipsDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ImagePBResultNewActivity.this);
        builder.setTitle("提示");
        builder.setMessage("图片下载完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void startDownload(String url) {
        // A new dialog is built for each save, but it is shown only from onLoading, so nothing
        // appears until the first progress report.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("下载中, 请稍后...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        DownloadManager downloadManager = DownloadManager.getInstance(this);
        // The callback is set before addHandler is given the URL, so it is in place before the
        // download is added.
        downloadManager.setDownLoadCallback(new DownLoadCallback() {
            @Override
            public void onLoading(String baseUrl, int bytesWritten, int totalSize) {
                super.onLoading(baseUrl, bytesWritten, totalSize);
                Logger.e("xxx", "bytesWritten/totalSize=" + bytesWritten + "/" + totalSize);
                // Max and progress are both byte counts, so the bar fills as bytesWritten
                // approaches totalSize.
                mProgressDialog.setMax(totalSize);
                mProgressDialog.show();
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(bytesWritten);
            }

            @Override
            public void onSuccess(String baseUrl, String filePath) {
                super.onSuccess(baseUrl, filePath);
                try {
                    mProgressDialog.dismiss();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int outWidth = displayMetrics.widthPixels;
                    int outHeight = displayMetrics.heightPixels;
                    // The file is decoded to fit the screen size in pixels, not at its stored
                    // size.
                    Bitmap bitmap = FileToBitmap.getBitmapFromFile(new File(filePath), outWidth, outHeight);
                    //保存到相册
                    String titleDate = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    // insertImage reports failure by returning null; turning that into an
                    // IOException sends it to the catch below with the failure toast.
                    if (MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, titleDate, "") == null) {
                        throw new IOException("insertImage failed");
                    }
                    showTipsDialog();
                } catch (Exception e) {
                    // Any failure while decoding or inserting into the gallery skips the
                    // completion dialog and tells the user.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String baseUrl, String error_msg) {
                super.onFailure(baseUrl, error_msg);
                Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();
                Logger.e("xxx", "onFailure=" + baseUrl + "/" + error_msg);
                mProgressDialog.dismiss();
            }

        });
        downloadManager.addHandler(url);
    }


    public void doRequestPermission() {
        // Below Android 6.0 storage permission is granted at install, so the request starts right
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            EasyPermission.build()
                    .setContext(ImagePBResultNewActivity.this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.保存排版后的证件照到相册时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                            // On denial nothing else runs, so request 21 is not sent and nothing
                            // is saved.
                            super.onPermissionsDismiss(requestCode, permissions);
                        }
                    }).requestPermission();
        }else {
            doPassPermission();
        }
    }

    //获得权限
    public void doPassPermission() {
        // Starts request type 21; its reply is handled by the type 21 case in onSuccess.
        request(21);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to the library, so onPermissionsAccess or
        // onPermissionsDismiss is called.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, ImagePBResultNewActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1001:
                // Only results for request code 1001 are passed to the permission helper; other
                // codes get only the superclass handling.
                EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }
}
