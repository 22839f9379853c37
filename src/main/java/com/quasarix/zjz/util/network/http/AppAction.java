/*
 * Wraps each server endpoint as a blocking method. call() adds the tokenid from the shared
 * preferences when it is not empty and builds BASE_URL/api/name. post() then sends the pairs as a
 * UTF-8 form and returns the 200 reply as text. Every failure, from a refused connection to an
 * error status, comes out as HttpException, so callers handle one exception type. The methods
 * block on the network, so they run off the main thread, as BaseActivity.request does.
 */
package com.quasarix.zjz.util.network.http;

import android.content.Context;
import android.text.TextUtils;

import com.quasarix.zjz.ZZApplication;
import com.quasarix.zjz.util.SharedPreferencesSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The app's server calls. Each POSTs its form fields, with the stored login token once there is
 * one, to BASE_URL/api/name and returns the reply body.
 */
public class AppAction {
    private final SharedPreferencesSettings sps;

    public AppAction(Context context) {
        sps = new SharedPreferencesSettings(context);
    }

    public String login2(String phone, String password) throws HttpException {
        return call("login2", "phone", phone, "password", password);
    }

    public String photoMakePreview_New(String photoType, String imageBase64, String specId, String colorId, String fifth) throws HttpException {
        return call("photoMakePreview_New", "photoType", photoType, "imageBase64", imageBase64,
                "specId", specId, "colorId", colorId, "fifth", fifth);
    }

    public String photoMakeTake_New(String photo_key) throws HttpException {
        return call("photoMakeTake_New", "photo_key", photo_key);
    }

    public String photoArrange(String photo_key, String paper) throws HttpException {
        return call("photoArrange", "photo_key", photo_key, "paper", paper);
    }

    public String getPaySpecs() throws HttpException {
        return call("getPaySpecs");
    }

    public String getPayTypeList() throws HttpException {
        return call("getPayTypeList");
    }

    public String startPay(String specsId, String configId, String body, String returnUrl) throws HttpException {
        return call("startPay", "specsId", specsId, "configId", configId, "body", body, "returnUrl", returnUrl);
    }

    public String queryOrder(String out_trade_no) throws HttpException {
        return call("queryOrder", "out_trade_no", out_trade_no);
    }

    private String call(String name, String... fields) throws HttpException {
        // Read on every call, so a token stored after login is used by the next call without a new
        // AppAction.
        String token = sps.getPreferenceValue("tokenid", "");
        if (!TextUtils.isEmpty(token)) {
            // Grows the pairs by one. For example, phone, p, password, w with token t becomes
            // phone, p, password, w, tokenid, t.
            fields = Arrays.copyOf(fields, fields.length + 2);
            fields[fields.length - 2] = "tokenid";
            fields[fields.length - 1] = token;
        }
        return post(ZZApplication.BASE_URL + "/api/" + name, fields);
    }

    /** POSTs the name/value pairs as a form and returns the body of a 200 reply. */
    public static String post(String url, String... fields) throws HttpException {
        try {
            StringBuilder form = new StringBuilder();
            // Fields must alternate name and value. Names are written as given and only values are
            // encoded, with a null value sent as empty.
            for (int i = 0; i < fields.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(fields[i]).append('=').append(encode(fields[i + 1]));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 15 seconds to connect and 30 to wait for data; either limit ends as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws with that status and
            // its reason text, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(status, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The whole body is decoded as UTF-8, whatever charset the reply declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            // Status 0 marks a call that got no HTTP status at all.
            throw new HttpException(0, e.toString());
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
