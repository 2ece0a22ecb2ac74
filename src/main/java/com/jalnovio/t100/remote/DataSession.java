package com.jalnovio.t100.remote;

/**
 * The object which represents a session for data transmission.
 */

public abstract class DataSession {
    /**
     * Each session belongs to a DataConnection, which keys sessions by device ID.
     */
    public static final int DATA_SESSION_CLOSE = -1;

    public abstract DataConnection getDataConnection();

    public abstract IDataProcessor getDataProcessor();

    /* send main data on the channel */
    public abstract int sendMainData(byte[] data);

    /* receive main data on the channel */
    public abstract int recvMainData(byte[] data);

    /* send media data on the channel */
    public abstract int sendMediaData(byte[] data);

    /* receive media data on the channel */
    public abstract int recvMediaData(byte[] data);

    /* start receiving main data */
    public abstract boolean startMainReceiver();

    /* stop receiving main data */
    public abstract void stopMainReceiver();

    /* clean up the session */
    public abstract void clear();
}
