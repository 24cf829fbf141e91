/*
 * Gives each Robolectric test its own mock web server, started before and stopped after the test,
 * which answers from a path-to-response map the test fills. Helpers build JSON and
 * server-sent-event replies, read the shared preferences, set and read text views, and wait for
 * network callbacks to reach the main thread.
 */
package com.example.kacar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 测试里在127.0.0.1:18080扮演后端和对话模型（pom.xml把应用指向这里），按路径应答 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Filled on the test thread and read on the server's dispatcher thread, hence a concurrent
     * map; a path without an entry gets a 404.
     */
    protected final Map<String, MockResponse> responses = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /** 每个事件一个HTTP分块，如同服务器逐条flush */
    protected static MockResponse sse(String... events) {
        Buffer body = new Buffer();
        for (String event : events) {
            byte[] bytes = ("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8);
            // Each event becomes one chunk headed by its byte length in hex: 'hi' gives 'data: hi'
            // plus two newlines, ten bytes, so the chunk starts with 'a'.
            body.writeUtf8(Integer.toHexString(bytes.length) + "\r\n").write(bytes).writeUtf8("\r\n");
        }
        // A zero-length chunk ends the body.
        body.writeUtf8("0\r\n\r\n");
        // setBody sets a Content-Length, which must go because the length now comes from the chunk
        // headers.
        return new MockResponse().setBody(body).removeHeader("Content-Length")
                .setHeader("Transfer-Encoding", "chunked").setHeader("Content-Type", "text/event-stream");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 网络回调在OkHttp线程上，等它们把结果交给主线程 */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; each round runs the main-thread tasks
        // posted so far, and the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
