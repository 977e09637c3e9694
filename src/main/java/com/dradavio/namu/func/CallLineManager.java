/*
 * Process-wide singleton that keeps ten CallSession slots plus shared call flags: the selected
 * line, the hold setting and the speaker state. Lines are found by linear scans that return the
 * first matching slot or null. Slots are reused after reset rather than reallocated.
 */
package com.dradavio.namu.func;

import com.dradavio.namu.service.CallSession;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

/**
 * Keeps the call line sessions.
 */
public class CallLineManager {

    CallSession[]	lines;
    public int	selectedLine;
    public boolean holdEnabled;
    public boolean 	speakerOn = false;
    private static volatile CallLineManager instance = null;
    private static Object lock = new Object();




    private CallLineManager()
    {
        selectedLine = 0;
        // The array size caps concurrent sessions at ten; findFreeLine returns null once no slot
        // is terminated.
        lines = new CallSession[10];

        for(int i=0;i<lines.length;++i)
        {
            lines[i] = new CallSession();
            lines[i].calleeUri = "line - " + i;
        }
    }

    /**
     * Stores the flag, then routes SDK audio to the speaker or the earpiece; it returns the
     * requested value, not one read back from the SDK.
     */
    public boolean setSpeakerphone(PortSipSdk sipSdk, boolean speakerOn){
        this.speakerOn = speakerOn;

        if(speakerOn){
            sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
        }else {
            sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
        }

        return speakerOn;
    }

    public boolean isSpeakerphoneOn() {
        return speakerOn;
    }

    public static CallLineManager getInstance()
    {
        // Double-checked locking: the volatile field lets threads skip the lock once the instance
        // is published. The second check stops two threads that both saw null from creating two
        // managers.
        if(instance == null)
        {
            synchronized (lock) {
                if (instance == null){
                    instance = new CallLineManager();
                }
            }

        }

        return instance;
    }

    /**
     * Returns the first line whose session is terminated.
     */
    public CallSession findFreeLine()
    {
        for(int i=0;i<lines.length;++i)
        {
            if(lines[i].isTerminated())
            {
                return lines[i];
            }
        }

        return null;
    }

    public CallSession findLineBySession(long sessionId)
    {
        for(int i=0;i<lines.length;++i)
        {
            if(lines[i].sessionId == sessionId)
            {
                return lines[i];
            }
        }

        return null;
    }

    public  void releaseAllLines()
    {
        for(CallSession line : lines)
        {
            line.reset();
        }
    }


    public CallSession findIncomingLine()
    {
        for(int i=0;i<lines.length;++i)
        {
            // An incoming line needs a real session id as well as the INCOMING state.
            if(lines[i].sessionId != CallSession.NO_SESSION_ID &&
                    lines[i].state == CallSession.CallState.INCOMING)
            {
                return lines[i];
            }
        }
        return null;
    }
}
