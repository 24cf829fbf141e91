/*
 * Tests the chat screen and ApiClient's answer streaming under Robolectric, against the mock web
 * server and canned responses that AppTestBase provides. Each test puts a response for
 * "/chatModel" into responses, then either opens SecondActivity or calls
 * ApiClient.sendMessageStream directly. It then waits for the shown rows or the callback, and
 * checks the request bodies and request counts the server recorded.
 */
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SecondActivityTest extends AppTestBase {

    private static SecondActivity openChat(String question) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("user_question", question).putExtra("current_user", "13800138000");
        // setup() takes the activity through creation to resumed, which is where it sends the
        // question from the "user_question" extra.
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    /** 聊天列表里各行显示的文字 */
    private static List<String> rows(SecondActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView only creates row views during layout, so it is measured and laid out by
        // hand here; the 5000-pixel height leaves room for every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a bare TextView or a group whose last child holds the text.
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
        // The row list must be exactly question then answer, so the two streamed pieces must be
        // joined into one answer row.
        waitUntil(() -> rows(activity).equals(List.of("轮胎怎么换？", "先检查胎压。")));
        // takeRequest returns requests in arrival order, so this body is the opening question and
        // the later call gets the follow-up.
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("轮胎怎么换？", body.getString("query"));
        assertEquals("13800138000", body.getString("userName"));

        // The message box is still empty here, so the send button only shows the toast.
        activity.findViewById(R.id.button_send).performClick();
        assertEquals("请输入您的问题哦！", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edit_text_message, "然后呢？");
        activity.findViewById(R.id.button_send).performClick();
        // The same canned stream is served again, so the follow-up's answer repeats the first
        // answer.
        waitUntil(() -> rows(activity).equals(List.of("轮胎怎么换？", "先检查胎压。", "然后呢？", "先检查胎压。")));
        assertEquals("然后呢？", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("query"));
    }

    @Test
    public void serverFailingThreeTimesRetriesTwiceThenShowsTheError() throws Exception {
        responses.put("/chatModel", json(500, "模型不可用"));
        SecondActivity activity = openChat("你好");
        waitUntil(() -> rows(activity).equals(List.of("你好", "服务器错误: 500 - 模型不可用")));
        // Every request gets the 500, so three requests means the first try plus two retries
        // before the error row appears.
        assertEquals(3, server.getRequestCount());
    }

    /** 直接用ApiClient提问，记下收到的各段；完成、出错或重试时放行 */
    private static class Answer implements ApiClient.ApiResponseCallback {
        final List<String> chunks = new CopyOnWriteArrayList<>();
        /**
         * The latch has a count of one, so whichever of complete, error or retry fires first
         * releases ask().
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String full;
        volatile int retries;

        Answer ask() throws InterruptedException {
            ApiClient.sendMessageStream("问题", "13800138000", "id", this);
            // Waiting fails the test after ten seconds rather than hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }

        @Override public void onComplete(String fullResponse) { full = fullResponse; done.countDown(); }
        @Override public void onChunkReceived(String textChunk) { chunks.add(textChunk); }
        @Override public void onError(String errorMessage) { done.countDown(); }
        /**
         * Counting down on a retry lets a test see that a retry was started, not only a final
         * outcome.
         */
        @Override public void onRetry(int retryCount, int maxRetries) { retries = retryCount; done.countDown(); }
    }

    @Test
    public void apiClientReadsTheOtherAnswerShapes() throws Exception {
        responses.put("/chatModel", sse("{\"choices\":[{\"delta\":{\"content\":\"甲\"}}]}",
                "{\"choices\":[{\"text\":\"乙\"}]}", "{\"answer\":\"丙\"}", "纯文本", "[DONE]", "{\"text\":\"丁\"}"));
        Answer answer = new Answer().ask();
        // The "[DONE]" event ends the stream, so the "丁" sent after it must never reach
        // onChunkReceived.
        assertEquals(List.of("甲", "乙", "丙", "纯文本"), answer.chunks);
        assertEquals("甲乙丙纯文本", answer.full);
    }

    @Test
    public void apiClientParsesEventsHoweverTheReadsSplitThem() throws Exception {
        String events = "data: {\"text\":\"先检查\"}\n\ndata: {\"text\":\"胎压。\"}\n\ndata: [DONE]\n\n";
        // 一次读到几个事件；每次只读到几个字节，汉字被拆开
        for (MockResponse response : List.of(json(200, events), new MockResponse().setChunkedBody(events, 5))) {
            responses.put("/chatModel", response);
            Answer answer = new Answer().ask();
            assertEquals(List.of("先检查", "胎压。"), answer.chunks);
            assertEquals("先检查胎压。", answer.full);
        }
    }

    @Test
    public void cancelledQuestionIsNotSentAgain() throws Exception {
        // NO_RESPONSE keeps the request open without ever answering, so the call stays in flight
        // until it is cancelled.
        responses.put("/chatModel", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Answer answer = new Answer();
        Call call = ApiClient.sendMessageStream("问题", "13800138000", "id", answer);
        // Waiting for the request to reach the server makes sure the cancel hits a call that is
        // already running.
        server.takeRequest();
        call.cancel();
        assertTrue(answer.done.await(10, TimeUnit.SECONDS));
        assertEquals(0, answer.retries);
        assertEquals(1, server.getRequestCount());
    }
}
