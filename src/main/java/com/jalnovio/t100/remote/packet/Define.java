/*
 * Defines the role codes, the main and sub type codes, and the packed 32-bit type values carried
 * in a packet header's type field, with helpers that pack and unpack them. buildType puts the
 * sender role in bits 28-30, the receiver in bits 24-26, the main type in bits 8-15 and the sub
 * type in bits 0-7, leaving bits 16-23 zero. The get methods read those fields back out of a
 * received type.
 */
package com.jalnovio.t100.remote.packet;

public class Define {
    /**
     * Roles are only three bits wide in a packed type, because buildType masks them with 0x07.
     */
    public static final byte CLIENT = 0x02;
    public static final byte DEVICE = 0x01;
    public static final byte SERVER = 0x04;

    /*
     * Packet Main Type
     */
    public static final byte PACKET_MAIN_TYPE_COMMAND   = 0x01;
    public static final byte PACKET_MAIN_TYPE_CAMERA    = 0x02;
    public static final byte PACKET_MAIN_TYPE_CAMERADATA    = 0x03;
    public static final byte PACKET_MAIN_TYPE_AUDIO = 0x04;
    public static final byte PACKET_MAIN_TYPE_AUDIODATA = 0x05;
    
    public static final byte PACKET_MAIN_TYPE_CONTROL   = 0x11;

    /*
     * Packet Sub Type
     */
    public static final byte PACKET_SUB_TYPE_COMMAND_CMD  = 0x01;
    public static final byte PACKET_SUB_TYPE_COMMAND_EXT  = 0x02;
    public static final byte PACKET_SUB_TYPE_COMMAND_XML  = 0x03;
    public static final byte PACKET_SUB_TYPE_COMMAND_PCM  = 0x04;
    public static final byte PACKET_SUB_TYPE_COMMAND_TEXT = 0x05;
    public static final byte PACKET_SUB_TYPE_COMMAND_SPEEX = 0x06;
    
    public static final byte PACKET_SUB_TYPE_CONTROL_LOGON  = 0x01;
    public static final byte PACKET_SUB_TYPE_CONTROL_LOGIN  = 0x02;
    public static final byte PACKET_SUB_TYPE_CONTROL_HEARTBEAT = 0x03;
    public static final byte PACKET_SUB_TYPE_CONTROL_BOUND = 0x04;
    public static final byte PACKET_SUB_TYPE_CONTROL_NOTIFY = 0x05;
    public static final byte PACKET_SUB_TYPE_CONTROL_NAT = 0x06;

    /*
     * Packet Type
     */
    public static int PACKET_TYPE_COMMAND_CMD  = buildType(PACKET_MAIN_TYPE_COMMAND,
            PACKET_SUB_TYPE_COMMAND_CMD,
            CLIENT,
            DEVICE);

    /**
     * Worked value: from CLIENT 0x02 gives 0x20000000, to DEVICE 0x01 gives 0x01000000, main 0x01
     * gives 0x0100 and sub 0x02 gives 0x02, for 0x21000102.
     */
    public static int PACKET_TYPE_COMMAND_EXT  = buildType(PACKET_MAIN_TYPE_COMMAND,
            PACKET_SUB_TYPE_COMMAND_EXT,
            CLIENT,
            DEVICE);

    public static int PACKET_TYPE_COMMAND_RES = buildType(PACKET_MAIN_TYPE_COMMAND,
            PACKET_SUB_TYPE_COMMAND_XML,
            CLIENT,
            DEVICE);
    
    public static int PACKET_TYPE_COMMAND_PCM = buildType(PACKET_MAIN_TYPE_COMMAND,
            PACKET_SUB_TYPE_COMMAND_PCM,
            CLIENT,
            DEVICE);
    
