/*
 * Rebuilds whole packets from a byte stream that arrives in chunks of any size. The caller points
 * tBufPos and tBufLack at the unread part of a chunk and calls match repeatedly. Each call gathers
 * the 24-byte header into dHeaderBuf, then the payload into dBuf, and returns dBuf once a packet
 * is complete. Progress survives between calls in the dBuf fields, so one instance serves one
 * stream, and the caller must keep calling while tBufLack is above zero, since each call yields at
 * most one packet.
 */
package com.jalnovio.t100.remote.packet;

import android.util.Log;

import com.jalnovio.t100.util.Misc;

public class PacketMatch {
    public static final String TAG = "PacketMatch";
    
    /**
     * The tBuf fields describe the caller's chunk: the next unread offset and the bytes left. The
     * dBuf fields describe the packet in progress: the bytes gathered, the bytes still needed and
     * the total size.
     */
    public int tBufPos = 0;
    public int dBufPos = 0;
    public int tBufLack = 0;
    public int dBufLack = 0;
    public int dBufLength = 0;

    private byte[] dBuf = null;
    public boolean bUseDynamicBuf = false;
    private byte[] dHeaderBuf = null;
    
    public PacketMatch(int bufSize) {
        // The field initializer has already run, so bUseDynamicBuf is false here and a buffer of
        // bufSize is always allocated; bufSize caps the size of packets accepted.
        if (bUseDynamicBuf == false) {
            dBuf = new byte[bufSize];
        } else {
            dBuf = null;
        }
        dHeaderBuf = new byte[PacketBytes.PACKET_HEADER_SIZE];
    }
    
    public byte[] match(byte[] tBuf) {
        byte[] ret = null;
        
        if (dBufPos >= 0 && dBufPos < PacketBytes.PACKET_HEADER_SIZE) {
            int x = PacketBytes.PACKET_HEADER_SIZE - dBufPos;
            if (tBufLack >= x) {
                System.arraycopy(tBuf, tBufPos, dHeaderBuf, dBufPos, x);
                if (dHeaderBuf[0] == 'T' &&
                    dHeaderBuf[1] == 'Q' &&
                    dHeaderBuf[2] == 'T' &&
                    dHeaderBuf[3] == 'K') {
                    
                    dBufLack = Misc.getIntFromBytes(dHeaderBuf, PacketBytes.PACKET_LENGTH_POS);
                    int capacity = bUseDynamicBuf ? PacketBytes.PACKET_SIZE_MAX : dBuf.length;
                    // Rejects lengths that would not fit in the buffer; the rest of the bad header
                    // is skipped, and matching restarts right after it.
                    if (dBufLack < 0 || dBufLack > capacity - PacketBytes.PACKET_HEADER_SIZE) {
                        Log.d(TAG, "invalid packet length " + dBufLack);
                        tBufPos += x;
                        tBufLack -= x;
                        dBufLength = 0;
                        dBufPos = 0;
                        dBufLack = 0;
                        return null;
                    }
                    dBufLength = PacketBytes.PACKET_HEADER_SIZE + dBufLack;
                    Log.d(TAG, "dBufLenght " + dBufLength);
                    if (bUseDynamicBuf) {
                        dBuf = new byte[dBufLength];
                    }
                    System.arraycopy(dHeaderBuf, 0, dBuf, 0, PacketBytes.PACKET_HEADER_SIZE);
                    dBufPos += x;
                    tBufLack -= x;
                    tBufPos += x;
                    
                } else {
                    Log.d(TAG, "reset buf");
                    int i = 0;
                    // Searches the unread chunk for the magic, and the bound tBufLack - 3 keeps
                    // all four compared bytes inside the chunk. With 10 bytes left and the magic
                    // at offset 4, tBufPos moves by 4 and tBufLack becomes 6; with no match, the
                    // rest of the chunk is dropped. Either way, any partial header is discarded.
                    for (i=0; i<tBufLack - 3; i++) {
                        if (tBuf[tBufPos + i] == 'T' &&
                            tBuf[tBufPos + i + 1] == 'Q' &&
                            tBuf[tBufPos + i + 2] == 'T' &&
                            tBuf[tBufPos + i + 3] == 'K') {
                            tBufPos += i;
                            break;
                        }
                    }

                    if (i >= tBufLack - 3) {
                        tBufLack = 0;
                    } else {
                        tBufLack = tBufLack - i;
                    }
                    dBufLength = 0;
                    dBufPos = 0;
                    dBufLack = 0;
                    return null;
                }
            } else {
                // The chunk cannot complete the header yet, so keep the bytes it has and wait for
                // the next chunk.
                System.arraycopy(tBuf, tBufPos, dHeaderBuf, dBufPos, tBufLack);
                dBufPos += tBufLack;
                tBufPos += tBufLack;
                tBufLack = 0;
            }
        }

        // After a header that used up the chunk, this returns null even when dBufLack is 0, so a
        // packet with only a header is returned by the next call that brings bytes.
        if (tBufLack <= 0) {
            ret = null;
        } else if (tBufLack < dBufLack) {
            System.arraycopy(tBuf, tBufPos, dBuf, dBufPos, tBufLack);
            dBufPos += tBufLack;
            dBufLack -= tBufLack;
            tBufPos += tBufLack;
            tBufLack = 0;
        } else {
            System.arraycopy(tBuf, tBufPos, dBuf, dBufPos, dBufLack);
            tBufPos += dBufLack;
            tBufLack -= dBufLack;
            dBufPos = 0;
            dBufLack = 0;
            dBufLength = 0;
            
            // With the fixed buffer, the same array comes back every time and is longer than the
            // packet. Read the size from its header, since dBufLength is already reset, and copy
            // the packet before the next one overwrites it.
            ret = dBuf;
        }
        
        return ret;
    }
    
}
