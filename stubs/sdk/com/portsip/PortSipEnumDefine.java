// Stand-in for the SIP SDK's enum holder: only the audio devices the app switches between.
package com.portsip;

public class PortSipEnumDefine {
    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }
}
