/*
 * Shows the home screen behind a login check. onCreate binds views, starts the notice fetch and
 * wires the two feature buttons to a dialog that closes itself. It then reads isLoggedIn from the
 * UserPrefs preferences and redirects to LoginActivity if the flag is false. A logged-in user can
 * send a question, which opens SecondActivity with the text and the stored current_user, or log
 * out through the button or the menu; both logout paths reset the same two preference entries. The
 * notice is fetched on a background thread with HttpURLConnection and written back through
 * runOnUiThread.
 */
package com.example.kacar;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Opened in onCreate under the name UserPrefs; holds isLoggedIn and current_user, which both
     * logout paths reset.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created once in onCreate and reused by the logout dialog; the menu handler makes its own
     * editor.
     */
    private SharedPreferences.Editor editor;
    /**
     * Bound to the same edit_text_message view as editTextMessage; the send handler reads from
     * this field.
     */
    private EditText editTextQuestion;
    private ImageButton buttonLogout;
    private ImageButton buttonSend;
    private EditText editTextMessage;
    private TextView textViewNotice;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        editTextMessage = findViewById(R.id.edit_text_message);
        buttonSend = findViewById(R.id.button_send);
        buttonLogout = findViewById(R.id.button_logout);
        textViewNotice = findViewById(R.id.textViewNotice);
        textViewNotice.setSelected(true); // 开启跑马灯
        textViewNotice.requestFocus(); // 获取焦点
        
        // 加载公告
        loadNotice();
        
        // 设置按钮点击事件
        findViewById(R.id.button_gold_master).setOnClickListener(v -> {
            // The label must match one of the two names showFeatureDialog checks, or the dialog
            // keeps its layout's default title, message and icon.
            showFeatureDialog("金牌大师1v1");
        });
        
        findViewById(R.id.button_rescue).setOnClickListener(v -> {
            showFeatureDialog("一键救援");
        });
        
        MaskedImageView backgroundImage = findViewById(R.id.backgroundImage);
        // From here on the background image is drawn through irregular_mask, so only the pixels
        // under the mask's opaque areas show.
        backgroundImage.setMask(R.drawable.irregular_mask);
        
        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        
        // 检查登录状态
        boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);
        // With no stored flag the default false sends the user to login. NEW_TASK plus CLEAR_TASK
        // clears the existing task so Back cannot return here, and the early return skips wiring
        // the logout and send buttons. The notice fetch and the feature buttons are already set up
        // by this point.
        if (!isLoggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        
        buttonLogout = findViewById(R.id.button_logout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出确认对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The positive action resets the same preferences as the menu logout and restarts
                // LoginActivity in a cleared task. The negative button has no listener, so it only
                // closes the dialog.
                builder.setTitle("退出登录")
                       .setMessage("确定要退出登录吗？")
                       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // 登出处理
                               editor.putBoolean("isLoggedIn", false);
                               editor.remove("current_user");
                               editor.apply();
                               
                               // 返回登录页
                               Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                               startActivity(intent);
                               finish();
                           }
                       })
                       .setNegativeButton("取消", null);
       
                // 显示对话框并设置按钮颜色
                AlertDialog dialog = builder.create();
                // getButton returns the dialog's buttons only after it has been shown, so the
                // colors are applied after show.
                dialog.show();
                
                // 设置确定按钮为橙色
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    Color.parseColor("#ff5637"));
                
                // 设置取消按钮为黑色
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    Color.parseColor("#FF000000"));
            }
        });
        
        // 初始化输入框和发送按钮
        editTextQuestion = findViewById(R.id.edit_text_message);
        buttonSend = findViewById(R.id.button_send);
        
        // 设置发送按钮点击事件
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so a message of only spaces counts as empty and is rejected with a
                // toast.
                String question = editTextQuestion.getText().toString().trim();
                
                // 验证输入
                if (question.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请输入您的问题哦！", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 获取当前用户
                String currentUser = sharedPreferences.getString("current_user", "");
                
                // 清空输入框
                editTextQuestion.setText("");
                
                // 跳转到SecondActivity,传递用户问题和用户名
                Intent intent = new Intent(MainActivity.this, SecondActivity.class);
                // current_user is read with an empty-string default, so the extra holds an empty
                // string rather than null when no user is stored.
                intent.putExtra("user_question", question);
                intent.putExtra("current_user", currentUser);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Runs the request on a new plain thread because Android does not allow network I/O on the
     * main thread; every view change goes back through runOnUiThread. The body is the fixed JSON
     * {"id":"1"}. Any status other than 200, or any exception, shows a failure text with the
     * status code or the exception message in place of the notice.
     */
    private void loadNotice() {
        new Thread(() -> {
            try {
                URL url = new URL(HttpUtils.BASE_API_URL + "/notice");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                // setDoOutput(true) must be called before getOutputStream so a body can be
                // written; the try-with-resources closes the stream, which finishes the body
                // before the status is read.
                conn.setDoOutput(true);

                // 发送请求参数
                try (OutputStream os = conn.getOutputStream()) {
                    String jsonInputString = "{\"id\":\"1\"}";
                    byte[] input = jsonInputString.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // 读取响应
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        // Each line is trimmed and appended with no separator, so a multi-line
                        // body becomes one string: the lines {"msg": and "hi"} join to
                        // {"msg":"hi"}.
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine.trim());
                        }
                        String noticeText = parseNoticeResponse(response.toString());
                        
                        // 更新UI
                        runOnUiThread(() -> {
                            textViewNotice.setText(noticeText);
                            textViewNotice.setSelected(true);
                            textViewNotice.requestFocus();
                            textViewNotice.setFocusableInTouchMode(true);
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        textViewNotice.setText("加载公告失败: " + responseCode);
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    textViewNotice.setText("加载公告失败: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * For msg "hi" the result is a space, then hi, then the fixed run of trailing spaces, so each
     * marquee loop ends in blank space.
     */
    private String formatNoticeText(String msg) {
        // 在消息前后添加空格，用于跑马灯滚动
        return " " + msg + "                                                          ";
    }
    
    /**
     * Expects a JSON object with a msg key. A body that is not a JSON object, or one that lacks
     * msg, throws JSONException and produces the fixed error text instead of the notice.
     */
    private String parseNoticeResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String msg = jsonResponse.getString("msg");
            return formatNoticeText(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return "公告格式错误";
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单资源
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the menu_main items show.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // 处理菜单点击事件
        if (id == R.id.action_logout) {
            // 退出登录
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isLoggedIn", false);
            editor.remove("current_user");
            editor.apply();
            
            // 返回登录页面
            Intent intent = new Intent(this, LoginActivity.class);
            // Unlike the dialog path, no task flags are set before starting LoginActivity and
            // finishing this activity.
            startActivity(intent);
            finish();
            return true;
        }
        
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Inflates dialog_feature_coming_soon and fills it in only for the two known feature names;
     * the dialog can be cancelled and closes itself after 2000 ms.
     */
    private void showFeatureDialog(String featureName) {
        // 加载自定义布局
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_feature_coming_soon, null);

        // 获取布局中的控件
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        ImageView iconView = dialogView.findViewById(R.id.dialog_icon);

        // 设置内容
        if ("金牌大师1v1".equals(featureName)) {
            titleView.setText("金牌大师1v1");
            messageView.setText("功能正在建设中,敬请期待...");
            iconView.setImageResource(R.drawable.ic_gold_master);
        } else if ("一键救援".equals(featureName)) {
            titleView.setText("一键救援");
            messageView.setText("功能正在建设中,敬请期待...");
            iconView.setImageResource(R.drawable.ic_rescue);
        }

        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // 显示弹窗
        AlertDialog dialog = builder.create();
        // The window background is made transparent after show so that only the custom layout
        // draws the dialog's look, without the default frame.
        dialog.show();

        // 允许取消弹窗
        dialog.setCancelable(true);
        
        // 设置对话框背景为透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // 2秒后自动关闭
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have closed the dialog within the 2 seconds by tapping outside it;
                // the isShowing check skips dismissing it a second time.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 2000);
    }
    
}
