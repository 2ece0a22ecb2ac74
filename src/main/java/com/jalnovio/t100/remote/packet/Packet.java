/*
 * Holds one packet in decoded form: the header magic, the packed type, a 12-byte id and an
 * optional payload whose size is tracked in mLength. The constructors and setData keep mLength
 * equal to the payload size, and toBytes hands the object to PacketBytes for encoding.
 */
package com.jalnovio.t100.remote.packet;

public class Packet {
    public int mMagic = PacketBytes.PACKET_HEADER_MAGIC;
    public int mType = -1;
    /**
     * Must match mData.length. Assigning mData directly skips the update setData does, and
     * encoding copies exactly mLength bytes.
     */
    public int mLength = 0;
    public byte[] mId = new byte[PacketBytes.PACKET_HEADER_ID_SIZE];
    public byte[] mData = null;
    
    public Packet() {
    }
    
    public Packet(int type) {
        mType = type;
        mLength = 0;
        mId = new byte[PacketBytes.PACKET_HEADER_ID_SIZE];
        mData = null;
    }
    
    public Packet(int type, byte[] data) {
        mType = type;
        mId = new byte[PacketBytes.PACKET_HEADER_ID_SIZE];
        mData = data;
        if (mData != null) {
            mLength = mData.length;
        } else {
            mLength = 0;
        }
    }
    
    public Packet(byte[] id, int type, byte[] data) {
        mType = type;
        mId = new byte[PacketBytes.PACKET_HEADER_ID_SIZE];
        setId(id);
        mData = data;
        if (mData != null) {
            mLength = mData.length;
        } else {
            mLength = 0;
        }
    }

    public void setType(int type) {
        mType = type;
    }
    
    public void setData(byte[] data) {
        mData = data;
        if (mData != null) {
            mLength = mData.length;
        } else {
            mLength = 0;
        }
    }

    /**
     * Copies at most 12 bytes and zero-pads the rest, so a 5-byte id fills positions 0-4 and
     * clears 5-11. A null id leaves the current id unchanged.
     */
    public void setId(byte[] id) {
        if (id != null) {
            int len;
            if (PacketBytes.PACKET_HEADER_ID_SIZE < id.length) {
                len = PacketBytes.PACKET_HEADER_ID_SIZE;
            } else {
                len = id.length;
            }
            int i = 0;
            for (i=0; i<len; i++) {
                mId[i] = id[i];
            }
            for (; i<PacketBytes.PACKET_HEADER_ID_SIZE; i++) {
                mId[i] = (byte) 0;
            }
        }
    }

    public byte[] toBytes() {
        return PacketBytes.buildPacketBytes(this);
    }
}
