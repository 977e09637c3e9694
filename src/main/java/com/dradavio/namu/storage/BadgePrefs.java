/*
 * Stores one badge string under the key badge in the private SharedPreferences file badge_info.
 * The getter returns an empty string for a null Context or an unset key, and the setter does
 * nothing for a null Context and saves with commit.
 */
package com.dradavio.namu.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class BadgePrefs {
    public BadgePrefs() {
    }

    public String getBadge(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("badge_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("badge", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setBadge(Context con, String badge){
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("badge_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("badge", badge);
        editor.commit();
    }
}
