/*
 * Saves and loads an instance id string in the app's default SharedPreferences, under a key taken
 * from a string resource. Loading returns a default string resource when nothing has been saved
 * yet.
 */
package com.dradavio.namu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FirebaseIdPrefs {

    public static void saveInstanceId(Context context, String instanceId){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.pref_firebase_instance_id_key), instanceId);
        // The apply call writes to disk asynchronously, but a load in the same process already
        // sees the new value.
        editor.apply();
    }
    public static String loadInstanceId(Context context){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
         String instanceId = sharedPreferences.getString(context.getString(R.string.pref_firebase_instance_id_key),
                    context.getString(R.string.pref_firebase_instance_id_default_key));
        return instanceId;
    }
}
