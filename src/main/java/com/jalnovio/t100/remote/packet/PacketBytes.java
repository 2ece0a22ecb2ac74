/*
 * Encodes packets into a format with a 24-byte header and decodes them back. The header holds 4
 * magic bytes at offset 0, a 12-byte id at 4, the packed type at 16 and the payload length at 20,
 * with the payload from 24 on; integers go through the Misc helpers. The buildPacketBytes
 * overloads start from a Packet, a stream, a string, a byte array or just a length, and write the
 * header directly or through setHeader. They can log the leading bytes when DUMP_PACKET_BYTES is
 * set, and parsePacket and the get helpers read the same offsets back.
 */
package com.jalnovio.t100.remote.packet;

import android.util.Log;

import com.jalnovio.t100.util.Misc;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PacketBytes {
	public static final String TAG = "PacketBytes";
    private static final String VERSION = "0.1";

    public static final int PACKET_HEADER_SIZE = 24;
    public static final int PACKET_SIZE_MAX = 1024 * 100;
    public static final int PACKET_SIZE_MIN = PACKET_HEADER_SIZE;
    public static final int PACKET_HEADER_MAGIC = 0x4B545154;
    public static final int PACKET_HEADER_MAGIC_SIZE = 4;
    public static final int PACKET_HEADER_ID_SIZE = 12;
    private static final int PACKET_ID_POS = PACKET_HEADER_MAGIC_SIZE;
    public static final int PACKET_HEADER_TYPE_SIZE = 4;
    public static final int PACKET_HEADER_LENGTH_SIZE = 4;
    public static final int PACKET_DATA_POS = PACKET_HEADER_SIZE;
    public static final int PACKET_MAGIC_POS = 0;
    /**
     * 0 + 4 + 12 puts the type at 16, and the length field follows at 20.
     */
    public static final int PACKET_TYPE_POS = PACKET_MAGIC_POS + PACKET_HEADER_MAGIC_SIZE + PACKET_HEADER_ID_SIZE;
    public static final int PACKET_LENGTH_POS = PACKET_TYPE_POS + PACKET_HEADER_TYPE_SIZE;
    
    /**
     * Public and mutable, so logging can be turned on at run time; only the first
     * DUMP_PACKET_BYTES_MAX_LEN bytes are printed.
     */
    public static boolean DUMP_PACKET_BYTES = false;
    public static int DUMP_PACKET_BYTES_MAX_LEN = 32;
    
	private static boolean setHeader(byte[] data, int type) {
		return setHeader(data, null, type);
	}
	
    /**
     * The length field comes from the array size, not from a parameter, so callers must allocate
     * exactly header plus payload: a 30-byte array records length 6. If the array is shorter than
     * the header, nothing is written and the method returns false. A given id is copied as exactly
     * 12 bytes, so a shorter id array makes arraycopy throw. Without an id, the id region keeps
     * what the array already held, which is zeros in a fresh array.
     */
    private static boolean setHeader(byte[] data, byte[] id, int type) {
        boolean ret = false;
        int data_len = 0;
        
        if (data != null) {
            data_len = data.length - PacketBytes.PACKET_DATA_POS;
        }
        
        if (data_len >= 0) {
            data[0] = 'T';
            data[1] = 'Q';
            data[2] = 'T';
            data[3] = 'K';

            if (id != null) {
                System.arraycopy(id, 0, data, PACKET_ID_POS, PACKET_HEADER_ID_SIZE);
            }

            Misc.addIntToBytes(type, data, PACKET_TYPE_POS);
            Misc.addIntToBytes(data_len, data, PACKET_LENGTH_POS);
            ret = true;
        }
        
        return ret;
    }
    
    public static byte[] buildPacketBytes(Packet p) {
        // mLength, not mData.length, sets both the size and the copy, so the two must agree. A
        // null mData with a positive mLength leaves that many zero bytes as the payload.
        byte[] bytes = new byte[p.mLength + PACKET_HEADER_SIZE];
        
        bytes[0] = 'T';
        bytes[1] = 'Q';
        bytes[2] = 'T';
        bytes[3] = 'K';
        // mId must hold at least 12 bytes; Packet allocates it at that size.
        System.arraycopy(p.mId, 0, bytes, PACKET_ID_POS, PACKET_HEADER_ID_SIZE);
        Misc.addIntToBytes(p.mType, bytes, PACKET_TYPE_POS);
        Misc.addIntToBytes(p.mLength, bytes, PACKET_LENGTH_POS);

        if (p.mData != null) {
            System.arraycopy(p.mData, 0, bytes, PACKET_DATA_POS, p.mLength);
        }
        
        if (DUMP_PACKET_BYTES) {
            StringBuilder sb = new StringBuilder();
            if (bytes != null) {
                // Prints hex in groups of 4 bytes, each group led by a space, so a header dump
                // starts " 5451544b" for the magic characters.
                for (int i=0; i<bytes.length; i++) {
                    if (i >= DUMP_PACKET_BYTES_MAX_LEN) {
                        break;
                    }
                    if (i%4 == 0) {
                        sb.append(" ");
                    }
                    sb.append(String.format("%02x", bytes[i]));
                }
            }
            Log.d(TAG, "buildPacketBytes:" + sb.toString());
        }
        
        return bytes;
    }
    
    public static byte[] buildPacketBytes(int type, InputStream ins) {
        return buildPacketBytes(null, type, ins);
    }

    public static byte[] buildPacketBytes(byte[] id, int type, InputStream ins) {
        byte[] data;
        int data_len;
        
        try {
            // The payload size is whatever available() reports at this moment, so bytes that
            // arrive later stay in the stream. A null or empty stream gives a 24-byte packet with
            // only a header.
            if (ins != null && ins.available() > 0) {
                data_len = ins.available();
                data = new byte[PACKET_DATA_POS + data_len];
                // readFully throws EOFException if the stream yields fewer bytes than reported;
                // the catch then makes the result null.
                IOUtils.readFully(ins, data, PACKET_DATA_POS, data_len);
                setHeader(data, id, type);
            } else {
                data = new byte[PACKET_DATA_POS];
                setHeader(data, id, type);
            }
        } catch (IOException e) {
            data = null;
            e.printStackTrace();
        }
        
        if (DUMP_PACKET_BYTES) {
            StringBuilder sb = new StringBuilder();
            
            if (data != null) {
                for (int i=0; i<data.length; i++) {
                    if (i >= DUMP_PACKET_BYTES_MAX_LEN) {
                        break;
                    }
                    if (i%4 == 0) {
                        sb.append(" ");
                    }
                    sb.append(String.format("%02x", data[i]));
                }
            }
            Log.d(TAG, "buildPacketBytes:" + sb.toString());
        }

        return data;
    }
    
    public static byte[] buildPacketBytes(int type, String s) {
        // Encodes with the platform default charset; a null string throws NullPointerException.
        return buildPacketBytes(type, s.getBytes());
    }

    public static byte[] buildPacketBytes(int type, byte[] data) {
        return buildPacketBytes(null, type, data);
    }
    
    public static byte[] buildPacketBytes(byte[] id, int type, byte[] data) {
        byte[] bytes = null;
        int data_len;
        
        // A null or empty payload gives a packet with only a header and length 0.
        if (data != null && data.length > 0) {
            data_len = data.length;
            bytes = new byte[PACKET_DATA_POS + data_len];
            for (int i=0; i<data_len; i++) {
                bytes[PACKET_DATA_POS + i] = data[i];
            }
            setHeader(bytes, id, type);
        } else {
            bytes = new byte[PACKET_DATA_POS];
            setHeader(bytes, id, type);
        }
        
        if (DUMP_PACKET_BYTES) {
            StringBuilder sb = new StringBuilder();
            if (bytes != null) {
                for (int i=0; i<bytes.length; i++) {
                    if (i >= DUMP_PACKET_BYTES_MAX_LEN) {
                        break;
                    }
                    if (i%4 == 0) {
                        sb.append(" ");
                    }
                    sb.append(String.format("%02x", bytes[i]));
                }
            }
            Log.d(TAG, "buildPacketBytes:" + sb.toString());
        }
        
        return bytes;
    }

    /**
     * Returns null for a null array, for one shorter than the header, or for one whose declared
     * length exceeds the bytes after the header. Bytes past the declared length are ignored, and
     * the magic is read but not compared.
     */
    public static Packet parsePacket(byte[] bytes) {
        Packet pd = null;
        
        if (bytes != null) {
            if (bytes.length >= PacketBytes.PACKET_HEADER_SIZE) {
                pd = new Packet();
                pd.mMagic = getMagicFromPacketBytes(bytes);
                pd.mType = getTypeFromPacketBytes(bytes);
                pd.mLength = getLengthFromPacketBytes(bytes);
                if (pd.mLength > bytes.length - PacketBytes.PACKET_HEADER_SIZE) {
                    return null;
                }
                System.arraycopy(bytes, PACKET_ID_POS, pd.mId, 0, PACKET_HEADER_ID_SIZE);
                // mData stays null for a zero-length payload, as in the Packet constructors.
                if (pd.mLength > 0) {
                    pd.mData = new byte[pd.mLength];
                    System.arraycopy(bytes, PacketBytes.PACKET_HEADER_SIZE, pd.mData, 0, pd.mLength);
                }
            }
        }
        
        return pd;
    }
    
    public static int getMagicFromPacketBytes(byte[] packet) {
        return Misc.getIntFromBytes(packet, PACKET_MAGIC_POS);
    }
    
    public static int getTypeFromPacketBytes(byte[] packet) {
       return Misc.getIntFromBytes(packet, PACKET_TYPE_POS);
    }
    
    public static int getLengthFromPacketBytes(byte[] packet) {
        return Misc.getIntFromBytes(packet, PACKET_LENGTH_POS);
    }

    public static byte[] buildPacketBytes(int type) {
        return buildPacketBytes(type, 0);
    }
    /**
     * The payload area is zero-filled, and the header's length field already says length, so the
     * caller fills the payload in place.
     */
    public static byte[] buildPacketBytes(int type, int length) {
        byte[] data = new byte[length + PACKET_HEADER_SIZE];
        setHeader(data, type);
        
        return data;
    }

}
