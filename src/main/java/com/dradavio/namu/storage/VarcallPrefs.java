/*
 * Holds the state of a call in progress, plus an access number and a call type, in the private
 * SharedPreferences file varcall. clearCallState resets the four per-call keys to the same values
 * their getters return when unset, so afterwards the state reads as if no call had happened. It
 * leaves access_no and calltype untouched. Each setter commits on its own and does nothing for a
 * null Context.
 */
package com.dradavio.namu.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class VarcallPrefs {
    public VarcallPrefs() {
    }

    /**
     * These are four separate commits rather than one transaction, so a reader in between can see
     * some keys reset and others not.
     */
    public void clearCallState(Context con) {
        setSessionId(con, -1);
        setCalling(con, false);
        setCallConnected(con, false);
        setDest(con, "");
    }

    /**
     * Empty until setAccessNo runs; clearCallState keeps this value.
     */
    public String getAccessNo(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        return pref.getString("access_no", "");
    }

    public void setAccessNo(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("access_no", s);
        editor.commit();
    }

    /**
     * Defaults to 1, both for a null Context and for an unset key.
     */
    public int getCallType(Context con) {
        if(con == null) return 1;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        return pref.getInt("calltype", 1);
    }

    public void setCallType(Context con, int ct) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("calltype", ct);
        editor.commit();
    }

    /**
     * -1 marks no session: it is the unset default, the null-Context result and the value
     * clearCallState writes. Each read is logged.
     */
    public long getSessionId(Context con) {
        if(con == null) return -1;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        long ret = pref.getLong("sessionId", -1);
        Log.d(null, ":::- getSessionId=" + ret);
        return ret;
    }

    public void setSessionId(Context con, long ret) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("sessionId", ret);
        editor.commit();
    }

    /**
     * calling and callConnected are independent flags, and nothing here keeps them consistent, so
     * callers set each one.
     */
    public boolean isCalling(Context con) {
        if(con == null) return false;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        return pref.getBoolean("calling", false);
    }

    public void setCalling(Context con, boolean b) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("calling", b);
        editor.commit();
    }

    public boolean isCallConnected(Context con) {
        if(con == null) return false;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        return pref.getBoolean("callConnected", false);
    }

    public void setCallConnected(Context con, boolean b) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("callConnected", b);
        editor.commit();
    }

    /**
     * The destination number, empty when unset or after clearCallState.
     */
    public String getDest(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        return pref.getString("dest", "");
    }

    public void setDest(Context con, String num) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("varcall", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("dest", num);
        editor.commit();
    }
}
