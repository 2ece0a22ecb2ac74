package com.jalnovio.t100.remote;

public class Association
{
	/**
	 * Only USER_TYPE_MAIN counts as main; any other value is treated as non-main.
	 */
	public static final int USER_TYPE_MAIN = 0x01;
	public static final int USER_TYPE_OTHER = 0x02;
	
	public Device mDevice;
	public User mUser;
	public int mUserType;
	
	public Association(Device device, User user, int userType) {
		mDevice = device;
		mUser = user;
		mUserType = userType;
	}
	
	/**
	 * Builds a WAN device with a null last field and a user holding only username.
	 */
	public Association(String did, String did2, String customId, String status, String name, String username, int userType) {
		mDevice = Device.buildWanDevice(did, did2, customId, status, name, null);
		mUser = new User(username, null);
		mUserType = userType;
	}
	
	public boolean isMainAssociation() {
		return mUserType == USER_TYPE_MAIN;
	}
}
