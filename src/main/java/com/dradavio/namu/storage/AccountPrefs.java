/*
 * Reads and writes account, login and user settings in three private SharedPreferences files:
 * account_info for account details and the debug flag, account for the login flag, and userinfo
 * for username, password and server address. Each getter and setter pair owns one key, and each
 * setter saves with commit, which writes synchronously before returning. Apart from getAccountNo
 * and setAccountNo, every method answers a null Context by returning an empty string, false or the
 * key's default, or by doing nothing. Because the files are separate, changing one file leaves the
 * keys of the others intact.
 */
package com.dradavio.namu.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AccountPrefs {
    public AccountPrefs() {
    }

    /**
     * Reads the key isToast, false when unset, and logs the value on every call.
     */
    public boolean isDebugMode(Context cont) {
        if(cont == null) return false;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        boolean ret = pref.getBoolean("isToast", false);
        Log.d(null, "::: to = " + ret);
        return ret;
    }

    /**
     * Writes the isToast flag that isDebugMode reads back.
     */
    public void setDebugMode(Context cont, boolean b) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isToast", b);
        editor.commit();
    }

    /**
     * Defaults to 0 until a count has been stored.
     */
    public int getMissCallCount(Context cont) {
        if(cont == null) return 0;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        return pref.getInt("misscall", 0);
    }

    /**
     * Overwrites any earlier count; storing 0 resets it.
     */
    public void setMissCallCount(Context cont, int count) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("misscall", count);
        editor.commit();
    }

    /**
     * The login flag lives in its own file, account, apart from the account_info keys; it reads
     * false when unset.
     */
    public boolean isLoggedIn(Context cont) {
        if(cont == null) return false;
        SharedPreferences pref = cont.getSharedPreferences("account", Activity.MODE_PRIVATE);
        return pref.getBoolean("login", false);
    }

    public void setLoggedIn(Context cont, boolean b) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("login", b);
        editor.commit();
    }

    /**
     * Has no null check on the Context, unlike the other accessors, so the caller must pass a live
     * one; an unset value reads as an empty string.
     */
    public String getAccountNo(Context cont){
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("accountno", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    /**
     * Same file and key as getAccountNo; also requires a non-null Context.
     */
    public void setAccountNo(Context cont, String acc){
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("accountno", acc);
        editor.commit();
    }

    /**
     * The balance is kept as text exactly as given; no number parsing happens here, and an unset
     * balance reads as an empty string.
     */
    public String getBalance(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp =pref.getString("balance", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setBalance(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("balance", s);
        editor.commit();
    }

    /**
     * Unlike most getters, falls back to 1100 rather than an empty string when nothing is stored.
     */
    public String getCurrency(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("currency", "1100");
        if(tmp == null) tmp = "";
        return tmp;
    }

    /**
     * Once this has run, getCurrency returns the stored text in place of its 1100 default.
     */
    public void setCurrency(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("currency", s);
        editor.commit();
    }

    /**
     * Falls back to KRW until setCurrencyCode stores another code.
     */
    public String getCurrencyCode(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("currencycode", "KRW");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setCurrencyCode(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("currencycode", s);
        editor.commit();
    }

    /**
     * Returns the getString result without the empty-string normalisation that the neighbouring
     * getters apply.
     */
    public String getSimNo(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("simno", "");
        return tmp;
    }

    public void setSimNo(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("simno", s);
        editor.commit();
    }

    public String getCid(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("cid", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setCid(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cid", s);
        editor.commit();
    }

    /**
     * Each of these number getters reads its own key in account_info and turns a null result into
     * an empty string.
     */
    public String getMyNo(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("myno", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setMyNo(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("myno", s);
        editor.commit();
    }

    public String getKoreaNo(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("koreano", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setKoreaNo(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("koreano", s);
        editor.commit();
    }

    /**
     * The expiration date stays an opaque string; nothing here parses or compares it.
     */
    public String getExpirationDate(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("expirationdate", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setExpirationDate(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("expirationdate", s);
        editor.commit();
    }

    public String getPhone(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("phone", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setPhone(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("phone", s);
        editor.commit();
    }

    public String getPlan(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        String tmp = pref.getString("plan", "");
        if(tmp == null) tmp = "";
        return tmp;
    }

    public void setPlan(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("account_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("plan", s);
        editor.commit();
    }

    /**
     * The next three pairs use the userinfo file; the password is stored as the string given, with
     * no transformation here.
     */
    public  String getUsername(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        return pref.getString("username", "");
    }

    public void setUsername(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", s);
        editor.commit();
    }

    public String getPassword(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        return pref.getString("password", "");
    }

    public void setPassword(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("password", s);
        editor.commit();
    }

    /**
     * The server address reads back as an empty string when unset, so callers can test for
     * emptiness.
     */
    public String getSipServer(Context cont) {
        if(cont == null) return "";
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        return pref.getString("sipserver", "");
    }

    public void setSipServer(Context cont, String s) {
        if(cont == null) return;
        SharedPreferences pref = cont.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sipserver", s);
        editor.commit();
    }
}
