/*
 * Checks the login screen against the mock server: auto-login by the age of the saved login, a
 * successful login's stored user and request body, and the local, server and network refusals.
 */
package com.example.kacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void autoLoginOpensHomeUntilThirtyDaysPass() {
        // commit writes synchronously, so the screen created next reads these values; a login 29
        // days old still counts.
        prefs().edit().putBoolean("isLoggedIn", true).putInt("app_version", 1)
                .putLong("login_time", System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000).commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // At 31 days the screen stays and the saved login flag is removed, so the limit lies
        // between 29 and 31 days.
        prefs().edit().putLong("login_time", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        activity = Robolectric.setupActivity(LoginActivity.class);
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("isLoggedIn"));
    }

    @Test
    public void loginSavesTheUserAndOpensHome() throws Exception {
        responses.put("/login", json(200, "{\"code\":200,\"msg\":\"登录成功\"}"));
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.et_phone, "13800138000");
        type(activity, R.id.et_password, "123456");
        activity.findViewById(R.id.btn_login).performClick();

        waitUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800138000", prefs().getString("current_user", null));
        assertTrue(AutoLoginHelper.shouldAutoLogin(activity));
        RecordedRequest request = server.takeRequest();
        // The request carries the phone under phonenumber and the password as typed.
        assertEquals("{\"phonenumber\":\"13800138000\",\"password\":\"123456\"}", request.getBody().readUtf8());
    }

    @Test
    public void emptyFieldWrongPasswordAndNetworkFailureAreRefused() throws Exception {
        // HTTP 401 with a JSON code of 401: the screen must show the body's msg.
        responses.put("/login", json(401, "{\"code\":401,\"msg\":\"手机号或密码错误\"}"));
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.et_phone, "13800138000");
        // Only the phone is filled, so the click is refused locally and no request reaches the
        // server.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        type(activity, R.id.et_password, "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down the call fails outright, which must give the network error toast
        // and leave no saved login.
        server.shutdown();
        activity.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(prefs().getBoolean("isLoggedIn", false));
    }
}
