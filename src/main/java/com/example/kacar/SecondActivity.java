/*
 * Shows a chat where each question goes to a streaming API and its answer grows in place as pieces
 * arrive. Each question adds a user row and a loading row; a callback made for that question turns
 * its loading row into the answer or into an error row, editing it through the adapter on the main
 * thread.
 */
package com.example.kacar;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.kacar.MessageAdapter.Message;

public class SecondActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private EditText editTextMessage;
    private MessageAdapter adapter;
    private String currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        recyclerView = findViewById(R.id.recycler_view);
        editTextMessage = findViewById(R.id.edit_text_message);
        adapter = new MessageAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 继续提问
        findViewById(R.id.button_send).setOnClickListener(v -> {
            String question = editTextMessage.getText().toString().trim();
            if (question.isEmpty()) {
                Toast.makeText(SecondActivity.this, "请输入您的问题哦！", Toast.LENGTH_SHORT).show();
                return;
            }
            editTextMessage.setText("");
            sendQuestion(question);
        });

        // 主页传来的问题和用户名
        currentUser = getIntent().getStringExtra("current_user");
        String question = getIntent().getStringExtra("user_question");
        // A question passed from the home screen is sent at once, so the chat opens already asking
        // it; without one the screen waits for input.
        if (question != null && !question.isEmpty()) {
            sendQuestion(question);
        }
    }

    private void sendQuestion(String question) {
        addMessage(new Message(Message.TYPE_USER, question));
        Message loading = new Message(Message.TYPE_LOADING, getString(R.string.thinking));
        addMessage(loading);

        // 回调在OkHttp的线程上，界面更新切回主线程
        ApiClient.sendMessageStream(question, currentUser, MyApplication.getProcessId(),
                new ApiClient.ApiResponseCallback() {
            // Created on the first chunk or completion and touched only on the main thread, since
            // every callback below reaches it inside runOnUiThread.
            private Message answer;

            private void showAnswer(String text) {
                if (answer == null) {
                    answer = new Message(Message.TYPE_BOT, "");
                    // The first piece of answer takes the loading row's place, so the placeholder
                    // disappears and the answer keeps its position.
                    adapter.replace(loading, answer);
                }
                answer.text = text;
                adapter.update(answer);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }

            @Override
            public void onChunkReceived(String textChunk) {
                // answer.text is read inside the posted task, after earlier chunks were applied,
                // so pieces 'Hel' and 'lo' show 'Hel' then 'Hello'.
                runOnUiThread(() -> showAnswer((answer == null ? "" : answer.text) + textChunk));
            }

            @Override
            public void onComplete(String fullResponse) {
                // The full response overwrites whatever the chunks built.
                runOnUiThread(() -> showAnswer(fullResponse));
            }

            @Override
            public void onRetry(int retryCount, int maxRetries) {
                runOnUiThread(() -> {
                    loading.text = getString(R.string.thinking) + " (重试 " + retryCount + "/" + maxRetries + ")";
                    adapter.update(loading);
                });
            }

            @Override
            public void onError(String errorMessage) {
                // If chunks already replaced the loading row, replace no longer finds it and
                // appends the error after the partial answer.
                runOnUiThread(() -> adapter.replace(loading, new Message(Message.TYPE_ERROR, errorMessage)));
            }
        });
    }

    private void addMessage(Message message) {
        adapter.add(message);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }
}
