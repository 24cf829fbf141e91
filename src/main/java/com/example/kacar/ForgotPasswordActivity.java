/*
 * Reuses the registration screen's code-then-submit flow with its own layout, password field and
 * buttons, but submits the form as a password reset instead of a registration.
 */
package com.example.kacar;

import okhttp3.Callback;

/**
 * 忘记密码页：与注册页同样获取验证码，提交时重置密码
 */
public class ForgotPasswordActivity extends RegisterActivity {

    public ForgotPasswordActivity() {
        super(R.layout.activity_forgot_password, R.id.et_new_password, R.id.btn_reset_password, R.id.btn_back);
    }

    @Override
    protected void send(String phone, String password, String code, String tamp, String smshash,
                        Callback callback) {
        HttpUtils.resetPassword(phone, password, code, tamp, smshash, callback);
    }
}
