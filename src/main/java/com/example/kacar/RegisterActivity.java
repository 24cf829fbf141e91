/*
 * Drives a two-step phone form: sending the code stores the tamp and smshash the server returns,
 * and submitting checks the fields locally, then sends them with those two values through send,
 * which a subclass overrides to change the request. The layout and the IDs of the password field,
 * submit button and back link are constructor arguments, so a subclass reuses the flow on its own
 * screen.
 */
package com.example.kacar;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Callback;

/**
 * 注册页；忘记密码页（ForgotPasswordActivity）沿用同样的流程
 */
public class RegisterActivity extends AppCompatActivity {
    private final int layoutId;
    private final int passwordId;
    private final int submitId;
    private final int backId;

    private EditText etPhone;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etVerificationCode;
    // 获取验证码时服务器返回的时间戳和校验值，提交时原样带回
    private String tamp;
    private String smshash;

    /**
     * Android creates activities through a public no-argument constructor, so each screen passes
     * its IDs from there.
     */
    public RegisterActivity() {
        this(R.layout.activity_register, R.id.et_password, R.id.btn_register, R.id.tv_login);
    }

    protected RegisterActivity(int layoutId, int passwordId, int submitId, int backId) {
        this.layoutId = layoutId;
        this.passwordId = passwordId;
        this.submitId = submitId;
        this.backId = backId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(passwordId);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        etVerificationCode = findViewById(R.id.et_verification_code);

        findViewById(R.id.btn_send_code).setOnClickListener(v -> sendCode());
        findViewById(submitId).setOnClickListener(v -> submit());
        // 返回登录页
        findViewById(backId).setOnClickListener(v -> finish());
    }

    private void sendCode() {
        String phone = etPhone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpUtils.sendRegisterVerificationCode(phone, LoginActivity.jsonCallback(this, json -> {
            // optString yields a string even for a numeric value and an empty string for a missing
            // key, so tamp stays null only until a code request succeeds.
            tamp = json.optString("tamp");
            smshash = json.optString("smshash");
            Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
        }));
    }

    private void submit() {
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();
        String code = etVerificationCode.getText().toString().trim();

        // 验证输入
        if (phone.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() || code.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        // tamp is set only by a successful code reply, so this blocks submitting before a code was
        // sent; each check returns at once, so only the first problem is reported and no request
        // is made.
        if (tamp == null) {
            Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // On success the server's msg is shown and the screen finishes, returning to the login
        // screen that opened it.
        send(phone, password, code, tamp, smshash, LoginActivity.jsonCallback(this, json -> {
            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
            finish();
        }));
    }

    protected void send(String phone, String password, String code, String tamp, String smshash,
                        Callback callback) {
        HttpUtils.registerUser(phone, password, code, tamp, smshash, callback);
    }
}
