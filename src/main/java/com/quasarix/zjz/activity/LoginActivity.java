/*
 * Logs a user in with phone and password. Clicks are throttled by PreventDoubleClickUtil. The
 * login button checks the agreement box, then a non-empty phone, then a password, before sending
 * request 16, which doInBackground turns into action.login2 using the saved fields. On a "200"
 * reply the token and profile are written through SharedPreferencesSettings under keys such as
 * "tokenid" and "userPhone" and the activity finishes; other links open registration, password
 * reset, password setup and the two agreement pages.
 */
package com.quasarix.zjz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.util.PreventDoubleClickUtil;
import com.quasarix.zjz.util.SharedPreferencesSettings;
import com.quasarix.zjz.util.network.http.HttpException;
import com.quasarix.zjz.widgets.DialogMaker;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_phone;
    private Button btn_login;
    private EditText et_password;
    private TextView tv_register, tv_protocol, tv_protocol2, tv_base_title, tv_forgot_password, tv_right;
    private LinearLayout ll_set_password;
    private String phone, password;
    private SharedPreferencesSettings sps;
    /**
     * Mirrors the checkbox and starts false on every creation, so the agreement must be ticked
     * again whenever the screen is created.
     */
    private boolean isAgree = false;
    private CheckBox checkBox_check;

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and removes the
     * activities above it, instead of stacking a new copy. finishAll runs only after the login
     * intent is started, and any exception is printed and swallowed.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            ZZApplication.getInstance().finishAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ZZApplication.getInstance().addActivity(this);
        // A white status bar is set first, then setStatusBarMode switches to dark icons so they
        // stay visible on it.
        handleMaterialStatusBar();
        LoginActivity.setStatusBarMode(this, true);
        initView();
        findViewById(R.id.iv_left).setOnClickListener(this);
        initListener();
        // sps is created last; it is only used in onSuccess, which needs a login request started
        // from a click.
        sps = new SharedPreferencesSettings(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void handleMaterialStatusBar() {
        // Below API 21 the status bar colour cannot be set, so nothing changes. The translucent
        // flag is cleared and the bar-background flag added because setStatusBarColor has no
        // effect without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    public static void setStatusBarMode(final Activity activity, boolean isLightMode) {
        // The light status bar flag exists from API 23, so older versions return early. The flag
        // is set or cleared with bit operations that leave other UI flags as they were, and
        // setSystemUiVisibility runs only when the value actually changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = activity.getWindow().getDecorView();
        if (decor != null) {
            int oldUi = decor.getSystemUiVisibility();
            int newUi = oldUi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newUi = isLightMode ? (oldUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (oldUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
            if (oldUi != newUi) decor.setSystemUiVisibility(newUi);
        }
    }

    private void initView() {
        checkBox_check = findViewById(R.id.checkBox_check);
        checkBox_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgree = isChecked;
            }
        });
        tv_right = findViewById(R.id.tv_right);
        tv_protocol = findViewById(R.id.tv_protocol);
        tv_protocol2 = findViewById(R.id.tv_protocol2);
        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText(R.string.user_login);
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        tv_register = findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);
        // The remaining listeners are attached in initListener, which onCreate calls after
        // initView; running it first would find the view fields still null.
        ll_set_password = findViewById(R.id.ll_set_password);
    }

    private void initListener() {
        tv_right.setOnClickListener(this);
        tv_protocol.setOnClickListener(this);
        tv_protocol2.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        ll_set_password.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar action and the register link share one case and both open
            // RegisterActivity.
            case R.id.tv_right:
            case R.id.tv_register:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    startActivity(new Intent(this, RegisterActivity.class));
                }
                break;
            case R.id.tv_protocol:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    ProgressWebActivity.start(this, getString(R.string.auth_intro), ZZApplication.YhXieYi);
                }
                break;
            case R.id.tv_protocol2:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    ProgressWebActivity.start(this, getString(R.string.private_intro), ZZApplication.YsXieYi);
                }
                break;
            case R.id.tv_forgot_password:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    startActivity(new Intent(LoginActivity.this, PasswordForgotFirstActivity.class));
                }
                break;
            case R.id.btn_login:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    // Checks run in a fixed order and each failure returns early with a toast:
                    // agreement, then phone, then password. Input is trimmed, so text made only of
                    // spaces counts as empty.
                    if (!isAgree) {
                        Toast.makeText(LoginActivity.this, "请勾选并阅读理解平台用户协议和隐私协议", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    phone = et_phone.getText().toString().trim();
                    password = et_password.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, R.string.please_input_pwd, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DialogMaker.showProgressDialog(LoginActivity.this, getString(R.string.text_load), false);
                    // phone and password are kept in fields because doInBackground reads them when
                    // request 16 runs.
                    request(16);
                }
                break;
            case R.id.ll_set_password:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    startActivity(new Intent(this, PasswordSetActivity.class));
                }
                break;
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    public Object doInBackground(int requestId, String pid) throws HttpException {
        Object o = null;
        switch (requestId) {
            case 16:
                o = action.login2(phone, password);
                break;

        }
        return o;
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        DialogMaker.dismissProgressDialog();
        if (result != null) {
            switch (requestId) {
                case 16:
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        // getString also accepts a numeric code, since org.json turns it into
                        // text, so "200" matches in either form.
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "200":
                                // token and userInfo are required: if either is missing, the catch
                                // tells the user and nothing is saved. Profile fields use
                                // optString, so a missing one is stored as an empty string.
                                JSONObject data = jsonObject.getJSONObject("data");
                                String token = data.getString("token");
                                JSONObject userInfo = data.getJSONObject("userInfo");
                                String userCode = userInfo.optString("userCode");
                                String userPhone = userInfo.optString("userPhone");
                                String userName = userInfo.optString("userName");
                                String userUrl = userInfo.optString("userUrl");
                                String vipState = userInfo.optString("vipState");
                                String vipTime = userInfo.optString("vipTime");
                                String vipDay = userInfo.optString("vipDay");
                                String gender = userInfo.optString("gender");
                                String birthDay = userInfo.optString("birthDay");
                                sps.setPreferenceValue("tokenid", token);
                                sps.setPreferenceValue("userCode", userCode);
                                sps.setPreferenceValue("userPhone", userPhone);
                                sps.setPreferenceValue("userName", userName);
                                sps.setPreferenceValue("userUrl", userUrl);
                                sps.setPreferenceValue("vipState", vipState);
                                sps.setPreferenceValue("vipTime", vipTime);
                                sps.setPreferenceValue("vipDay", vipDay);
                                sps.setPreferenceValue("gender", gender);
                                sps.setPreferenceValue("birthDay", birthDay);
                                // The activity finishes only after all ten values are written.
                                finish();
                                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // A missing "message" makes getString throw, which lands in the
                                // catch and shows the generic login failure toast.
                                String message = jsonObject.getString("message");
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

        }
    }

    @Override
    public void onFailure(int requestId, int HttpStatusCode, Object result) {
        DialogMaker.dismissProgressDialog();
    }
}
