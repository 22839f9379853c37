/*
 * A payment-method dialog that reads the server's payment config once at construction and, when a
 * row is tapped, looks up the matching config entry and reports it. The constructor keeps the
 * "data" array only when the response's code is 200. A tap on the WeChat row looks for payType 1,
 * and a tap on the Alipay row looks for payType 2. The chosen configId and configName go to the
 * listener together with specsId, body and returnUrl, and then the dialog dismisses itself. A
 * listener must be set before a tap, or the choice goes nowhere.
 */
package com.quasarix.zjz.activity.newVersion;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasarix.zjz.R;
import com.quasarix.zjz.util.SharedPreferencesSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChongZhiPaywayNewDialog extends Dialog implements View.OnClickListener {

	public static final int TYPE_WEIXIN = 0;
	public static final int TYPE_ALI = 1;
	private String response;
	private int type;//0-微信 1-支付宝
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Hold the values from the last matching entry; if no entry matches, the defaults (0 and null)
	 * or the previous tap's values are passed on.
	 */
	private int configId;
	private String configName;
	private String returnUrl = "";
	private Context context;
	private String specsId;
	private String body;
	private SharedPreferencesSettings sps;
	/**
	 * Stays null unless the response is non-empty and its code is 200.
	 */
	private JSONArray dataJSONArr=null;

	private LinearLayout ll_wx,ll_alipay;
	private ImageView img_close;


	/**
	 * Throws JSONException when a non-empty response is not valid JSON or has no integer "code".
	 */
	public ChongZhiPaywayNewDialog(Context context, String response , String specsId,int type) throws JSONException {
		super(context, R.style.SelectDialog);
		this.context = context;
		this.setContentView(R.layout.pop_pay_selection_layout);
		Window dialogWindow = this.getWindow();

		dialogWindow.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.CENTER);
		// Taps outside do not close the dialog, so the user has to use the close icon or pick a
		// payment method.
		this.setCanceledOnTouchOutside(false);

		this.specsId = specsId;
		this.type = type;
		body = "充值会员";

		ll_wx = this.findViewById(R.id.ll_wx);
		ll_alipay = this.findViewById(R.id.ll_alipay);
		ll_wx.setOnClickListener(this);
		ll_alipay.setOnClickListener(this);

		img_close = this.findViewById(R.id.img_close);
		img_close.setOnClickListener(this);

		sps = new SharedPreferencesSettings(context);

		if (!TextUtils.isEmpty(response)) {
			JSONObject obj_r = new JSONObject( response );
			int code = obj_r.getInt("code");
			if(code==200){
				// optJSONArray gives null when "data" is missing or is not an array.
				dataJSONArr = obj_r.optJSONArray("data");
			}
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.img_close:
				dismiss();
				break;

			case R.id.ll_wx:
				// The loop never breaks, so when several entries have payType 1 the last one wins.
				for (int i=0;i<dataJSONArr.length();i++){
					try {
						JSONObject jsonObject = dataJSONArr.getJSONObject(i);
						int payType = jsonObject.getInt("payType");
						if(payType==1){
							configId = jsonObject.getInt("configId");
							configName = jsonObject.getString("configName");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(TYPE_WEIXIN,specsId,configId,body,returnUrl,configName);
				}
				dismiss();
				break;

			case R.id.ll_alipay:
				for (int i=0;i<dataJSONArr.length();i++){
					try {
						JSONObject jsonObject = dataJSONArr.getJSONObject(i);
						int payType = jsonObject.getInt("payType");
						if(payType==2){
							configId = jsonObject.getInt("configId");
							configName = jsonObject.getString("configName");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(TYPE_ALI,specsId,configId,body,returnUrl,configName);
				}
				dismiss();
				break;

		}

	}

	public void setOnItemClickListener(
			OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		/**
		 * position is TYPE_WEIXIN or TYPE_ALI, depending on which row was tapped.
		 */
		void onItemClick(int position, String specsId,int configId, String body, String returnUrl, String configName);
	}

}
