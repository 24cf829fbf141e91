/*
 * Generates a random UUID once per process start in Application.onCreate; getProcessId returns
 * null until that runs.
 */
package com.example.kacar;

import android.app.Application;

import java.util.UUID;

public class MyApplication extends Application {
    private static String processId;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // 生成进程ID
        processId = UUID.randomUUID().toString();
    }
    
    public static String getProcessId() {
        return processId;
    }
}
