/*
 * Builds JSON request bodies for the account endpoints (send code, login, register, reset
 * password) and posts them asynchronously with OkHttp. Each public request method serializes a
 * Gson JsonObject and hands it to post, which enqueues the call, so the caller's Callback runs
 * later on an OkHttp worker thread rather than the UI thread. The base URL comes from the
 * kacar.api.url system property when the class loads, and MainActivity also reads it to reach the
 * notice endpoint.
 */
package com.example.kacar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP工具类
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Read once when the class loads, and every endpoint constant below is concatenated from it,
     * so changing the property afterwards does not change them.
     */
    static final String BASE_API_URL = System.getProperty("kacar.api.url", "http://203.0.113.10:8080");
    private static final String LOGIN_API = BASE_API_URL + "/login";
    private static final String SEND_REGISTER_VERIFICATION_CODE_API = BASE_API_URL + "/sendSms";
    private static final String REGISTER_API = BASE_API_URL + "/registerXm";
    private static final String RESET_PASSWORD_API = BASE_API_URL + "/forgetPwd";
    /**
     * Used for the connect, write and read timeouts separately, so each phase is capped at 10
     * seconds.
     */
    private static final int TIMEOUT_SECONDS = 10;
    
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson gson = new Gson();
    
    /**
     * 获取配置了超时的OkHttpClient
     */
    private static OkHttpClient getClient() {
        // Builds a new client with all three timeouts each time it is called.
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 发送POST请求
     */
    public static void post(String url, String json, Callback callback) {
        OkHttpClient client = getClient();
        // The JSON media type carries charset utf-8, so the string is encoded as UTF-8 bytes.
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build();

        // enqueue returns at once; the Callback later gets onResponse or onFailure on an OkHttp
        // background thread, so any UI update there must be posted to the main thread.
        client.newCall(request).enqueue(callback);
    }
    
    /**
     * 发送注册验证码请求
     */
    public static void sendRegisterVerificationCode(String phone, Callback callback) {
        JsonObject jsonObject = new JsonObject();
        // phonenumber is the key used by all four requests for the phone value.
        jsonObject.addProperty("phonenumber", phone);
        String json = gson.toJson(jsonObject);
        
        // The whole body is logged here, and it holds only the phone number.
        Log.d(TAG, "发送验证码请求: " + json);
        post(SEND_REGISTER_VERIFICATION_CODE_API, json, callback);
    }
    
    /**
     * 登录
     */
    public static void login(String phone, String password, Callback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phonenumber", phone);
        jsonObject.addProperty("password", password);

        String json = gson.toJson(jsonObject);
        // 不记录密码
        Log.d(TAG, "登录请求: " + phone);
        post(LOGIN_API, json, callback);
    }

    /**
     * 注册新用户
     */
    public static void registerUser(String phone, String password, String verificationCode, 
                                    String tamp, String smshash, Callback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phonenumber", phone);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("smscode", verificationCode);
        // tamp and smshash are passed through as given, so the caller must supply them together
        // with the code.
        jsonObject.addProperty("tamp", tamp);
        jsonObject.addProperty("smshash", smshash);
        
        String json = gson.toJson(jsonObject);
        // 不记录密码和验证码
        Log.d(TAG, "注册请求: " + phone);
        post(REGISTER_API, json, callback);
    }
    
    /**
     * 重置密码
     */
    public static void resetPassword(String phone, String password, String verificationCode, 
                                     String tamp, String smshash, Callback callback) {
        // Same five keys as registerUser; only the endpoint differs.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phonenumber", phone);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("smscode", verificationCode);
        jsonObject.addProperty("tamp", tamp);
        jsonObject.addProperty("smshash", smshash);
        
        String json = gson.toJson(jsonObject);
        // 不记录密码和验证码
        Log.d(TAG, "重置密码请求: " + phone);
        post(RESET_PASSWORD_API, json, callback);
    }
}
