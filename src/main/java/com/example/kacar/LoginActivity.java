/*
 * Shows the login form, or skips it when a saved login is still valid, and on a successful login
 * stores the user in the UserPrefs preferences and moves to the home screen. jsonCallback is
 * shared with the registration screens: it turns each server reply into either a success handler
 * run on the main thread or a toast, so these screens report errors the same way.
 */
package com.example.kacar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText etPhone;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 登录未过期则直接进入主页
        if (AutoLoginHelper.shouldAutoLogin(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.tv_register).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.tv_forgot_password).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
    }

    private void login() {
        String phone = etPhone.getText().toString().trim();
        // The password is trimmed too, so spaces typed around it are never sent: ' abc ' goes out
        // as 'abc'.
        String password = etPassword.getText().toString().trim();

        // 验证输入
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Success means the JSON code field is 200, not the HTTP status; the saved login_time
        // later decides whether auto-login still applies.
        HttpUtils.login(phone, password, jsonCallback(this, json -> {
            // 保存登录状态，供自动登录和主页读取
            getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                    .putBoolean("isLoggedIn", true)
                    .putString("current_user", phone)
                    .putInt("app_version", 1)
                    .putLong("login_time", System.currentTimeMillis())
                    .apply();

            startActivity(new Intent(this, MainActivity.class));
            finish();
        }));
    }

    /**
     * 在主线程处理服务器的应答：code为200时交给onSuccess，否则显示服务器的msg
     */
    static Callback jsonCallback(Activity activity, Consumer<JSONObject> onSuccess) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, before switching threads, so the
                // network read never runs on the main thread and the posted task holds only the
                // string.
                String body = response.body().string();
                activity.runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(body);
                        // The JSON code decides success whatever the HTTP status, so a 401 reply
                        // whose body carries a msg shows that msg; a body that is not JSON, such
                        // as an empty 404, lands in the JSONException branch.
                        if (json.optInt("code") == 200) {
                            onSuccess.accept(json);
                        } else {
                            Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
    }
}
