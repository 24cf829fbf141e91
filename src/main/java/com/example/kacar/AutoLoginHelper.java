/*
 * Decides from the "UserPrefs" shared preferences whether a stored login may be reused. It
 * requires the logged-in flag, a stored app_version of exactly 1, and a login_time no more than 30
 * days old. If either of the last two checks fails, the whole preference file is cleared.
 */
package com.example.kacar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 自动登录助手类，管理登录状态和自动登录逻辑
 */
public class AutoLoginHelper {
    /**
     * 检查用户是否应该自动登录
     * @param context 上下文
     * @return 如果应该自动登录则返回true，否则返回false
     */
    public static boolean shouldAutoLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        boolean isLoggedIn = preferences.getBoolean("isLoggedIn", false);
        
        // 如果未登录则不需要自动登录
        if (!isLoggedIn) {
            return false;
        }
        
        // 检查应用版本，如果是旧数据则不自动登录
        int appVersion = preferences.getInt("app_version", 0);
        // A missing version reads as 0, so it also clears the file.
        if (appVersion != 1) {
            // 清除可能的旧数据
            preferences.edit().clear().apply();
            return false;
        }
        
        // 检查登录时间
        long loginTime = preferences.getLong("login_time", 0);
        // 登录超过30天则不自动登录
        if (System.currentTimeMillis() - loginTime > 30L * 24 * 60 * 60 * 1000) {
            // 清除过期数据
            preferences.edit().clear().apply();
            // A missing login_time reads as 0, so it always counts as expired.
            return false;
        }
        
        return true;
    }
}
