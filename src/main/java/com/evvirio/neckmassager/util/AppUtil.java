package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtil {

    /**
     * Returns null when no device has been saved yet. Callers treat that as "nothing to
     * reconnect".
     */
    public static String getLastDeviceMac(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APPLICATION_ID_NECK_MASSAGER", Context.MODE_PRIVATE);

        return sharedPreferences.getString("LAST_DEVICE_MAC", null);
    }

    public static void setLastDeviceMac(Context context, String mac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APPLICATION_ID_NECK_MASSAGER", Context.MODE_PRIVATE);

        // apply() writes in the background. Later reads in this process already see the new value.
        sharedPreferences.edit().putString("LAST_DEVICE_MAC", mac).apply();
    }
}
