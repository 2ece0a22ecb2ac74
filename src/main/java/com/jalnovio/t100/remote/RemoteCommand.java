/*
 * Defines constants for remote commands, camera actions and camera options, and parses
 * comma-separated key=value answers into a map.
 */
package com.jalnovio.t100.remote;

import java.util.HashMap;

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

	/**
	 * For both quality and size, -1 selects the default, and the other levels count up from 0.
	 */
	public static final int CAM_QUALITY_DEFAULT = -1;
	public static final int CAM_QUALITY_LOW = 0;
	public static final int CAM_QUALITY_MEDIA = 1;
	public static final int CAM_QUALITY_HIGH = 2;

	public static final int CAM_SIZE_DEFAULT = -1;
	public static final int CAM_SIZE_QVGA = 0;
	public static final int CAM_SIZE_VGA = 1;

	/**
	 * Parses a getinfo answer such as "app_name=x,dev_id=y" into its key=value pairs.
	 */
	public static HashMap<String, String> parseGetInfoResult(String result) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each comma-separated piece is split at its first '=', so "k=a=b" maps k to "a=b". A null
		// result throws NullPointerException.
		for (String pair : result.split(",")) {
			int i = pair.indexOf('=');
			// Pieces with no '=' or with an empty key are dropped, and a repeated key keeps its
			// last value. Example: "a= 1, b=2,c" gives a→"1" and b→"2".
			if (i > 0) {
				map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
		return map;
	}
}
