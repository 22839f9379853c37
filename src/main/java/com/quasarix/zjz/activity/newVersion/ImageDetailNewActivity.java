/*
 * Builds an ID photo from a picked or captured picture. onCreate takes the spec id, name and size
 * from the intent, and the radio group sets the background colour key. Tapping the picture asks
 * for permissions and opens the Matisse picker, whose result reaches onActivityResult and then
 * dealwithPhoto, which stores srcPath and shows the preview. Tapping make checks login and
 * srcPath, Base64-encodes the file and runs request 20. Its nested JSON reply is parsed in
 * onSuccess, saved through DBHelper and handed to ImageResultNewActivity. colorId is read both
 * when the request is built and when the reply is parsed, so both reads use the same key.
 */
package com.quasarix.zjz.activity.newVersion;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.activity.BaseActivity;
import com.quasarix.zjz.activity.LoginActivity;
import com.quasarix.zjz.util.ImageUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.StatusBarCompat;
import com.quasarix.zjz.util.UriUtils;
import com.quasarix.zjz.util.WXAIPhotoAPI;
import com.quasarix.zjz.util.local.DBHelper;
import com.quasarix.zjz.util.network.http.HttpException;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ImageDetailNewActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_base_title,tv_target;
	private ImageView iv_left;

	private SharedPreferencesSettings sps;
	private DBHelper dbHelper;

	ImageView iv_logo;
	String srcPath;

	String imageBase64;

	Button btn_make;

	/**
	 * Is sent to the server and also used as the key into the returned preview URL maps, so it has
	 * to match keys that the server returns.
	 */
	String colorId = "blue";
	String id="1";
	String name="",size="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detai_new);
		ZZApplication.getInstance().addActivity(this);
		sps = new SharedPreferencesSettings(this);
		StatusBarCompat.setStatusBarColor(this, Color.WHITE);
		StatusBarCompat.changeToLightStatusBar(this);
		dbHelper = new DBHelper(this);

		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		size = getIntent().getStringExtra("size");
		tv_target = findViewById(R.id.tv_target);
		tv_target.setText("目标："+name+"("+size+")\n"+
				"1.拍照最好选简单的背景（如白墙），光线充足，可让人辅助拍照；\n" +
				"2.在选择照片或拍照时，需要用到相册访问权限和拍照权限，禁止权限将导致功能无法正常使用。");

		tv_base_title = findViewById(R.id.tv_base_title);
		tv_base_title.setText("证件照制作");
		iv_left = findViewById(R.id.iv_left);
		iv_left.setOnClickListener(this);
		iv_logo = findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(this);
		btn_make = findViewById(R.id.btn_make);
		btn_make.setOnClickListener(this);

		RadioGroup radioGroup = findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current checked id rather than the checkedId argument; an
				// unmatched id leaves colorId as it was.
				switch (group.getCheckedRadioButtonId()){
					case R.id.radioGroupButton0:
						colorId = "blue";
						break;
					case R.id.radioGroupButton1:
						colorId = "red";
						break;
					case R.id.radioGroupButton2:
						colorId = "white";
						break;
					case R.id.radioGroupButton3:
						colorId = "blue_gradual";
						break;
					case R.id.radioGroupButton4:
						colorId = "red_gradual";
						break;
					case R.id.radioGroupButton5:
						colorId = "gray_gradual";
						break;
				}
			}
		});

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.iv_logo:
				doRequestPermission();
				break;

			case R.id.btn_make:
				String token = sps.getPreferenceValue("tokenid", "");
				String phone = sps.getPreferenceValue("userPhone", "");
				// Both a token and a phone must be stored; otherwise the login screen opens and
				// nothing is uploaded.
				if(TextUtils.isEmpty(token) || TextUtils.isEmpty(phone)){
					startActivity(new Intent(ImageDetailNewActivity.this, LoginActivity.class));
				}else{
					// srcPath is only set by dealwithPhoto, so a photo has to be picked before
					// making.
					if(TextUtils.isEmpty(srcPath)){
						showNormalDialog("请选择照片上传或拍照");
						return;
					}
					WXAIPhotoAPI wxaiPhotoAPI = new WXAIPhotoAPI();
					File file = new File(srcPath);

					Bitmap bitmap = wxaiPhotoAPI.file2Bitmap(file.getAbsolutePath());
					imageBase64 = wxaiPhotoAPI.bitmap2StrByBase64(bitmap);
					String fileName= file.getName();
					// Takes the text after the last dot, for example "a.b.jpg" gives "jpg"; a name
					// with no dot gives lastIndexOf -1 and so the whole name.
					photoType = fileName.substring(fileName.lastIndexOf(".") + 1).replace(".", "");

					// Code 20 selects the matching branch in both doInBackground and onSuccess.
					request(20);
				}
				break;

			case R.id.iv_left:
				finish();
				break;
		}
	}


	private void showNormalDialog(String message) {
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(
				this);
		normalDialog.setTitle("提示");
		normalDialog.setMessage(message);
		normalDialog.setPositiveButton("好的",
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
	 * 获取返回的图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // 1 is the code passed to Matisse forResult, and 1001 is the code given to EasyPermission.
	    switch (requestCode){
	    	case 1:
	    		// data is null when the picker is cancelled; only the first Uri is used because
	    		// maxSelectable is 1.
	    		if(data!=null){
					List<Uri> uris = Matisse.obtainResult(data);
					String realFilePath = UriUtils.getRealFilePath(this, uris.get(0));
					dealwithPhoto(realFilePath);
	    		}
				break;
			case 1001:
				EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	    		break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 80 and decodes it again; returns null for a null or
	 * recycled input or when any step throws.
	 */
	private Bitmap qualityBitmap(Bitmap bitmap) {
		if(bitmap==null || bitmap.isRecycled()){
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80 , baos);
			byte[] bits = baos.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(bits, 0, bits.length);
		} catch (Exception e) {
			return null;
		}
		return bitmap;
	}

	/**
	 * srcPath and the preview change only if ImageUtil.bitmapFactory returns without throwing;
	 * otherwise the earlier photo stays selected.
	 */
	public void dealwithPhoto(String filePath) {
		try {
			ImageUtil imageUtil = new ImageUtil();
			imageUtil.bitmapFactory(this, filePath);

			this.srcPath = filePath;
			Glide.with(this).load(filePath).transition(DrawableTransitionOptions.withCrossFade()).into(iv_logo);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}




	@Override
	public Object doInBackground(int requestCode, String id)
			throws HttpException {
		switch (requestCode) {

			case 20:
				// Uses the spec id field from the intent, not the id parameter.
				return action.photoMakePreview_New(photoType,imageBase64,this.id,colorId,"1.5");
		}
		return null;
	}


	String photoType;


	@Override
	public void onSuccess(int requestCode, Object obj) {
		if (obj == null)
			return;
		switch (requestCode) {
			case 20:
				try {
					String result = (String) obj;
					JSONObject obj_r = new JSONObject( result );
					int code = obj_r.getInt("code");
					// When the outer code is not 200, the method returns without telling the user.
					if(code!=200){
						return;
					}
					try {
						// "data" holds a JSON string that is parsed a second time; inside it,
						// status "0" means success and the nested "data" object holds the results.
						String data = obj_r.getString("data");
						obj_r = new JSONObject( data );
						JSONObject info = obj_r.optJSONObject("data");

						boolean status = obj_r.getString("status").equals("0");
						if (!status) {
							// If both levels carry errmsg, the outer object's message overrides
							// the one in info; the result is then unescaped by decode.
							String message = "";
							if(info != null && info.has("errmsg")){
								message = info.getString("errmsg");
							}
							if(obj_r.has("errmsg")){
								message = obj_r.getString("errmsg");
							}
							message = decode( message );
							showNormalDialog(message);
							return;
						} else {
							String phone = sps.getPreferenceValue("userPhone", "");
							String photo_key = info.getString("photo_key");
							JSONObject jsonPrintObject = info.getJSONObject("print_preview_urls");
							JSONObject jsonPhotoObject = info.getJSONObject("preview_urls");
							// getString throws if the chosen colour has no URL. The catch below
							// then tells the user, and the screen stays as is.
							String print_preview_url = jsonPrintObject.getString(colorId);
							String preview_url = jsonPhotoObject.getString(colorId);

							// The record is saved before the result screen starts, so it remains
							// even if that screen fails.
							dbHelper.insertNew(phone,id,name,size,colorId,preview_url,photo_key,print_preview_url);

							Intent intent = new Intent(this,ImageResultNewActivity.class);
							intent.putExtra("colorId",colorId);
							intent.putExtra("preview_url",preview_url);
							intent.putExtra("print_preview_url",print_preview_url);
							intent.putExtra("photo_key",photo_key);
							startActivity(intent);
							// Finishing keeps Back on the result screen from returning here.
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showNormalDialog("制作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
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
						&& ((unicodeStr.charAt(i + 1) == 'u') || (unicodeStr
						.charAt(i + 1) == 'U')))
					try {
						retBuf.append((char) Integer.parseInt(
								unicodeStr.substring(i + 2, i + 6), 16));
						i += 5;
					} catch (NumberFormatException localNumberFormatException) {
						retBuf.append(unicodeStr.charAt(i));
					}
				else {
					retBuf.append(unicodeStr.charAt(i));
				}
			} else
				retBuf.append(unicodeStr.charAt(i));
		}
		return retBuf.toString();
	}


	@Override
	public void onFailure(int requestCode, int error, Object errmsg) {

	}


	/*************权限请求方法************************/

	/**
	 * 申请权限
	 */
	public void doRequestPermission(){
		// Below API 23 permissions are granted at install, so the picker opens at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			EasyPermission.build()
					.setContext(ImageDetailNewActivity.this)
					.mRequestCode(1001)
					.mPerms(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)

					.setAutoOpenAppDetails(true)
					.mAlertInfo(new PermissionAlertInfo("权限使用说明"
							, "1.选择相册（共享存储空间）图片，用于证件照制作时,需要使用存储权限;\n" +
							"2.拍照用于证件照制作时,需要照相机权限;\n3.拒绝或关闭权限,将会影响功能的正常使用"))
					.mResult(new EasyPermissionResult() {
						@Override
						public void onPermissionsAccess(int requestCode) {
							super.onPermissionsAccess(requestCode);
							// The picker opens only from the granted callback; a denial leaves the
							// screen as it is.
							doPassPermission();
						}

						@Override
						public void onPermissionsDismiss(int requestCode, List<String> permission) {
							super.onPermissionsDismiss(requestCode, permission);
						}
					})
					.requestPermission();
		} else {
			doPassPermission();
		}


	}


	/**
	 * 已经拥有权限
	 */
	public void doPassPermission(){
		// Opens a single-image picker with camera capture through the FileProvider authority
		// packageName + ".provider"; the result returns with request code 1.
		Matisse.from(this)
				.choose(MimeType.ofImage(), false)
				.capture(true)
				.countable(true)
				.captureStrategy(
						new CaptureStrategy(true, getPackageName() + ".provider"))
				.maxSelectable(1)
				.gridExpectedSize(
						getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
				.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				.thumbnailScale(0.85f)
				.imageEngine(new GlideEngine())
				.setOnSelectedListener((uriList, pathList) -> {
					Log.e("onSelected", "onSelected: pathList=" + pathList);
				})
				.showSingleMediaType(true)
				.originalEnable(false)
				.maxOriginalSize(10)
				.autoHideToolbarOnSingleTap(true)
				.setOnCheckedListener(isChecked -> {
					Log.e("isChecked", "onCheck: isChecked=" + isChecked);
				}).forResult(1);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the results so that EasyPermission can call onPermissionsAccess or
		// onPermissionsDismiss.
		EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

}
