/*
 * Streams a chat reply from a remote HTTP endpoint. A JSON body with the query, the user name, a
 * fixed session id and a stream flag is posted asynchronously, and the reply is read line by line
 * and passed to the caller's callback as chunks, then once more as the joined text. Network
 * failures and non-success statuses restart the whole request up to MAX_RETRY_COUNT times, and
 * every attempt of one send shares a single counter. Lines of the form "data: ..." are parsed as
 * JSON and reduced to text by extractResponseText, while any other body is passed on line by line.
 * The callbacks run on OkHttp's dispatcher threads, not on the caller's thread.
 */
package com.example.kacar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * The endpoint comes from the "kacar.chat.url" system property when it is set, and otherwise
     * from the built-in default.
     */
    private static final String API_URL = System.getProperty("kacar.chat.url", "http://chat.example:18341/chatModel");

    /**
     * The same limit is used for connect, write and read; the read limit applies to each read, so
     * a long stream survives as long as data keeps arriving.
     */
    private static final int TIMEOUT_SECONDS = 120;
    /**
     * This counts retries after the first attempt, so one send makes at most three attempts.
     */
    private static final int MAX_RETRY_COUNT = 2;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson gson = new Gson();

    // 回调接口
    public interface ApiResponseCallback {
        /**
         * Called after the stream ends normally or at the [DONE] marker, with all emitted chunks
         * joined in arrival order.
         */
        void onComplete(String fullResponse);
        void onChunkReceived(String textChunk);
        void onError(String errorMessage);
        /**
         * Called before each new attempt with a 1-based retry number, e.g. 1 of 2 and then 2 of 2.
         */
        void onRetry(int retryCount, int maxRetries);
    }

    // 发送消息主方法
    public static Call sendMessageStream(String message, String currentUser, String messageId, ApiResponseCallback callback) {
        // A fresh counter for each public send, so the retries of one message never count against
        // another.
        AtomicInteger retryCount = new AtomicInteger(0);
        return sendMessageStreamWithRetry(message, currentUser, messageId, callback, retryCount);
    }
    
    // 带重试机制的发送消息方法
    private static Call sendMessageStreamWithRetry(String message, String currentUser, String messageId, ApiResponseCallback callback, AtomicInteger retryCount) {
        try {
            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("query", message);
            jsonBody.addProperty("userName", currentUser);
            // The session id is the same literal for every request.
            jsonBody.addProperty("session_id", "default");
            jsonBody.addProperty("stream", true);
            
            // 使用OkHttpClient，增加超时设置
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
                
            // The JSON media type carries charset=utf-8, so the body is encoded as UTF-8.
            RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
            
            // Asks for an event stream, but the reader below still handles a plain body if the
            // server sends one.
            Request request = new Request.Builder()
                    .url(API_URL)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream") // 添加SSE支持
                    .build();
            
            Call call = client.newCall(request);
            
            // 异步请求
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "网络请求失败: " + e.getMessage());
                    
                    // 尝试重试（调用方取消的不重试）
                    if (!call.isCanceled() && retryCount.get() < MAX_RETRY_COUNT) {
                        // The counter is raised before onRetry, so the first retry reports 1; the
                        // check above stops retrying once it reaches 2. A cancelled call goes
                        // straight to onError.
                        retryCount.incrementAndGet();
                        callback.onRetry(retryCount.get(), MAX_RETRY_COUNT);
                        // The new attempt starts at once, with no delay, and reports through the
                        // same callback and counter.
                        sendMessageStreamWithRetry(message, currentUser, messageId, callback, retryCount);
                    } else {
                        callback.onError("网络错误: " + e.getMessage());
                    }
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        // string() reads the whole error body and closes it; the text is used both
                        // in the log and in the final onError message.
                        String errorBody = response.body() != null ? response.body().string() : "无错误信息";
                        Log.e(TAG, "API请求失败，状态码: " + response.code() + ", 错误信息: " + errorBody);
                        
                        // 尝试重试（调用方取消的不重试）
                        if (!call.isCanceled() && retryCount.get() < MAX_RETRY_COUNT) {
                            retryCount.incrementAndGet();
                            callback.onRetry(retryCount.get(), MAX_RETRY_COUNT);
                            sendMessageStreamWithRetry(message, currentUser, messageId, callback, retryCount);
                        } else {
                            callback.onError("服务器错误: " + response.code() + " - " + errorBody);
                        }
                        // Returning here keeps the stream reader below from running on an error
                        // response.
                        return;
                    }
                    
                    try {
                        StringBuilder fullResponse = new StringBuilder();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8));
                        String responseLine;
                        // Lines before the first "data: " line are echoed as plain text. After one
                        // has been seen, lines without the prefix, such as blank separators or
                        // other SSE fields, are dropped.
                        boolean isSse = false;
                        
                        // 按行读取，字符和事件不会被读取的边界拆开
                        while ((responseLine = reader.readLine()) != null) {
                            // 检查是否是SSE格式 (data: {...})
                            if (responseLine.startsWith("data: ")) {
                                isSse = true;
                                // substring(6) removes the six-character prefix, e.g. "data:
                                // {\"text\":\"Hi\"}" gives {"text":"Hi"}.
                                String jsonStr = responseLine.substring(6).trim(); // 去除 "data: " 前缀
                                
                                // 检查是否是结束标记
                                if (jsonStr.equals("[DONE]")) {
                                    // The marker ends reading early, and onComplete still fires
                                    // afterwards with the text gathered so far.
                                    break;
                                }
                                
                                try {
                                    JsonObject jsonObject = gson.fromJson(jsonStr, JsonObject.class);
                                    
                                    // 尝试从不同的JSON结构中提取文本
                                    String text = extractResponseText(jsonObject);
                                    // An empty result means no known field was found, so events
                                    // that carry only metadata add nothing.
                                    if (text != null && !text.isEmpty()) {
                                        callback.onChunkReceived(text);
                                        fullResponse.append(text);
                                    }
                                } catch (Exception e) {
                                    // 不是有效的JSON，可能就是纯文本
                                    Log.w(TAG, "解析数据块失败: " + jsonStr, e);
                                    // If parsing or extraction throws, the raw payload after the
                                    // prefix becomes the chunk, so plain-text data still reaches
                                    // the caller.
                                    callback.onChunkReceived(jsonStr);
                                    fullResponse.append(jsonStr);
                                }
                            } else if (!isSse) {
                                // 不是SSE格式，直接处理为文本，但逐行展示
                                callback.onChunkReceived(responseLine + "\n");
                                // readLine drops line endings, so the newline is added back to
                                // both the chunk and the accumulated text.
                                fullResponse.append(responseLine).append("\n");
                            }
                        }
                        
                        // A failure while reading goes to the catch below and reports onError
                        // instead of reaching this line.
                        callback.onComplete(fullResponse.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "处理流式响应时发生异常: " + e.getMessage());
                        callback.onError("处理响应时发生异常: " + e.getMessage());
                    } finally {
                        if (response != null && response.body() != null) {
                            // The body is closed whether reading ended normally, at [DONE] or by
                            // an exception, which releases the connection.
                            response.body().close();
                        }
                    }
                }
            });
            
            // The caller can cancel this call, and a cancelled call is never retried.
            return call;
        } catch (Exception e) {
            Log.e(TAG, "创建请求失败: " + e.getMessage());
            // A failure while building the request is reported through onError and returns null,
            // so callers must handle a null Call.
            callback.onError("创建请求失败: " + e.getMessage());
            return null;
        }
    }
    
    // 从JSON中提取回复文本 - 适应不同的API响应格式
    private static String extractResponseText(JsonObject jsonObject) {
        // 尝试常见字段
        String[] possibleFields = {"text", "content", "message", "answer", "response", "data", "result"};
        
        // Top-level primitive fields are tried in array order, so {"text":"a","content":"b"}
        // yields "a"; a field holding an object or array is skipped.
        for (String field : possibleFields) {
            if (jsonObject.has(field) && jsonObject.get(field).isJsonPrimitive()) {
                return jsonObject.get(field).getAsString();
            }
        }
        
        // 尝试一些常见的嵌套结构
        if (jsonObject.has("choices") && jsonObject.get("choices").isJsonArray()) {
            JsonArray choices = jsonObject.getAsJsonArray("choices");
            if (choices.size() > 0) {
                // Only the first choice is read, and delta.content wins over text. A non-object
                // element throws here, and the caller then emits the raw payload.
                JsonObject choice = choices.get(0).getAsJsonObject();
                if (choice.has("delta") && choice.get("delta").isJsonObject()) {
                    JsonObject delta = choice.getAsJsonObject("delta");
                    if (delta.has("content") && delta.get("content").isJsonPrimitive()) {
                        return delta.get("content").getAsString();
                    }
                }
                if (choice.has("text") && choice.get("text").isJsonPrimitive()) {
                    return choice.get("text").getAsString();
                }
            }
        }
        
        // 无法找到文本，返回空字符串
        return "";
    }
}
