package com.quasarix.zjz;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open screens so that a fresh login or recharge screen can close the
 * others, and names the server. The system property zjz.server points the app at another server.
 */
public class ZZApplication extends Application {
    public static final String BASE_URL = System.getProperty("zjz.server", "http://127.0.0.1:8090");
    //用户协议
    public static final String YhXieYi = BASE_URL + "/agreement/user.html";
    //隐私政策
    public static final String YsXieYi = BASE_URL + "/agreement/privacy.html";
    //会员服务协议
    public static final String vipXieYi = BASE_URL + "/agreement/vip.html";

    private static ZZApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    public static ZZApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
