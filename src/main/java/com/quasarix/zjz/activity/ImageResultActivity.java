/*
 * Shows a finished ID photo loaded from the "url" extra and offers two actions on it. Saving asks
 * for storage permission on API 23 and above. It then downloads the image through DownloadManager
 * with a horizontal progress dialog and inserts it into the system gallery. Layout either opens
 * the print preview straight away from an existing remark1 URL, or asks for 5- or 6-inch paper and
 * sends request 22 through doInBackground. On success it stores the returned preview URL through
 * DBHelper and opens ImagePBResultNewActivity, and paper must be set before startPB runs because
 * the background request reads it.
 */
package com.quasarix.zjz.activity;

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
import com.quasarix.zjz.activity.newVersion.ImagePBResultNewActivity;
import com.quasarix.zjz.activity.newVersion.RechargeNewActivity;
import com.quasarix.zjz.util.FileToBitmap;
import com.quasarix.zjz.util.PreventDoubleClickUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.StatusBarCompat;
import com.quasarix.zjz.util.local.DBHelper;
import com.quasarix.zjz.util.log.Logger;
import com.quasarix.zjz.util.network.download.DownLoadCallback;
import com.quasarix.zjz.util.network.download.DownloadManager;
import com.quasarix.zjz.util.network.http.HttpException;
import com.quasarix.zjz.widgets.DialogMaker;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ImageResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_base_title;
    /**
     * srcPath holds the "url" extra; it is the image shown in iv_logo, the download source for
     * saving and the key passed to updateRemark1. remark1 carries a stored layout preview URL, and
     * paper is filled only by the paper picker.
     */
    private String srcPath, name, size, sizeid, retResult, remark1, colorId, photo_key, paper;
    private Button btn_save, btn_pb;
    /**
     * Read from the "type" extra with 0 as default; only the value 1 changes behaviour, making the
     * layout button reuse remark1 instead of requesting a new layout.
     */
    private int type = 0;
    private SharedPreferencesSettings sps;
    private DBHelper dbHelper;
    private ImageView iv_logo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_detail);
        ZZApplication.getInstance().addActivity(this);
        dbHelper = new DBHelper(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        btn_pb = findViewById(R.id.btn_pb);
        btn_pb.setOnClickListener(this);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        srcPath = intent.getStringExtra("url");
        sizeid = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        size = intent.getStringExtra("size");
        colorId = intent.getStringExtra("colorId");
        photo_key = intent.getStringExtra("photo_key");
        remark1 = intent.getStringExtra("remark1");
        // With type 1 the layout button is shown only when remark1 holds a URL, since onClick then
        // has nothing else to open; any other type always shows it and goes through the paper
        // picker. The first setVisibility in this branch is immediately overridden by the if/else
        // below it.
        if (type == 1) {
            btn_pb.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(remark1)) {
                btn_pb.setVisibility(View.GONE);
            } else {
                btn_pb.setVisibility(View.VISIBLE);
            }
        } else {
            btn_pb.setVisibility(View.VISIBLE);
        }
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText("证件照制作结果");
        iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        // Glide fetches srcPath asynchronously and cross-fades it into the preview; saving later
        // downloads the same URL again through DownloadManager.
        Glide.with(this).load(srcPath).transition(DrawableTransitionOptions.withCrossFade()).into(iv_logo);
    }

    @Override
    public void onClick(View v) {
        // Save goes through the permission request first, while the layout button is throttled by
        // PreventDoubleClickUtil so a fast double tap neither opens two pickers nor starts two
        // requests.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_save:
                doRequestPermission();
                break;
            case R.id.btn_pb:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    // For type 1 the stored preview URL is reused and no network request is made;
                    // an empty remark1 does nothing here, matching the button being hidden in that
                    // case.
                    if (type == 1) {
                        if (!TextUtils.isEmpty(remark1)) {
                            Intent intent = new Intent(ImageResultActivity.this, ImagePBResultNewActivity.class);
                            intent.putExtra("print_preview_url", remark1);
                            intent.putExtra("photo_key", photo_key);
                            intent.putExtra("colorId", colorId);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        final String[] items = {"5寸相纸", "6寸相纸"};
                        AlertDialog.Builder listDialog =
                                new AlertDialog.Builder(ImageResultActivity.this);
                        listDialog.setTitle("请选择相纸");
                        listDialog.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which 下标从0开始
                                switch (which) {
                                    case 0:
                                        paper = "inch5";
                                        startPB();
                                        break;
                                    case 1:
                                        paper = "inch6";
                                        startPB();
                                        break;
                                }
                            }
                        });
                        listDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Shows the loading dialog and starts request 22; both onSuccess and onFailure dismiss it, so
     * each outcome of that request clears it.
     */
    public void startPB() {
        DialogMaker.showProgressDialog(ImageResultActivity.this, getResources().getString(R.string.text_load), false);
        request(22);
    }

    @Override
    public Object doInBackground(int requestId, String pid) throws HttpException {
        Object o = null;
        switch (requestId) {
            case 22:
                o = action.photoArrange(photo_key, paper);
                break;
        }
        return o;
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        DialogMaker.dismissProgressDialog();
        if (result != null) {
            switch (requestId) {
                case 22:
                    try {
                        // result is cast to String, so the background action must hand back the
                        // raw response body.
                        JSONObject jsonObject = new JSONObject((String) result);
                        int code = jsonObject.getInt("code");
                        switch (code) {
                            case 200:
                                try {
                                    String message = "";
                                    // The payload is read with getString and parsed again, so it
                                    // is expected as JSON text inside the outer object.
                                    String data = jsonObject.getString("data");
                                    JSONObject dataJson = new JSONObject(data);
                                    JSONObject innerData = dataJson.optJSONObject("data");
                                    String status = dataJson.getString("status");
                                    // On status "0" the preview URL comes from the inner "result";
                                    // if the inner object is missing, getString throws and the
                                    // inner catch shows the layout failure toast.
                                    if (status.equals("0")) {
                                        String url = innerData.getString("result");
                                        String tokenId = sps.getPreferenceValue("tokenid", "");
                                        String userPhone = sps.getPreferenceValue("userPhone", "");
                                        // The row is keyed by userPhone only when both tokenid and
                                        // userPhone are saved, the pair LoginActivity writes on
                                        // login; otherwise the stored uuid is used. Either way the
                                        // row for srcPath gets the new URL before the preview
                                        // opens.
                                        if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(userPhone)) {
                                            String uuid = sps.getPreferenceValue("uuid", "");
                                            dbHelper.updateRemark1(uuid, srcPath, url);
                                        } else {
                                            dbHelper.updateRemark1(userPhone, srcPath, url);
                                        }
                                        Intent intent = new Intent(ImageResultActivity.this, ImagePBResultNewActivity.class);
                                        intent.putExtra("print_preview_url", url);
                                        intent.putExtra("photo_key", photo_key);
                                        intent.putExtra("colorId", colorId);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        if (innerData != null && innerData.has("errmsg")) {
                                            message = innerData.getString("errmsg");
                                        }
                                        if (dataJson.has("errmsg")) {
                                            message = dataJson.getString("errmsg");
                                        }
                                        showNormalDialog(decode(message));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(ImageResultActivity.this, "排版失败", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // 358 is the only code routed to the recharge dialog, which shows the
                            // server's message and leads to recharge or login.
                            case 358:
                                showRechargeDialog(jsonObject.getString("message"));
                                break;
                            default:
                                Toast.makeText(ImageResultActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must pick a button.
     * The positive button checks the same tokenid and userPhone preferences as onSuccess: without
     * both it opens LoginActivity instead of RechargeNewActivity.
     */
    private void showRechargeDialog(String msg) {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(ImageResultActivity.this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(msg);
        normalDialog.setCancelable(false);
        normalDialog.setPositiveButton("去开通",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String auth = sps.getPreferenceValue("tokenid", "");
                        String userPhone = sps.getPreferenceValue("userPhone", "");
                        if (TextUtils.isEmpty(auth) || TextUtils.isEmpty(userPhone)) {
                            Intent intent = new Intent(ImageResultActivity.this, LoginActivity.class);
                            ImageResultActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(ImageResultActivity.this, RechargeNewActivity.class);
                            ImageResultActivity.this.startActivity(intent);
                        }
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.show();
    }

    @Override
    public void onFailure(int requestId, int HttpStatusCode, Object result) {
        DialogMaker.dismissProgressDialog();
    }

    /**
     * Message dialog for layout errors; the positive listener is empty because an AlertDialog
     * button already closes the dialog when tapped.
     */
    private void showNormalDialog(String msg) {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(ImageResultActivity.this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        normalDialog.show();
    }

    // Turns \\uXXXX escape sequences into the characters they stand for
    public static String decode(String theString) {
        // Null gives null and an empty string gives an empty string; the output buffer is sized at
        // twice the input length up front.
        if (theString == null)
            return null;
        int len = theString.length();
        int bufLen = len * 2;
        StringBuffer outBuffer = new StringBuffer(bufLen);
        for (int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);
            if (aChar == '\\') {
                if (x < len - 5) {
                    char next = theString.charAt(x + 1);
                    if (next == 'u' || next == 'U') {
                        try {
                            int value = Integer.parseInt(theString.substring(x + 2, x + 6), 16);
                            outBuffer.append((char) value);
                            x = x + 5;
                            continue;
                        } catch (NumberFormatException e) {
                            outBuffer.append(aChar);
                            continue;
                        }
                    }
                }
                // A backslash not followed by u or U, or too close to the end for four digits, is
                // copied unchanged.
                outBuffer.append(aChar);
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }

    /**
     * Confirms the saved image; it uses the framework AlertDialog builder rather than the
     * AppCompat one used elsewhere, and its button only closes it.
     */
    private void showTipsDialog() {
        android.app.AlertDialog.Builder iconDialog = new android.app.AlertDialog.Builder(ImageResultActivity.this);
        iconDialog.setTitle("提示");
        iconDialog.setMessage("图片下载完成，已保存到手机相册");
        iconDialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        iconDialog.show();

    }

    /**
     * Created anew on each save in doPassPermission and shown only when the first progress
     * callback arrives; the download success and failure callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog;

    public void doRequestPermission() {
        // Below API 23 storage permissions are granted at install time, so the download starts
        // directly. On newer versions it starts only after both permissions are granted, and a
        // refusal just leaves the screen as it is. Request code 1001 is checked again in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(ImageResultActivity.this)
                    .mRequestCode(1001)
                    .mPerms(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明",
                            "1.保存证件照到相册时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> refusedPermissions) {
                            super.onPermissionsDismiss(requestCode, refusedPermissions);
                        }
                    })
                    .requestPermission();
        } else {
            doPassPermission();
        }
    }

    public void doPassPermission() {
        // The dialog is not cancelable, so it stays until the download's onSuccess or onFailure
        // dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("下载中, 请稍后...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        DownloadManager downloadManager = DownloadManager.getInstance(this);
        downloadManager.setDownLoadCallback(new DownLoadCallback() {

            @Override
            public void onLoading(String url, int bytesWritten, int totalSize) {
                super.onLoading(url, bytesWritten, totalSize);
                Logger.e("xxx", "bytesWritten/totalSize=" + bytesWritten + "/" + totalSize);
                // The maximum is set again on every progress callback from the reported totalSize,
                // and show is called each time so the dialog appears with the first event.
                mProgressDialog.setMax(totalSize);
                mProgressDialog.show();
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(bytesWritten);
            }

            @Override
            public void onSuccess(String url, String filePath) {
                super.onSuccess(url, filePath);
                try {
                    mProgressDialog.dismiss();
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The screen width and height are passed to FileToBitmap as bounds for
                    // decoding the downloaded file.
                    int width = dm.widthPixels,
                            height = dm.heightPixels;
                    Bitmap bitmap = FileToBitmap.getBitmapFromFile(new File(filePath), width, height);
                    String fileName = (System.currentTimeMillis()) + ".jpg";
                    // The file name comes from the current millis, so repeated saves get distinct
                    // names. If decoding or inserting fails, the catch skips the completion
                    // dialog and tells the user.
                    if (MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, fileName, "") == null) {
                        throw new IOException("insertImage failed");
                    }
                    showTipsDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String url, String strMsg) {
                super.onFailure(url, strMsg);
                // The message from the download layer is shown unchanged before the dialog is
                // closed.
                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
                Logger.e("xxx", "onFailure=" + url + "/" + strMsg);
                mProgressDialog.dismiss();
            }
        });

        // srcPath, the same URL shown in the preview, is handed to the download manager after the
        // callback above is installed.
        downloadManager.addHandler(srcPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to EasyPermissionHelper so the result object registered
        // in doRequestPermission can be reached.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001, the code used in doRequestPermission, is forwarded to
        // EasyPermissionHelper.
        if (requestCode == 1001) EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
