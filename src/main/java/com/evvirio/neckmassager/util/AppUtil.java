/*
 * Saves and reads the MAC address of the last device in the app's private SharedPreferences, using
 * keys from AppConfig.
 */
package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirio.neckmassager.config.AppConfig;

public class AppUtil {

    public static String getLastDeviceMac(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConfig.APPLICATION_ID, Context.MODE_PRIVATE);

        // Returns null when no MAC has been saved; Operation.reconnect checks for this to skip
        // reconnecting.
        return sharedPreferences.getString(AppConfig.LAST_DEVICE_MAC, null);
    }

    public static void setLastDeviceMac(Context context, String mac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConfig.APPLICATION_ID, Context.MODE_PRIVATE);

        sharedPreferences.edit().putString(AppConfig.LAST_DEVICE_MAC, mac).apply();
    }
}
