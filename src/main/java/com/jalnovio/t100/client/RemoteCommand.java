package com.jalnovio.t100.client;

public class RemoteCommand {
	public static final String CMD_MOVE_FORWARD = "";
	public static final String CMD_MOVE_BACKWARD = "";
	public static final String CMD_MOVE_LEFT = "tqmovel";
	public static final String CMD_MOVE_RIGHT = "tqmover";
	public static final String CMD_MOVE_STOP = "tqmoves";
	public static final String CMD_TURN_UP = "";
	public static final String CMD_TURN_DOWN = "";
	public static final String CMD_TURN_LEFT = "";
	public static final String CMD_TURN_RIGHT = "";
	public static final String CMD_TURN_RETURN = "";
	public static final String CMD_TURN_STOP = "";

	public static final String CAM_RET = "";
	public static final String CAM_GET = "get";
	public static final String CAM_SET = "set";
	public static final String CAM_START = "start";
	public static final String CAM_STOP = "stop";

	public static final int CAM_QUALITY_DEFAULT = -1;
	public static final int CAM_QUALITY_LOW = 0;
	public static final int CAM_QUALITY_MEDIA = 1;
	public static final int CAM_QUALITY_HIGH = 2;

	public static final int CAM_SIZE_DEFAULT = -1;
	public static final int CAM_SIZE_QVGA = 0;
	public static final int CAM_SIZE_VGA = 1;
}
