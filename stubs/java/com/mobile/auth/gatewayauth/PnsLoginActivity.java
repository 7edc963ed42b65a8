// Stand-in for the one-tap phone login SDK (com.mobile.auth.gatewayauth): its login page. A plain Activity, built in
// code: the app's registered custom layout (given to its delegate's onViewCreated), the masked device number and one
// login button (id android.R.id.button1). The app's manifest must declare this activity.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PnsLoginActivity extends Activity {

    public static final int LOGIN_BUTTON_ID = android.R.id.button1;

    private PhoneNumberAuthHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.current();
        if (helper == null) {
            finish();
            return;
        }
        helper.loginPage = new WeakReference<>(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        AuthRegisterViewConfig config = helper.getViewConfig();
        View custom = null;
        if (config != null && config.getLayoutId() != 0) {
            custom = LayoutInflater.from(this).inflate(config.getLayoutId(), root, false);
            root.addView(custom);
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView number = new TextView(this);
        number.setText(PhoneNumberAuthHelper.mask(PhoneNumberAuthHelper.getDevicePhoneNumber()));
        number.setTextSize(24);
        number.setTextColor(Color.BLACK);
        column.addView(number);
        Button login = new Button(this);
        login.setId(LOGIN_BUTTON_ID);
        login.setText("本机号码一键登录");
        login.setOnClickListener(v -> helper.onLoginClicked());
        column.addView(login);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
        if (custom != null && config.getDelegate() != null) {
            config.getDelegate().attach(custom);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (helper != null) {
            helper.onUserCancel();
        }
    }

    @Override
    protected void onDestroy() {
        if (helper != null && helper.loginPage != null && helper.loginPage.get() == this) {
            helper.loginPage = null;
        }
        super.onDestroy();
    }
}
