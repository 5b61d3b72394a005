/*
 * Stores the three values under fixed keys in the app's private "tikget" preferences file, so
 * every PreferenceHelper instance reads and writes the same data. getUser copies coin and VIP into
 * a User value, so a later setCoin or setVip does not change a User already read.
 */
package com.belledor.tikget.api.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.belledor.tikget.data.User;

/**
 * The user's coins, VIP state and download count, kept in SharedPreferences. A new user has 0
 * coins and is not VIP.
 */
public class PreferenceHelper {
    private static final String KEY_COIN = "coin";
    private static final String KEY_VIP = "is_vip";
    private static final String KEY_NUMBER_DOWNLOAD = "number_download";

    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("tikget", Context.MODE_PRIVATE);
    }

    public User getUser() {
        return new User(preferences.getInt(KEY_COIN, 0), preferences.getBoolean(KEY_VIP, false));
    }

    public void setCoin(int coin) {
        preferences.edit().putInt(KEY_COIN, coin).apply();
    }

    public void setVip(boolean isVip) {
        preferences.edit().putBoolean(KEY_VIP, isVip).apply();
    }

    public int getNumberDownload() {
        return preferences.getInt(KEY_NUMBER_DOWNLOAD, 0);
    }

    public void increaseNumberDownload() {
        // Reads the count and stores it plus one, so 2 becomes 3; apply updates the in-memory
        // value at once and writes the file later.
        preferences.edit().putInt(KEY_NUMBER_DOWNLOAD, getNumberDownload() + 1).apply();
    }
}
