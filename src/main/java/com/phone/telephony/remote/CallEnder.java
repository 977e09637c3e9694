package com.phone.telephony.remote;

import android.os.RemoteException;

/**
 * The part of the phone's telephony service that Intro uses to refuse a ringing mobile call.
 */
public interface CallEnder {
    void endCall() throws RemoteException;
}
