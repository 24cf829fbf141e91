/*
 * Checks the home screen with a logged-in user stored before each test: the notice loaded from the
 * server or its error, the delayed closing of the coming-soon dialog, logout by button and by
 * menu, the redirect when not logged in, and handing a question to the chat screen.
 */
package com.example.kacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Before
    public void logIn() {
        // Stores only the login flag and user; the tests expect these to be enough to open the
        // home screen.
        prefs().edit().putBoolean("isLoggedIn", true).putString("current_user", "13800138000").commit();
    }

    private static void assertBackAtLogin(MainActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default of true makes this pass only if logout stored false rather than just
        // removing the flag; the user, by contrast, must be gone.
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertNull(prefs().getString("current_user", null));
    }

    @Test
    public void noticeShowsTheServerMessageOrTheError() throws Exception {
        responses.put("/notice", json(200, "{\"code\":200,\"msg\":\"欢迎使用\"}"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> text(activity, R.id.textViewNotice).contains("欢迎使用"));
        // The notice request posts id 1 as JSON.
        assertEquals("{\"id\":\"1\"}", server.takeRequest().getBody().readUtf8());

        responses.clear();
        MainActivity failing = Robolectric.setupActivity(MainActivity.class);
        // With no responses registered the server answers 404, and the notice shows that status
        // code.
        waitUntil(() -> text(failing, R.id.textViewNotice).equals("加载公告失败: 404"));
    }

    @Test
    public void featureButtonShowsComingSoonDialogForTwoSeconds() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_rescue).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("一键救援", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(dialog.isShowing());

        // Two seconds of looper time are enough for the dialog to close, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutByButtonAndByMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertBackAtLogin(activity);

        // Logs in again, since the first logout reset the saved login.
        logIn();
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        shadowOf(second).clickMenuItem(R.id.action_logout);
        assertBackAtLogin(second);
    }

    @Test
    public void notLoggedInGoesToLogin() {
        prefs().edit().clear().commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen starts in a fresh task, so back cannot return to the home screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void questionGoesToChatScreenAndEmptyOneIsRefused() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_send).performClick();
        assertEquals("请输入您的问题哦！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Surrounding spaces are trimmed from the question before it is passed on.
        type(activity, R.id.edit_text_message, " 轮胎怎么换？ ");
        activity.findViewById(R.id.button_send).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("轮胎怎么换？", intent.getStringExtra("user_question"));
        assertEquals("13800138000", intent.getStringExtra("current_user"));
        assertEquals("", text(activity, R.id.edit_text_message));
    }
}
