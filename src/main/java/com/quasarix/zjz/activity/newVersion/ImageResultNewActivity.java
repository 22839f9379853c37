/*
 * Shows a finished ID photo preview and offers two follow-ups: laying it out on 5- or 6-inch print
 * paper, or saving it to the gallery. The layout path picks a paper in a dialog and calls
 * WXAIPhotoAPI.arrange in a CallbackAsyncTask with the photo_key from the launching intent. On
 * status "0" it hands the returned result URL to ImagePBResultNewActivity. The save path asks for
 * storage permissions and then issues request(21), which doInBackground answers with
 * action.photoMakeTake_New. onSuccess stores the returned URLs through DBHelper, and startDownload
 * fetches the image and inserts it into MediaStore. The fields paper and retResult carry state
 * between the dialog, the background run and the result handler, and colorId from the intent
 * selects which URLs are used.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.activity.BaseActivity;
import com.quasarix.zjz.activity.LoginActivity;
import com.quasarix.zjz.util.CallbackAsyncTask;
import com.quasarix.zjz.util.FileToBitmap;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.StatusBarCompat;
import com.quasarix.zjz.util.WXAIPhotoAPI;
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

public class ImageResultNewActivity extends BaseActivity implements View.OnClickListener{
    private ImageView iv_left,iv_logo;
    private Button btn_save,btn_pb;
    private SharedPreferencesSettings sps;
    private DBHelper dbHelper;
    private TextView tv_base_title;
    private String preview_url,photo_key,print_preview_url;
    /**
     * Written by the background half of startPB and read afterwards in OnPostExecute; null marks a
     * request that threw.
     */
    private String retResult;
    private ProgressDialog mProgressDialog;
    private String  colorId;
    private int type = 0;
    /**
     * Paper size passed to arrange; it starts as "inch5", and the paper dialog overwrites it just
     * before each startPB call it makes.
     */
    String paper= "inch5";
    /**
     * Reads preview_url, photo_key and colorId from the launching intent and shows only
     * preview_url, loaded by Glide with a cross-fade. colorId is later used as a JSON key, so a
     * value with no matching key ends in the save-failed toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_detail_new);

        ZZApplication.getInstance().addActivity(this);
        dbHelper = new DBHelper(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);

        btn_pb = findViewById(R.id.btn_pb);
        btn_pb.setOnClickListener(this);
        print_preview_url = getIntent().getStringExtra("print_preview_url");
        preview_url = getIntent().getStringExtra("preview_url");
        photo_key = getIntent().getStringExtra("photo_key");
        colorId = getIntent().getStringExtra("colorId");
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText("证件照制作结果");

        iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        Glide.with(this).load(preview_url).transition(new DrawableTransitionOptions().crossFade()).into(iv_logo);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The list index decides the paper: 0 picks "inch5" and 1 picks "inch6", and each
            // choice starts the layout at once. Dismissing the dialog without a choice does
            // nothing.
            case R.id.btn_pb:
                final String[] items = {"5寸相纸", "6寸相纸"};
                AlertDialog.Builder builder = new AlertDialog.Builder(ImageResultNewActivity.this);
                builder.setTitle("请选择相纸");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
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
                builder.show();
                break;
            // Saving goes through the permission flow first; the server request only starts from
            // doPassPermission.
            case R.id.btn_save:
                doRequestPermission();
                break;
            case R.id.iv_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the layout request off the UI thread and handles its reply afterwards; the two halves
     * share data only through the retResult field.
     */
    public void startPB(){
        final WXAIPhotoAPI api = new WXAIPhotoAPI();
        new CallbackAsyncTask(this, true){

            @Override
            public void run() {
                try {
                    // Any exception is reduced to a null retResult, so OnPostExecute handles every
                    // failure in one place.
                    retResult = api.arrange(paper,photo_key);
                } catch (Exception e) {
                    e.printStackTrace();
                    retResult = null;
                }
            }

            @Override
            public void OnPostExecute() {
                try {
                    // A failed request, parse errors or a missing field all end in the catch
                    // below, which tells the user.
                    JSONObject jStr = new JSONObject(retResult);
                    JSONObject jData = jStr.optJSONObject("data");

                    // Status "0" is success, and data.result is then the print preview URL. This
                    // activity finishes after starting the next one, so back navigation skips it.
                    if (jStr.getString("status").equals("0")) {
                        String result = jData.getString("result");

                        Intent intent = new Intent(ImageResultNewActivity.this,ImagePBResultNewActivity.class);
                        intent.putExtra("print_preview_url",result);
                        intent.putExtra("photo_key",photo_key);
                        intent.putExtra("colorId",colorId);
                        startActivity(intent);
                        finish();
                    } else {
                        // The top-level errmsg is checked last, so when both levels carry one it
                        // wins; with neither, the dialog shows an empty message.
                        String errMsg = "";
                        if (jData != null && jData.has("errmsg")) {
                            errMsg = jData.getString("errmsg");
                        }
                        if (jStr.has("errmsg")) {
                            errMsg = jStr.getString("errmsg");
                        }
                        showNormalDialog(decode(errMsg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ImageResultNewActivity.this, "排版失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Request code 21 is the one doPassPermission issues; any other code yields null, which
     * onSuccess ignores.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        if(requestCode == 21){
            return action.photoMakeTake_New(photo_key);
        }
        return null;
    }

    /**
     * Handles the reply to request 21 in two layers: an outer envelope with an integer code and a
     * message, and a "data" string holding a second JSON document with status, data and errmsg.
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null && requestCode == 21) {
            try {
                String json = (String) result;
                JSONObject jinfo = new JSONObject(json);
                // Code 200 goes on to the inner document, 358 opens the recharge dialog with the
                // server message, and any other code only shows that message as a toast. If the
                // envelope itself fails to parse, the error is only logged.
                int code = jinfo.getInt("code");
                if(code == 200) {
                    try {
                        String resultStr = jinfo.getString("data");
                        JSONObject jStr = new JSONObject(resultStr);
                        // An error status may come without "data"; its errmsg is then optional.
                        JSONObject jData = jStr.optJSONObject("data");

                        if (jStr.getString("status").equals("0")) {
                            String userPhone = sps.getPreferenceValue("userPhone", "");
                            // This local photo_key, taken from the reply, shadows the field for
                            // the rest of the block.
                            String photo_key = jData.getString("photo_key");
                            JSONObject print_urls = jData.getJSONObject("print_urls");
                            JSONObject photo_urls = jData.getJSONObject("photo_urls");
                            // colorId from the intent picks the entry in both URL maps; a missing
                            // key throws and is caught below, which tells the user.
                            String download_url = print_urls.getString(colorId);
                            String preview_url = photo_urls.getString(colorId);

                            // The URLs are written through updateNew before the download starts,
                            // so they are kept even if the download then fails.
                            dbHelper.updateNew(userPhone, photo_key, preview_url, download_url);
                            startDownload(preview_url);
                        } else {
                            String errMsg = "";
                            if (jData != null && jData.has("errmsg")) {
                                errMsg = jData.getString("errmsg");
                            }
                            if (jStr.has("errmsg")) {
                                errMsg = jStr.getString("errmsg");
                            }
                            showNormalDialog(decode(errMsg));
                        }


                    } catch (Exception e) {
                        // Any failure inside the inner document ends here with the save-failed
                        // toast, including a null data object on status "0".
                        e.printStackTrace();
                        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                }else if(code == 358){
                    showRechargeDialog(jinfo.getString("message"));
                }
                else {
                    Toast.makeText(this,jinfo.getString("message"),Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {

    }
    /**
     * Builds a non-cancelable horizontal progress dialog, registers callbacks on the
     * DownloadManager instance, then starts the download of uri. The dialog is not shown until the
     * first progress callback arrives.
     */
    public void startDownload(final String uri){
        //初始化ProgressDialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("下载中, 请稍后...");
        //设置进度条风格，风格为长形
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //设置ProgressDialog 是否可以按退回按键取消
        mProgressDialog.setCancelable(false);
        // The callback is set before addHandler, so it is in place when the download for uri
        // begins.
        final DownloadManager downloadManager = DownloadManager.getInstance(this);
        downloadManager.setDownLoadCallback(new DownLoadCallback() {
            @Override
            public void onLoading(String url, int sofar, int total) {
                super.onLoading(url, sofar, total);
                Logger.e("xxx","bytesWritten/totalSize="+sofar+"/"+total);
                // The max is reset from total on every progress event, so the bar follows the
                // reported size; for example, sofar 512 of total 2048 fills a quarter. show is
                // repeated each time, and on a dialog already showing it leaves the dialog up.
                mProgressDialog.setMax(total);
                mProgressDialog.show();
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(sofar);
            }

            @Override
            public void onSuccess(String url, String filePath) {
                super.onSuccess(url, filePath);
                //下载完成，保存到相册
                try {
                    mProgressDialog.dismiss();

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    //获得窗口宽度
                    int widthPixels = dm.widthPixels;
                    //获得窗口高度
                    int heightPixels = dm.heightPixels;
                    File mFile = new File(filePath);
                    // The file is decoded with the window's width and height passed to
                    // FileToBitmap as bounds.
                    Bitmap bitMap = FileToBitmap.getBitmapFromFile(mFile,widthPixels,heightPixels);

                    // A millisecond timestamp names the gallery entry, so repeated saves get
                    // different names.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    // insertImage reports failure by returning null rather than throwing, so the
                    // null is turned into an IOException to reach the same catch as decode errors.
                    if (MediaStore.Images.Media.insertImage(getApplicationContext()
                            .getContentResolver(), bitMap, fileName, "") == null) {
                        throw new IOException("insertImage failed");
                    }

                    showTipsDialog();
                }catch (Exception e){
                    // Any decode or save failure skips the success tip and tells the user.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(String url, String strMsg) {
                super.onFailure(url, strMsg);
                // The download manager's message is shown as is, and the dialog is dismissed even
                // if no progress event ever showed it.
                Toast.makeText(getApplicationContext(),strMsg, Toast.LENGTH_SHORT).show();
                Logger.e("xxx","onFailure="+url+"/"+strMsg);
                mProgressDialog.dismiss();
            }
        });
        downloadManager.addHandler(uri);
    }

    /**
     * Shown for reply code 358; back presses cannot dismiss it, so the user must pick recharge or
     * cancel.
     */
    private void showRechargeDialog(final String content) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(ImageResultNewActivity.this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(content);
        normalDialog.setCancelable(false);
        normalDialog.setPositiveButton("去充值",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String access_token = sps.getPreferenceValue("tokenid", ""); // 取得标识值
                        String userPhone = sps.getPreferenceValue("userPhone", ""); // 取得标识值
                        // Both the stored token and the phone must be non-empty to open recharge;
                        // if either is missing, the user is sent to login instead.
                        if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(userPhone)) {
                            Intent i = new Intent(ImageResultNewActivity.this,LoginActivity.class);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(ImageResultNewActivity.this,RechargeNewActivity.class);
                            startActivity(i);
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
        // 显示
        normalDialog.show();
    }

    /**
     * Plain message box; its OK listener is empty because AlertDialog buttons close the dialog by
     * default.
     */
    private void showNormalDialog(final String content) {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(content);
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // 显示
        normalDialog.show();
    }

    public static String decode(String unicodeStr) {
        if (unicodeStr == null) {
            return null;
        }
        // 记录unicode字符缓冲区
        StringBuffer utfBuff = new StringBuffer();
        int len = unicodeStr.length();
        for (int i = 0; i < len; i++) {
            if (unicodeStr.charAt(i) == '\\') {
                if ((i < len - 5) && ((unicodeStr.charAt(i + 1) == 'u')
                        || (unicodeStr.charAt(i + 1) == 'U'))) {
                    try {
                        utfBuff.append((char) Integer.parseInt(
                                unicodeStr.substring(i + 2, i + 6), 16));
                        // Skips the u and the four digits; the loop's own increment then moves
                        // past the last of them.
                        i += 5;
                    } catch (NumberFormatException localNumberFormatException) {
                        utfBuff.append(unicodeStr.charAt(i));
                    }
                } else {
                    utfBuff.append(unicodeStr.charAt(i));
                }
            } else {
                utfBuff.append(unicodeStr.charAt(i));
            }
        }
        return utfBuff.toString();
    }

    ///弹窗
    private void showTipsDialog() {
        // Uses the platform android.app.AlertDialog builder rather than the AppCompat one used
        // above; its button only closes the dialog.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ImageResultNewActivity.this);
        builder.setTitle("提示");
        builder.setMessage("图片下载完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**

     * Android 6.0 权限请求结果回调

     *

     * @param requestCode requestCode

     * @param permissions permissions

     * @param grantResults grantResults

     */

    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the results to EasyPermissionHelper so that the EasyPermissionResult given in
        // doRequestPermission is invoked.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults,this);

    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // 1001 matches the mRequestCode set in doRequestPermission; this is the return from
            // the app details page that setAutoOpenAppDetails(true) can open after a denial.
            case 1001:

                EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data); // 回调到这里了

                break;

        }

    }

    /**
     * Below Android 6.0, storage permissions are granted at install, so the request is skipped and
     * saving proceeds directly. On newer versions, only a full grant reaches doPassPermission; a
     * denial stops the save with no further message from this class.
     */
    public void doRequestPermission(){

        /** 这里根据需要，请求所需要的权限，没有权限就进行申请，已经留过就不在申请 */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            EasyPermission.build()

                    .setContext(this) // 请求权限的上下文，一般传递Activity、Fragment或FragmentActivity

                    .mRequestCode(1001) // 设置请求码

                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) // 设置请求的权限

                    .setAutoOpenAppDetails(true) // 是否自动打开对应应用详情页面：true:被拒绝时，自动打开应用详情页面。

                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.保存证件照到相册时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))

                    .mResult(new EasyPermissionResult() { // 请求结果监听

                        /**

                         * 成功访问, 已授权
                         *
                         * @param requestCode requestCode
                         */

                        @Override

                        public void onPermissionsAccess(int requestCode) {

                            super.onPermissionsAccess(requestCode);

                            doPassPermission();

                        }

                        /**

                         * 禁止访问, 有一个或多个权限拒绝
                         *
                         * @param requestCode requestCode
                         * @param mDismissPermission 拒绝的权限
                         */

                        @Override

                        public void onPermissionsDismiss(int requestCode, @NonNull List<String> mDismissPermission) {

                            super.onPermissionsDismiss(requestCode, mDismissPermission);

                        }

                    }) // 实现 requestPermission方法会默认判断权限

                    .requestPermission();

        } else {

            doPassPermission();

        }

    }

    /**

     * 通过权限后的处理需要写在这里

     */

    public void doPassPermission(){

       // Starts the request that doInBackground and onSuccess handle under code 21, which fetches
       // the rendered photo for photo_key.
       request(21);

    }
}
