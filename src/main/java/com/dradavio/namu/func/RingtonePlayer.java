/*
 * Plays the app's bundled ringing sound in a loop through one MediaPlayer prepared in the
 * constructor. stopPlaying releases it and the next startPlaying builds a new one. A separate
 * method plays the system key-click effect.
 */
package com.dradavio.namu.func;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dradavio.namu.R;

public class RingtonePlayer {
    MediaPlayer player;
    
    public RingtonePlayer(Context context){
    	initPlayer(context);
    }
    
    public void playClickSound(Context context){
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// A volume of -1.0f tells AudioManager to use its default sound-effect volume.
    	am.playSoundEffect(AudioManager.FX_KEY_CLICK, -1.0f);
    }

    public void initPlayer(Context context) {
        try {
            player = new MediaPlayer();
            player.setDataSource(context.getApplicationContext(),
                    Uri.parse("android.resource://com.dradavio.namu/" + R.raw.ringing));

            Log.d(null,"::: 6766" + Build.MANUFACTURER);
            // Samsung devices play the ring through the alarm stream, all others through the ring
            // stream.
            if ( Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                Log.d(null,"::: 6333 outher");
                player.setAudioStreamType(AudioManager.STREAM_ALARM); 
            } else {

                Log.d(null,"::: 622 dfasdf");
                player.setAudioStreamType(AudioManager.STREAM_RING);
            }
            
            player.setLooping(true);
            // prepare runs synchronously. If any step throws, the error is only logged and player
            // stays non-null, so startPlaying will not rebuild it.
            player.prepare();
        } catch (Exception e) {
            Log.d(null,"::: 3 " + e.toString());
        }
    }

    public void startPlaying(Context context) {
        if (player == null) {
            initPlayer(context);
            Log.d(null,"::: 3 In 1");
        }

        // Skipping start while the player is already playing leaves a running ring untouched.
        if (!player.isPlaying()) {
            try {
            	Log.d(null,"::: 3 In");
                player.start();
            } catch (Exception e) {
                Log.d(null,"::: 3 " + e.getMessage());
            }
        }
    }
    
    public void stopPlaying() {
        if (player == null) return;
        
        if (player.isPlaying()) {
            player.stop();
        }
        // The player is released: a stopped one can't start again, and the next startPlaying
        // prepares a new one.
        player.release();
        player = null;
    }
}
