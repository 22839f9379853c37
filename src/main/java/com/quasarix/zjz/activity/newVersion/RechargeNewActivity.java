/*
 * Shows three recharge packages and runs their purchase: onCreate loads the package list when a
 * token and phone are stored, updatePayShow fills the three cards, and a tap on a pay button
 * fetches payment options and opens ChongZhiPaywayNewDialog. The dialog's choice is kept in fields
 * (specsId, configId, body, returnUrl, configName, currentPayWay) that request 16 sends to start
 * payment. Its reply opens PayWebActivity, whose callback fires request 17 to query the order by
 * out_trade_no. Each step passes an integer code to request(); doInBackground maps that code to an
 * action call and onSuccess maps it to a response handler, and both onSuccess and onFailure close
 * the progress dialog first.
 */
package com.quasarix.zjz.activity.newVersion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.activity.BaseActivity;
import com.quasarix.zjz.activity.ProgressWebActivity;
import com.quasarix.zjz.util.AmountUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.log.Logger;
import com.quasarix.zjz.util.network.http.HttpException;
import com.quasarix.zjz.util.pay.PayWebActivity;
import com.quasarix.zjz.widgets.DialogMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值类型
 */
public class RechargeNewActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_right;
    private TextView tv_base_title;

    //会员服务协议
    private TextView tv_vip_https;

    private TextView tv_txt1;
    private TextView tv_txt2;
    private TextView tv_intro12;
    private TextView tv_txt3;
    private TextView tv_txt4;
    private TextView tv_intro34;
    private TextView tv_txt5;
    private TextView tv_txt6;
    private TextView tv_intro56;

    private TextView tv_pay1;
    private TextView tv_pay2;
    private TextView tv_pay3;
    /**
     * Preference store read for tokenid and userPhone, and written with vipState and specsId after
     * a paid order.
     */
    private SharedPreferencesSettings sps;
    /**
     * Raw response of request 8, kept only when its code is "200"; updatePayShow parses it.
     */
    private String obj;
    /**
     * Parsed package list. json0 to json2 hold the first three entries of its data array, which
     * the pay buttons read for their id; they stay null until a package response has been parsed.
     */
    JSONObject jsonObject = null;
    JSONObject json0 = null;
    JSONObject json1 = null;
    JSONObject json2 = null;

    /**
     * Package id sent by request 16. It is set from the tapped card, then overwritten with the id
     * the pay-way dialog hands back, and saved after a confirmed payment.
     */
    private String specsId;
    private String configId;
    private String body;
    private String configName;
    private String returnUrl;
    /**
     * Order number used by request 17, filled from the request-16 reply.
     */
    private String out_trade_no;
    /**
     * Index 0, 1 or 2 of the tapped package, passed to the pay-way dialog.
     */
    private int type = 0;

    public static void start(Context c) {
        try {
            Intent intent = new Intent(c, RechargeNewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(intent);
            // finishAll runs after startActivity has already been called; an exception from either
            // call is printed and not rethrown.
            ZZApplication.getInstance().finishAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_new);
        // Registers this instance with the application object that start() calls finishAll on.
        ZZApplication.getInstance().addActivity(this);
        handleMaterialStatusBar();
        setStatusBarMode(this, true);
        sps = new SharedPreferencesSettings(this);

        initView();

        findViewById(R.id.iv_left).setOnClickListener(this);

        initListener();

        // The package list is requested only when both a token and a phone are stored; otherwise
        // the cards keep their layout text and json0 to json2 stay null.
        String token = sps.getPreferenceValue("tokenid", "");
        String phone = sps.getPreferenceValue("userPhone", "");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(phone)) {
            DialogMaker.showProgressDialog(this, getString(R.string.text_load));
            request(8);
        }
    }

    /**
     * Paints the status bar white on API 21 and up. onCreate pairs it with setStatusBarMode(this,
     * true) so the bar's icons are drawn dark enough to read on white.
     */
    private void handleMaterialStatusBar() {
        // Not supported in that version.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        // Opaque white status bar drawn by the window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    /**
     * Sets or clears only the light-status-bar bit and leaves the other visibility flags
     * untouched. For example, ui 0 with lightStatusBar true becomes
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR alone, and clearing ANDs ui with that bit's complement;
     * below API 23 nothing changes.
     */
    public static void setStatusBarMode(Activity activity, boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                int ui = decor.getSystemUiVisibility();
                if (lightStatusBar) {
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decor.setSystemUiVisibility(ui);
            }
        }
    }

    /**
     * Binds the three package cards and their pay buttons. The pay buttons route to onClick, while
     * the agreement link opens ProgressWebActivity with ZZApplication.vipXieYi.
     */
    private void initView() {
        iv_left = findViewById(R.id.iv_left);
        tv_right = findViewById(R.id.tv_right);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText("充值次数");

        tv_txt1 = findViewById(R.id.tv_txt1);
        tv_txt2 = findViewById(R.id.tv_txt2);
        tv_intro12 = findViewById(R.id.tv_intro12);

        tv_txt3 = findViewById(R.id.tv_txt3);
        tv_txt4 = findViewById(R.id.tv_txt4);
        tv_intro34 = findViewById(R.id.tv_intro34);

        tv_txt5 = findViewById(R.id.tv_txt5);
        tv_txt6 = findViewById(R.id.tv_txt6);
        tv_intro56 = findViewById(R.id.tv_intro56);

        tv_pay1 = findViewById(R.id.tv_pay1);
        tv_pay2 = findViewById(R.id.tv_pay2);
        tv_pay3 = findViewById(R.id.tv_pay3);
        tv_pay1.setOnClickListener(this);
        tv_pay2.setOnClickListener(this);
        tv_pay3.setOnClickListener(this);

        tv_vip_https = findViewById(R.id.tv_vip_https);
        tv_vip_https.setVisibility(View.VISIBLE);
        tv_vip_https.getPaint().setFlags(tv_vip_https.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); // 下划线
        tv_vip_https.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //会员服务协议
                ProgressWebActivity.start(RechargeNewActivity.this, "会员服务协议", ZZApplication.vipXieYi);
            }
        });
    }

    private void initListener() {
        tv_right.setOnClickListener(this);
        iv_left.setOnClickListener(this);
    }

    /**
     * Expects obj to hold a data array with at least three entries, and reads all three before any
     * label changes. With only two entries, getJSONObject(2) throws and the exception is printed;
     * json0 and json1 have already been replaced, and no text is updated.
     */
    @SuppressLint("SetTextI18n")
    public void updatePayShow() {
        try {
            jsonObject = new JSONObject(obj);
            JSONArray jsonData = jsonObject.getJSONArray("data");
            json0 = jsonData.getJSONObject(0);
            json1 = jsonData.getJSONObject(1);
            json2 = jsonData.getJSONObject(2);
            tv_txt1.setText(json0.getString("specsName"));
            // The price line wraps the value from AmountUtil.changeF2Y in "价格:" and "元". A missing
            // specsMoney throws here, and the labels from this line on keep their old text.
            tv_txt2.setText("价格:" + AmountUtil.changeF2Y(this, json0.getString("specsMoney")) + "元");
            tv_txt3.setText(json1.getString("specsName"));
            tv_txt4.setText("价格:" + AmountUtil.changeF2Y(this, json1.getString("specsMoney")) + "元");
            tv_txt5.setText(json2.getString("specsName"));
            tv_txt6.setText("价格:" + AmountUtil.changeF2Y(this, json2.getString("specsMoney")) + "元");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pay button records its package id and index, then asks for the pay-type list (request
     * 9). The id is read before the request so onSuccess can pass it to the dialog. If the package
     * list never loaded, json0 to json2 are null; the exception is printed and specsId keeps its
     * previous value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pay1:
                try {
                    specsId = json0.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                type = 0;
                DialogMaker.showProgressDialog(this, getString(R.string.text_load));
                request(9);
                break;

            case R.id.tv_pay2:
                try {
                    specsId = json1.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                type = 1;
                DialogMaker.showProgressDialog(this, getString(R.string.text_load));
                request(9);
                break;

            case R.id.tv_pay3:
                try {
                    specsId = json2.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                type = 2;
                DialogMaker.showProgressDialog(this, getString(R.string.text_load));
                request(9);
                break;

            case R.id.iv_left:
                finish();
                break;
        }
    }

    /**
     * Maps each request code to one action call, so the fields read here (specsId, configId, body,
     * returnUrl, out_trade_no) must be set before the matching request() call. Unknown codes
     * return null, which onSuccess ignores.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case 8: {
                return action.getPaySpecs();
            }
            case 9: {
                return action.getPayTypeList();
            }
            case 16: {
                return action.startPay(specsId, configId, body, returnUrl);
            }
            case 17: {
                return action.queryOrder(out_trade_no);
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Shows a one-button notice. The button handler is empty because AlertDialog closes itself
     * when a button is pressed.
     */
    private void showNormalDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Pay way chosen in the dialog, compared with ChongZhiPaywayNewDialog.TYPE_ALI to choose the
     * pay page's type extra.
     */
    private int currentPayWay = 0;

    @Override
    public void onSuccess(int requestCode, Object result) {
        // The spinner is closed before the null check, so a null result still clears it.
        DialogMaker.dismissProgressDialog();
        if (result == null) {
            return;
        }
        switch (requestCode) {
            case 8: {
                String response = (String) result;
                try {
                    JSONObject jsonroot = new JSONObject(response);
                    // optString yields an empty string when code is missing, so such a reply is
                    // dropped without an exception; obj is replaced only by a "200" reply.
                    String code = jsonroot.optString("code");
                    if ("200".equals(code)) {
                        obj = response;
                        updatePayShow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 9: {
                try {
                    String response = (String) result;
                    Logger.e("xxx", "response = " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Here getString throws when code is missing; the outer catch prints the error
                    // and no dialog opens.
                    if (jsonObject.getString("code").equals("200")) {
                        try {
                            // The dialog receives the full pay-type response and the tapped
                            // package's id and index. Its constructor can throw JSONException,
                            // which is printed.
                            ChongZhiPaywayNewDialog chongZhiPaywayDialog = new ChongZhiPaywayNewDialog(this, response, specsId, type);
                            chongZhiPaywayDialog.setOnItemClickListener(new ChongZhiPaywayNewDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(int payWay, String inspecsId, int configIdNum, String inbody, String inreturnUrl, String inconfigName) {
                                    currentPayWay = payWay;
                                    configName = inconfigName;
                                    specsId = inspecsId;
                                    configId = configIdNum + "";
                                    body = inbody;
                                    returnUrl = inreturnUrl;
                                    DialogMaker.showProgressDialog(RechargeNewActivity.this, getString(R.string.text_load));
                                    request(16);
                                }
                            });
                            chongZhiPaywayDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(RechargeNewActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 16: {
                try {
                    String response = (String) result;
                    Logger.e("xxx", "response = " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("code").equals("200")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // When the reply has both keys, orderLsh wins because it is assigned
                        // second; with neither key, out_trade_no keeps its last value.
                        if (data.has("out_trade_no")) {
                            out_trade_no = data.getString("out_trade_no");
                        }
                        if (data.has("orderLsh")) {
                            out_trade_no = data.getString("orderLsh");
                        }
                        // getString throws if ordersign is missing, so no pay page opens and the
                        // error is only printed.
                        String ordersign = data.getString("ordersign");
                        Logger.e("xxx", "out_trade_no==>" + out_trade_no);
                        Logger.e("xxx", "ordersign==>" + ordersign);
                        String referer = "";
                        // The referer sent to the pay page depends on whether the chosen config
                        // name contains the refferCfg string resource.
                        if (configName.contains(getResources().getString(R.string.refferCfg))) {
                            referer = "http://referer-one.example";
                        } else {
                            referer = "http://referer-two.example";
                        }
                        // Both branches start PayWebActivity with ordersign as its url and differ
                        // only in the type extra. The status callback is set through a static
                        // setter on PayWebActivity after the page is started, and it opens a
                        // spinner and runs request 17.
                        if (ChongZhiPaywayNewDialog.TYPE_ALI == currentPayWay) {
                            //阿里支付
                            Intent intent = new Intent(this, PayWebActivity.class);
                            intent.putExtra("url", ordersign);
                            intent.putExtra("title", "test");
                            intent.putExtra("type", "AliPay");
                            intent.putExtra("referer", referer);
                            startActivity(intent);
                            PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                @Override
                                public void payStatusQuery() {
                                    DialogMaker.showProgressDialog(RechargeNewActivity.this, getString(R.string.text_load));
                                    request(17);
                                }
                            });
                        } else {
                            //微信支付
                            Intent intent = new Intent(this, PayWebActivity.class);
                            intent.putExtra("url", ordersign);
                            intent.putExtra("title", "test");
                            intent.putExtra("type", "WeiXin");
                            intent.putExtra("referer", referer);
                            startActivity(intent);
                            PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                @Override
                                public void payStatusQuery() {
                                    DialogMaker.showProgressDialog(RechargeNewActivity.this, getString(R.string.text_load));
                                    request(17);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(RechargeNewActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 17: {
                try {
                    String response = (String) result;
                    Logger.e("xxx", "response = " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("code").equals("200")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        //支付状态 2 支付成功
                        if ("2".equals(data.getString("payState"))) {
                            sps.setPreferenceValue("vipState", "1");
                            sps.setPreferenceValue("specsId", specsId);
                            showNormalDialog("订单支付完成！");
                        } else {
                            showNormalDialog("订单未完成支付！");
                        }
                    } else {
                        Toast.makeText(RechargeNewActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only closes the spinner. state and result are not shown, so a failed request leaves the
     * screen as it was.
     */
    @Override
    public void onFailure(int requestCode, int state, Object result) {
        DialogMaker.dismissProgressDialog();
    }
}
