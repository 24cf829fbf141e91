/*
 * Checks the registration and password-reset screens against the mock server: both fetch a code
 * through /sendSms and must send the code reply's tamp and smshash back with the form, and the
 * registration screen must refuse incomplete or inconsistent input locally and show a server
 * refusal without closing.
 */
package com.example.kacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

    /**
     * tamp is a JSON number; the screen's optString turns it into the string later sent back.
     */
    private static final String CODE_SENT = "{\"code\":200,\"msg\":\"ok\",\"tamp\":1765000000000,\"smshash\":\"a1b2\"}";

    /**
     * passwordId varies because the reset screen has its own new-password field.
     */
    private static void fill(RegisterActivity activity, int passwordId, String password, String confirm) {
        type(activity, R.id.et_phone, "13900139000");
        type(activity, passwordId, password);
        type(activity, R.id.et_confirm_password, confirm);
        type(activity, R.id.et_verification_code, "123456");
    }

    /** 从登录页打开，先取验证码再提交；请求要带回验证码应答里的tamp和smshash，成功后回到登录页 */
    private void submitWithCode(int linkId, Class<? extends RegisterActivity> screen, int passwordId,
                                int submitId, String path) throws Exception {
        responses.put("/sendSms", json(200, CODE_SENT));
        responses.put(path, json(200, "{\"code\":200,\"msg\":\"成功\"}"));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(linkId).performClick();
        // The link's intent is used to build the screen, so the test follows the same route as the
        // app.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        RegisterActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        fill(activity, passwordId, "newpass", "newpass");
        activity.findViewById(R.id.btn_send_code).performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The first recorded request is the code request, carrying only the phone.
        assertEquals("{\"phonenumber\":\"13900139000\"}", server.takeRequest().getBody().readUtf8());

        activity.findViewById(submitId).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The second request is the submission, on the path of the screen under test.
        RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("newpass", body.getString("password"));
        // The typed code goes out as smscode, and tamp comes back as the same digits it arrived
        // as.
        assertEquals("123456", body.getString("smscode"));
        assertEquals("1765000000000", body.getString("tamp"));
        assertEquals("a1b2", body.getString("smshash"));
    }

    @Test
    public void registerSendsTheCodeAnswerBackAndReturnsToLogin() throws Exception {
        submitWithCode(R.id.tv_register, RegisterActivity.class, R.id.et_password, R.id.btn_register, "/registerXm");
    }

    @Test
    public void resetPasswordSendsTheCodeAnswerBackAndReturnsToLogin() throws Exception {
        // The reset screen uses the same code request but posts to /forgetPwd.
        submitWithCode(R.id.tv_forgot_password, ForgotPasswordActivity.class, R.id.et_new_password, R.id.btn_reset_password, "/forgetPwd");
    }

    @Test
    public void refusals() throws Exception {
        responses.put("/sendSms", json(200, CODE_SENT));
        responses.put("/registerXm", json(409, "{\"code\":409,\"msg\":\"该手机号已注册\"}"));
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        activity.findViewById(R.id.btn_send_code).performClick();
        // Each following click fails a later check in the screen's order: no phone, empty fields,
        // mismatch, no code yet.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        fill(activity, R.id.et_password, "newpass", "other");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_confirm_password, "newpass");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        // None of these refusals reached the server.
        assertEquals(0, server.getRequestCount());

        activity.findViewById(R.id.btn_send_code).performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_register).performClick();
        // HTTP 409 with JSON code 409: the server's msg is shown and the screen stays open for
        // another try.
        waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
