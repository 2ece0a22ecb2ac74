package com.tutk.IOTC;

/**
 * Stand-in for the IOTC P2P SDK's session information structure (com.tutk.IOTC.St_SInfo), written
 * from its callers in remote/iotc: only Mode is read. IOTCAPIs.IOTC_Session_Check fills it.
 */
public class St_SInfo {
    /** 0 means a direct (P2P) session, anything else a relayed one, as the callers print it. */
    public int Mode;
}
