/*
 * Covers the login screen: the order of its input checks, the server's reply to a wrong and a
 * right password, where each link leads, and LoginActivity.start closing other open screens. Input
 * is typed into the phone and password fields and sent by clicking the login button. Outcomes are
 * read from the latest toast, from the stored preferences and from the next started intent.
 */
package com.quasarix.zjz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;
import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.activity.newVersion.RechargeNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are set before each click, so every call replaces what an earlier call typed.
     */
    private void submit(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login.findViewById(R.id.btn_login));
    }

    @Test
    public void loginWantsAgreementPhoneAndPasswordFirst() {
        LoginActivity login = openLogin();
        // With the agreement box unchecked, the agreement warning comes first, even when the phone
        // and password are valid.
        submit(login, PHONE, PASSWORD);
        assertEquals("请勾选并阅读理解平台用户协议和隐私协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.checkBox_check)).setChecked(true);
        // A phone of one space is treated as empty.
        submit(login, " ", PASSWORD);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        submit(login, PHONE, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts stores a token.
        assertEquals("", sps.getPreferenceValue("tokenid", ""));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkBox_check)).setChecked(true);
        submit(login, PHONE, "wrong");
        // The expected toast is the message StandInServer's login2 returns when the password does
        // not match the account.
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", sps.getPreferenceValue("tokenid", ""));
    }

    @Test
    public void rightPasswordStoresTokenAndProfileAndCloses() throws Exception {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkBox_check)).setChecked(true);
        submit(login, PHONE, PASSWORD);
        // On success the screen finishes and the profile from the reply is stored; userCode is the
        // phone prefixed with U, as StandInServer's login2 builds it.
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(sps.getPreferenceValue("tokenid", "").isEmpty());
        assertEquals(PHONE, sps.getPreferenceValue("userPhone", ""));
        assertEquals("U" + PHONE, sps.getPreferenceValue("userCode", ""));
    }

    @Test
    public void linksOpenAgreementsAndAccountScreens() {
        LoginActivity login = openLogin();
        click(login.findViewById(R.id.tv_protocol));
        Intent agreement = nextStarted();
        assertEquals("用户协议", agreement.getStringExtra("title"));
        // Built from the captured intent, so the web view's loaded URL can be compared with the
        // user-agreement address.
        ProgressWebActivity page = Robolectric.buildActivity(ProgressWebActivity.class, agreement).setup().get();
        assertEquals(ZZApplication.YhXieYi, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        click(login.findViewById(R.id.tv_protocol2));
        assertEquals(ZZApplication.YsXieYi, nextStarted().getStringExtra("url"));
        click(login.findViewById(R.id.tv_register));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        // tv_right also leads to registration, like tv_register.
        click(login.findViewById(R.id.tv_right));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(login.findViewById(R.id.tv_forgot_password));
        assertEquals(PasswordForgotFirstActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(login.findViewById(R.id.ll_set_password));
        assertEquals(PasswordSetActivity.class.getName(), nextStarted().getComponent().getClassName());
        // iv_left only closes the login screen.
        click(login.findViewById(R.id.iv_left));
        assertTrue(login.isFinishing());
    }

    @Test
    public void startClosesEveryRegisteredScreen() {
        LoginActivity first = openLogin();
        RechargeNewActivity recharge = Robolectric.buildActivity(RechargeNewActivity.class).setup().get();
        // start is called on the recharge screen, yet the earlier login screen is finished too, so
        // start closes other open screens as well as its caller.
        LoginActivity.start(recharge);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.isFinishing() && recharge.isFinishing());
        LoginActivity second = openLogin();
        // RechargeNewActivity.start likewise finishes the screen it is called from.
        RechargeNewActivity.start(second);
        assertEquals(RechargeNewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
