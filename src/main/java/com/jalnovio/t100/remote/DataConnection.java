package com.jalnovio.t100.remote;

import java.util.HashMap;

/**
 * ClientInteractive calls init once on open, then start and stop as often as needed, then deinit
 * on close.
 */
public abstract class DataConnection {
    /* start the connection */
    public abstract int start(String parm);

    /* stop the connection */
    public abstract void stop(String parm);

    /* initialization before the connection starts */
    public abstract int init();

    /* cleaning after the connection stops */
    public abstract void deinit();

    public abstract void clearDataSession(DataSession session);

    public abstract void clearDataSession(String deviceId);

    public abstract HashMap<String, DataSession> getDataSessionMap();

    public abstract DataSession getDataSession(String deviceId);

}
