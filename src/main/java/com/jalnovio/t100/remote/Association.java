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
	 * Builds a WAN device with a null last field and a user holding only randomKey.
	 */
	public Association(String name_en, String oem_en, String category_en, String user_p1, String user_p2, String randomKey, int userType) {
		mDevice = Device.buildWanDevice(name_en, oem_en, category_en, user_p1, user_p2, null);
		mUser = new User(randomKey, null);
		mUserType = userType;
	}
	
	public boolean isMainAssociation() {
		return mUserType == USER_TYPE_MAIN;
	}
}