    public static int PACKET_TYPE_COMMAND_TEXT = buildType(PACKET_MAIN_TYPE_COMMAND,
            PACKET_SUB_TYPE_COMMAND_TEXT,
            CLIENT,
            DEVICE);

    
    /**
     * The three-argument buildType sets sub type 0, so this constant and the next four all equal
     * 0x21000200. RET_PARAM keeps the same main type but reverses the direction, giving
     * 0x12000200.
     */
    public static int PACKET_TYPE_CAMERA = buildType(PACKET_MAIN_TYPE_CAMERA,
            CLIENT,
            DEVICE);
    public static int PACKET_TYPE_CAMERA_START = buildType(PACKET_MAIN_TYPE_CAMERA,
            CLIENT,
            DEVICE);
    public static int PACKET_TYPE_CAMERA_STOP = buildType(PACKET_MAIN_TYPE_CAMERA,
            CLIENT,
            DEVICE);
    public static int PACKET_TYPE_CAMERA_SET_PARAM = buildType(PACKET_MAIN_TYPE_CAMERA,
            CLIENT,
            DEVICE);
    public static int PACKET_TYPE_CAMERA_GET_PARAM = buildType(PACKET_MAIN_TYPE_CAMERA,
            CLIENT,
            DEVICE);
    public static int PACKET_TYPE_CAMERA_RET_PARAM = buildType(PACKET_MAIN_TYPE_CAMERA,
            DEVICE,
            CLIENT);
    /**
     * Media data flows from DEVICE to CLIENT, so the top byte is 0x12, as in 0x12000300 here.
     */
    public static int PACKET_TYPE_VIDEODATA = buildType(PACKET_MAIN_TYPE_CAMERADATA,
            DEVICE,
            CLIENT);

    
    public static int PACKET_TYPE_AUDIODATA = buildType(PACKET_MAIN_TYPE_AUDIODATA,
            DEVICE,
            CLIENT);
    public static int PACKET_TYPE_AUDIO = buildType(PACKET_MAIN_TYPE_AUDIO,
            CLIENT,
            DEVICE);
    


    /**
     * Login and NAT types target SERVER 0x04; a device login packs to 0x14001102 and a client
     * login to 0x24001102.
     */
    public static int PACKET_TYPE_CONTROL_LOGIN_DEVICE = buildType(PACKET_MAIN_TYPE_CONTROL,
            PACKET_SUB_TYPE_CONTROL_LOGIN,
            DEVICE,
            SERVER);
    public static int PACKET_TYPE_CONTROL_LOGIN_CLIENT = buildType(PACKET_MAIN_TYPE_CONTROL,
            PACKET_SUB_TYPE_CONTROL_LOGIN,
            CLIENT,
            SERVER);
    
    public static final int PACKET_TYPE_CONTROL_DEVICE_NAT = buildType(PACKET_MAIN_TYPE_CONTROL,
            PACKET_SUB_TYPE_CONTROL_NAT,
            DEVICE,
            SERVER);
    public static final int PACKET_TYPE_CONTROL_CLIENT_NAT = buildType(PACKET_MAIN_TYPE_CONTROL,
            PACKET_SUB_TYPE_CONTROL_NAT,
            CLIENT,
            SERVER);

    /**
     * The fields are joined with +, which acts as OR because each masked field sits in its own
     * bits. A from or to above 7 loses its upper bits rather than spilling into a neighbouring
     * field.
     */
    public static int buildType(byte main_type, byte sub_type, byte from, byte to) {
        return ((from & 0x07) << 28) +
                ((to & 0x07) << 24) +
                ((main_type & 0xFF) << 8) +
                (sub_type & 0xFF);
    }

    public static int buildType(byte main_type, byte from, byte to) {
        return buildType(main_type, (byte) 0x00, from, to);
    }
    
    public static byte getMainType(int type) {
    	// The mask keeps only bits 8-15, and the shift then moves them down to the low byte.
    	return (byte) ((type & 0x0000FF00) >> 8);
    }
    
    public static byte getSubType(int type) {
    	return (byte) (type & 0x000000FF);
    }

    public static byte getDirection(int type) {
    	// Returns the whole top byte, with the sender in the high nibble and the receiver in the
    	// low one, e.g. 0x21 for CLIENT to DEVICE. Roles are at most 7, so the byte stays
    	// positive.
    	return (byte) ((type & 0xFF000000) >> 24);
    }
    
    /**
     * The caller supplies both roles, so one sub type serves every direction; DEVICE to SERVER
     * gives 0x14001103.
     */
    public static int buildHeartBeatType(byte from, byte to) {
        return buildType(PACKET_MAIN_TYPE_CONTROL,
                PACKET_SUB_TYPE_CONTROL_HEARTBEAT,
                from,
                to);
    }
    
	/**
	 * Any role other than CLIENT or DEVICE, SERVER included, yields 0.
	 */
	public static int getControlLoginType(byte mType) {
		int type = 0;
		if (mType == Define.CLIENT) {
			type = Define.PACKET_TYPE_CONTROL_LOGIN_CLIENT;
		}
		else if (mType == Define.DEVICE) {
			type = Define.PACKET_TYPE_CONTROL_LOGIN_DEVICE;
		}
		return type;
	}
    
}
