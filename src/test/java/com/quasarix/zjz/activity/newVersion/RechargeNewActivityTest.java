/*
 * Exercises the recharge screen: its pay-spec cards, the pay-way dialog, and the pay web page,
 * ending with the order query made after leaving that page. payAndLeave chains the card click, the
 * choice of pay way, the started pay page and the back press. It can mark the order paid on the
 * server first, so the later dialog and the stored VIP state can be checked.
 */
package com.quasarix.zjz.activity.newVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quasarix.zjz.AppTestCase;
import com.quasarix.zjz.R;
import com.quasarix.zjz.util.pay.PayWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class RechargeNewActivityTest extends AppTestCase {

    private static String text(RechargeNewActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Logs in before building the screen, then waits until the last card's price text is filled,
     * which shows the specs have arrived.
     */
    private RechargeNewActivity openWithSpecs() throws Exception {
        login(PHONE, PASSWORD);
        RechargeNewActivity screen = Robolectric.buildActivity(RechargeNewActivity.class).setup().get();
        waitFor(() -> text(screen, R.id.tv_txt6).length() > 0);
        return screen;
    }

    private Dialog payWayDialog(RechargeNewActivity screen, int card) throws Exception {
        // Resetting first means the wait below can only be met by a dialog that this click opens,
        // not by one left over from earlier.
        ShadowDialog.reset();
        click(screen.findViewById(card));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChongZhiPaywayNewDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Pays on the pay page with the given way, leaves it, and returns the page's referer. */
    private String payAndLeave(RechargeNewActivity screen, int way, boolean markPaid) throws Exception {
        click(payWayDialog(screen, R.id.tv_pay1).findViewById(way));
        Intent[] page = new Intent[1];
        waitFor(() -> (page[0] = nextStarted()) != null);
        PayWebActivity pay = Robolectric.buildActivity(PayWebActivity.class, page[0]).setup().get();
        ShadowWebView web = shadowOf((WebView) pay.findViewById(R.id.webView));
        assertEquals(page[0].getStringExtra("url"), web.getLastLoadedUrl());
        if (way == R.id.ll_wx) {
            // The page's link to the pay app goes to that app.
            web.getWebViewClient().shouldOverrideUrlLoading((WebView) pay.findViewById(R.id.webView), "weixin://wap/pay?prepay");
        }
        if (markPaid) {
            // The order number is the URL's tail after /pay/, because StandInServer's startPay
            // builds that URL as base/pay/ORDER.
            server.markPaid(page[0].getStringExtra("url").replaceAll(".*/pay/", ""));
        }
        pay.onBackPressed();
        // Returns the Referer header the pay page sent with its last load, so each pay way's
        // header can be checked.
        return web.getLastAdditionalHttpHeaders().get("Referer");
    }

    @Test
    public void nobodyLoggedInAsksForNothing() {
        RechargeNewActivity screen = Robolectric.buildActivity(RechargeNewActivity.class).setup().get();
        // Without a login, no dialog appears and the cards stay empty.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", text(screen, R.id.tv_txt1));
    }

    @Test
    public void cardsShowServerSpecsInYuan() throws Exception {
        RechargeNewActivity screen = openWithSpecs();
        assertEquals("10次", text(screen, R.id.tv_txt1));
        // StandInServer's spec 1 costs 990 fen, shown divided by 100 with two decimals as 9.90;
        // spec 3's 4990 gives 49.90 on tv_txt6.
        assertEquals("价格:9.90元", text(screen, R.id.tv_txt2));
        assertEquals("30次", text(screen, R.id.tv_txt3));
        assertEquals("价格:49.90元", text(screen, R.id.tv_txt6));
    }

    @Test
    public void payWithWeChatThenAlipayAndQueryOrders() throws Exception {
        RechargeNewActivity screen = openWithSpecs();
        assertEquals("http://referer-one.example", payAndLeave(screen, R.id.ll_wx, false));
        // The pay page's app link was passed on as a started intent carrying that URI as its data.
        assertEquals("weixin://wap/pay?prepay", nextStarted().getDataString());
        // The first order was not marked paid, so the query reports it unpaid and vipState stays
        // unset.
        waitFor(() -> "订单未完成支付！".equals(dialogMessage()));
        assertEquals("", sps.getPreferenceValue("vipState", ""));
        assertEquals("http://referer-two.example", payAndLeave(screen, R.id.ll_alipay, true));
        // The second order was marked paid, so the query reports completion and stores vipState 1
        // and the spec id of card tv_pay1.
        waitFor(() -> "订单支付完成！".equals(dialogMessage()));
        assertEquals("1", sps.getPreferenceValue("vipState", ""));
        assertEquals("1", sps.getPreferenceValue("specsId", ""));
    }

    @Test
    public void payWayCloseButtonOnlyCloses() throws Exception {
        RechargeNewActivity screen = openWithSpecs();
        Dialog dialog = payWayDialog(screen, R.id.tv_pay2);
        click(dialog.findViewById(R.id.img_close));
        // The close button only dismisses the dialog; no pay page is started.
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
    }
}
