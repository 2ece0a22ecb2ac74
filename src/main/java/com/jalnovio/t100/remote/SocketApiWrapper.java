/*
 * Static helpers wrap blocking java.net.Socket calls so that callers get null, false or -1 instead
 * of exceptions. openConnection builds and connects a socket, sendBytes and the recvBytes forms
 * move bytes, and closeConnection ends the socket. sendAndCheckResponse pairs one send with
 * polling reads. Writes and close lock on the Socket object itself, so they never overlap, while
 * reads take no lock.
 */
package com.jalnovio.t100.remote;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class SocketApiWrapper {
    private static final String TAG = "SocketWrapper";

    private SocketApiWrapper() {}

    /**
     * Writes all of b while holding the socket's monitor, the same lock that closeConnection
     * takes. Returns false for a null socket or an IOException, and true otherwise.
     */
    public static boolean sendBytes(Socket s, byte[] b) {
        boolean ret = false;

        if (s != null) {
            OutputStream ous = null;

            try {
                synchronized (s) {
                    if (s.isConnected()) {
                        ous = s.getOutputStream();

                        ous.write(b);
                    }
                }

                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Polls without blocking. The array is sized from available(), so when nothing is buffered a
     * zero-length read returns 0 at once and the caller gets an empty array. Returns null for a
     * null, closed or unconnected socket, at end of stream, or on an I/O error.
     */
    public static byte[] recvBytes(Socket s) {
        byte[] ret = null;

        if (s != null) {
            InputStream ins = null;

            try {
                if (!s.isClosed() && s.isConnected()) {
                    ins = s.getInputStream();
                    if (ins != null) {
                        ret = new byte[ins.available()];
                        int r = ins.read(ret);
                        Log.d(TAG, "recvBytes: bytes " + ins.available() + ", ret " + r);
                        if (r < 0) {
                            ret = null;
                        }
                    } else {
                        ret = new byte[0];
                    }
                }
            } catch (SocketException se) {
                se.printStackTrace();
                ret = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Unlike the one-argument form, this waits for data. Returns the count read, at most
     * buf.length, or -1 for a null, closed or unconnected socket, end of stream or an I/O error.
     */
    public static int recvBytes(Socket s, byte[] buf) {
        int r = -1;

        if (s != null) {
            InputStream ins = null;

            try {
                if (!s.isClosed() && s.isConnected()) {
                    ins = s.getInputStream();
                    if (ins != null) {
                        r = ins.read(buf);
                        Log.d(TAG, "recvBytes: bytes " + ins.available() + ", ret " + r);
                    }
                }
            } catch (SocketException se) {
                se.printStackTrace();
                r = -1;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                r = -1;
            }
        }

        return r;
    }

    /**
     * Both strings are encoded with the platform default charset, so the expected reply must match
     * byte for byte in that encoding.
     */
    public static boolean sendAndCheckResponse(Socket remote, String request, String response, int timeout) {
        return sendAndCheckResponse(remote, request.getBytes(), response.getBytes(), timeout);
    }

    /**
     * Only the first non-empty chunk is compared, and it must equal the whole expected response. A
     * reply split across reads compares false.
     */
    public static boolean sendAndCheckResponse(Socket remote, byte[] request, byte[] response, int timeout) {
        boolean ret = false;

        if (SocketApiWrapper.sendBytes(remote, request)) {
            byte[] res = null;
            // Poll budget: a timeout of 1000 gives 1000 / 50 + 1 = 21 reads, with a 50 ms sleep
            // after each miss. Any timeout from 0 to 49 still gives one read.
            int i = timeout / 50 + 1;
            while (i-- > 0) {
                if ((res = SocketApiWrapper.recvBytes(remote)) != null && res.length > 0) {
                    ret = Arrays.equals(res, response);
                    break;
                }
                SocketApiWrapper.wait(50);
            }
        }

        return ret;
    }

    /**
     * An interrupt ends the sleep early and is only printed.
     */
    public static void wait(int ms) {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    public static Socket openConnection(String dip, int dport, int sport) {
        return openConnection(dip, dport, sport, -1);
    }

    public static void closeConnection(Socket s) {
        if (s != null) {
            try {
                synchronized (s) {
                    // Any failure is ignored. Input is shut down before output and then the socket
                    // is closed, also when a shutdown fails.
                    try {
                        s.shutdownInput();
                        s.shutdownOutput();
                    } finally {
                        s.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a connected socket with TCP_NODELAY set, or null after closing the partly built
     * socket on any bind or connect failure. A negative timeout connects with no limit; otherwise
     * it is in milliseconds.
     */
    public static Socket openConnection(String dip, int dport, int sport, int timeout) {
        Socket ret = null;

        try {
            ret = new Socket();
            // SO_REUSEADDR must be set before bind to take effect, which matters when a fixed
            // local port is bound again soon after a close.
            ret.setReuseAddress(true);
            ret.setTcpNoDelay(true);

            if (sport < 0) {
                ret.bind(null);
            } else {
                ret.bind(new InetSocketAddress(sport));
            }
            if (timeout < 0) {
                ret.connect(new InetSocketAddress(dip, dport));
            } else {
                ret.connect(new InetSocketAddress(dip, dport), timeout);
            }
        } catch (SocketException se) {
            closeConnection(ret);
            ret = null;
        } catch (IOException ioe) {
            closeConnection(ret);
            ret = null;
        }

        return ret;
    }
}
