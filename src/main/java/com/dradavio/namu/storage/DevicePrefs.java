/*
 * Caches device details as strings in the private SharedPreferences file device_info, one key per
 * getter and setter pair: phone number, SIM, network, model, SDK level, IMEI, IMSI and MAC
 * address. Every getter returns an empty string for a null Context or an unset key. Every setter
 * does nothing for a null Context and saves with a synchronous commit. Nothing here reads the
 * device itself; values appear only after a caller stores them.
 */
package com.dradavio.namu.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DevicePrefs {
    public DevicePrefs() {
    }

    /**
     * Empty until setPhoneNo stores a number; no format is applied.
     */
    public String getPhoneNo(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("phoneno", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    /**
     * commit blocks the calling thread until the write finishes, so calling this on the main
     * thread does disk work there.
     */
    public void setPhoneNo(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("phoneno", s);
        editor.commit();
    }

    /**
     * The SIM value reads empty until setSim runs, so an empty result also means nothing has been
     * recorded yet.
     */
    public String getSim(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("sim", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setSim(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sim", s);
        editor.commit();
    }

    /**
     * The network is a free-form string whose values come entirely from callers.
     */
    public String getNetwork(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("network", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setNetwork(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("network", s);
        editor.commit();
    }

    public String getModel(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("model", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setModel(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("model", s);
        editor.commit();
    }

    /**
     * The SDK level is stored as text, so a caller holding an int converts it before setSdk and
     * parses it after getSdk.
     */
    public String getSdk(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("sdk", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setSdk(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sdk", s);
        editor.commit();
    }

    /**
     * IMEI and IMSI are kept as the strings given, with no check of length or digits.
     */
    public String getImei(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("imei", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setImei(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("imei", s);
        editor.commit();
    }

    public String getImsi(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("imsi", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setImsi(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("imsi", s);
        editor.commit();
    }

    /**
     * The MAC address is stored verbatim; separators and case are whatever the caller passed.
     */
    public String getMacAddress(Context con) {
        if(con == null) return "";
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("macaddress", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setMacAddress(Context con, String s) {
        if(con == null) return;
        SharedPreferences pref = con.getSharedPreferences("device_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("macaddress", s);
        editor.commit();
    }
}
