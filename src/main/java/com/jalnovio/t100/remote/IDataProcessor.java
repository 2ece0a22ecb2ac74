package com.jalnovio.t100.remote;

/**
 * Takes the packets that a data session receives.
 */
public interface IDataProcessor {
    /* process one whole packet received on the session */
    public boolean processPacketBytes(byte[] packet, DataSession ds);

    /* the session is going away */
    public void clearDataSession(DataSession ds);
}
