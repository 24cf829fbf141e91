package com.example.kacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SecondActivityTest extends AppTestBase {

    private static SecondActivity openChat(String question) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("user_question", question).putExtra("current_user", "13800138000");
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    /** 聊天列表里各行显示的文字 */
    private static List<String> rows(SecondActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row instanceof TextView ? (TextView) row
                    : (TextView) ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void questionAndFollowUpGetStreamedAnswers() throws Exception {
        responses.put("/chatModel", sse("{\"text\":\"先检查\"}", "{\"text\":\"胎压。\"}", "[DONE]"));
        SecondActivity activity = openChat("轮胎怎么换？");
        waitUntil(() -> rows(activity).equals(List.of("轮胎怎么换？", "先检查胎压。")));
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("轮胎怎么换？", body.getString("query"));
        assertEquals("13800138000", body.getString("userName"));

        activity.findViewById(R.id.button_send).performClick();
        assertEquals("请输入您的问题哦！", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edit_text_message, "然后呢？");
        activity.findViewById(R.id.button_send).performClick();
        waitUntil(() -> rows(activity).equals(List.of("轮胎怎么换？", "先检查胎压。", "然后呢？", "先检查胎压。")));
        assertEquals("然后呢？", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("query"));
    }

    @Test
    public void serverFailingThreeTimesRetriesTwiceThenShowsTheError() throws Exception {
        responses.put("/chatModel", json(500, "模型不可用"));
        SecondActivity activity = openChat("你好");
        waitUntil(() -> rows(activity).equals(List.of("你好", "服务器错误: 500 - 模型不可用")));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void apiClientReadsTheOtherAnswerShapes() throws Exception {
        responses.put("/chatModel", sse("{\"choices\":[{\"delta\":{\"content\":\"甲\"}}]}",
                "{\"choices\":[{\"text\":\"乙\"}]}", "{\"answer\":\"丙\"}", "纯文本", "[DONE]", "{\"text\":\"丁\"}"));
        List<String> chunks = new ArrayList<>();
        String[] full = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.sendMessageStream("问题", "13800138000", "id", new ApiClient.ApiResponseCallback() {
            @Override public void onComplete(String fullResponse) { full[0] = fullResponse; done.countDown(); }
            @Override public void onChunkReceived(String textChunk) { chunks.add(textChunk); }
            @Override public void onError(String errorMessage) { done.countDown(); }
            @Override public void onRetry(int retryCount, int maxRetries) { }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("甲", "乙", "丙", "纯文本"), chunks);
        assertEquals("甲乙丙纯文本", full[0]);
    }
}
