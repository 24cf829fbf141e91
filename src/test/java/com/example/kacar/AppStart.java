/*
 * Runs the app inside Robolectric as an interactive session: it opens the launch activity, then
 * repeats a cycle of running one command from standard input, letting the main looper and network
 * replies settle, tracking which screens opened or closed, and printing and drawing the top
 * screen. The deque of activities is the session's own back stack, newest at the head, and the
 * commands, find and show all act on that head.
 */
package com.example.kacar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动应用（不是测试，README的启动命令单独运行它）：在Robolectric里打开清单里的启动页，
 * 连接stubs/的替身服务器。每一步后打印当前界面和其中的文字，并把界面画到target/screen.png。
 * 从标准输入读命令：type 控件id 文字 | click 控件id（对话框的确定是button1，取消是button2，也可以是菜单项）
 * | back | 空行（等网络应答）| quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Activity> activities = new ArrayDeque<>();
    /**
     * Number of toasts already printed, so show reports each toast once.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Starting with an empty line makes the first pass run no command and just print the
        // launch screen; readLine returns null at end of input, which also ends the session.
        String line = "";
        while (line != null && !line.equals("quit")) {
            // The limit of 3 keeps spaces in typed text: 'type et_phone a b' gives the text 'a b'.
            String[] words = line.trim().split(" ", 3);
            try {
                if (words[0].equals("type")) {
                    ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("click")) {
                    View view = find(words[1]);
                    if (view != null) {
                        view.performClick();
                    } else {
                        // When no view has that name, the id is tried as an option menu item of
                        // the top screen.
                        shadowOf(activities.peek()).clickMenuItem(id(words[1], app.getPackageName()));
                    }
                } else if (words[0].equals("back")) {
                    activities.peek().onBackPressed();
                }
            } catch (RuntimeException e) {
                System.out.println("无法执行: " + e);
            }
            settle();
            if (activities.isEmpty()) {
                System.out.println("应用已关闭");
                return;
            }
            show();
            line = in.readLine();
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    // 等网络应答交到主线程，再跟着打开和关闭的界面走
    private void settle() throws Exception {
        // Each round sleeps 100 ms of real time so OkHttp threads can post their results, then
        // advances the looper clock 100 ms, so one call gives about one second of each; a task
        // delayed two seconds needs two commands.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Activities started during the step are opened first, then finished ones are dropped, so
        // a screen that starts another and finishes itself is replaced by it.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            open(next);
        }
        activities.removeIf(Activity::isFinishing);
    }

    private int id(String name, String packageName) {
        return app.getResources().getIdentifier(name, "id", packageName);
    }

    private View find(String name) {
        int id = id(name, app.getPackageName());
        // Names missing from the app's resources are tried as framework ids, such as button1 and
        // button2 on dialogs.
        if (id == 0) {
            id = id(name, "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activities.peek().findViewById(id);
    }

    private void show() throws Exception {
        Activity activity = activities.peek();
        System.out.println("== 界面: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- 对话框:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("-- 提示: " + ShadowToast.getTextOfLatestToast());
        }

        View root = activity.getWindow().getDecorView();
        // The decor view is sized by the 360x640 dp xhdpi qualifiers above, where one dp is two
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(画面: target/screen.png) 命令: type 控件id 文字 | click 控件id | back | 空行等待 | quit");
    }

    private void print(View view) {
        // A view that is not VISIBLE is skipped with all its children, so hidden parts of a layout
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // Empty fields print their hint in parentheses, so an empty phone field still shows
            // what it is for.
            System.out.println("  " + name + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Buttons are TextViews, so their labels print here; empty TextViews are left out.
            System.out.println("  " + name + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println("  " + name + "<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
