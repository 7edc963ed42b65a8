// Stand-in for the one-tap phone login SDK (com.mobile.auth.gatewayauth): PhoneNumberAuthHelper, the sign-in
// service. No network and no carrier: the number the carrier would report for this device's SIM is a setting of
// the stand-in (setDevicePhoneNumber). getLoginToken shows PnsLoginActivity (the app's manifest declares it); its
// login button answers onTokenSuccess {"code":"600000","token":"pns-<phone>"}. Without a number, getLoginToken
// answers onTokenFailed {"code":"600011",...} and shows no page. Answers arrive on the main thread.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class PhoneNumberAuthHelper {

    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_NO_NUMBER = "600011";
    public static final String CODE_USER_CANCEL = "700000";

    private static PhoneNumberAuthHelper sInstance;
    private static String sDevicePhoneNumber;

    private final Context context;
    private TokenResultListener listener;
    private AuthRegisterViewConfig viewConfig;
    WeakReference<Activity> loginPage;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The one helper; the listener given replaces the previous one. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper(context);
        }
        sInstance.listener = listener;
        return sInstance;
    }

    static synchronized PhoneNumberAuthHelper current() {
        return sInstance;
    }

    /** The number the carrier reports for this device's SIM; null (the default) = none. */
    public static void setDevicePhoneNumber(String phoneNumber) {
        sDevicePhoneNumber = phoneNumber;
    }

    public static String getDevicePhoneNumber() {
        return sDevicePhoneNumber;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    /** The custom view shown on the login page (one; a later call replaces it). */
    public void addAuthRegisterViewConfig(AuthRegisterViewConfig config) {
        this.viewConfig = config;
    }

    public void removeAuthRegisterViewConfig() {
        this.viewConfig = null;
    }

    AuthRegisterViewConfig getViewConfig() {
        return viewConfig;
    }

    /** Shows the login page, or answers onTokenFailed (code 600011) when the device has no number. timeout unused. */
    public void getLoginToken(Context context, int timeoutMs) {
        final String phone = sDevicePhoneNumber;
        if (phone == null || phone.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() ->
                    fail(CODE_NO_NUMBER, "无法获取本机号码"));
            return;
        }
        Context from = context != null ? context : this.context;
        Intent intent = new Intent(from, PnsLoginActivity.class);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /** Closes the login page if it is shown. */
    public void quitLoginPage() {
        Activity page = loginPage == null ? null : loginPage.get();
        loginPage = null;
        if (page != null && !page.isFinishing()) {
            page.finish();
        }
    }

    /** Login button on the page. */
    void onLoginClicked() {
        String phone = sDevicePhoneNumber;
        if (phone == null || phone.isEmpty()) {
            fail(CODE_NO_NUMBER, "无法获取本机号码");
            return;
        }
        if (listener != null) {
            listener.onTokenSuccess(json(CODE_SUCCESS, "token", "pns-" + phone));
        }
    }

    /** Page left with back. */
    void onUserCancel() {
        fail(CODE_USER_CANCEL, "用户取消登录");
    }

    private void fail(String code, String msg) {
        if (listener != null) {
            listener.onTokenFailed(json(code, "msg", msg));
        }
    }

    private static String json(String code, String key, String value) {
        try {
            return new JSONObject().put("code", code).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "138****0000" style. */
    static String mask(String phone) {
        if (phone == null || phone.length() < 7) {
            return String.valueOf(phone);
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
