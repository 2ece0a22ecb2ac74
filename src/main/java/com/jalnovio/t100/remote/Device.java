/*
 * Holds the identity, type, status and LAN address of one device, with factories for WAN, WAN test
 * and LAN entries and static helpers for type bits, status and the joined id. A type is a bit
 * mask: a normal or test flag combined with a WAN or LAN flag, and each WAN/LAN check tests only
 * its own bit. Each constructor and factory that takes a second id turns null into an empty
 * string, so the joined id is the same for null and empty.
 */
package com.jalnovio.t100.remote;

public class Device {
    public static final String TAG = "Device";
    public static final int DEVICE_TYPE_FLAG_NOR = 0x01;
    public static final int DEVICE_TYPE_FLAG_TST = 0x02;
    public static final int DEVICE_TYPE_FLAG_WAN = 0x10;
    public static final int DEVICE_TYPE_FLAG_LAN = 0x20;

    /**
     * Values: WAN 0x11, LAN 0x21, WAN_TEST 0x12, LAN_TEST 0x22.
     */
    public static final int DEVICE_TYPE_WAN = (DEVICE_TYPE_FLAG_NOR | DEVICE_TYPE_FLAG_WAN);
    public static final int DEVICE_TYPE_LAN = (DEVICE_TYPE_FLAG_NOR | DEVICE_TYPE_FLAG_LAN);
    public static final int DEVICE_TYPE_WAN_TEST = (DEVICE_TYPE_FLAG_WAN | DEVICE_TYPE_FLAG_TST);
    public static final int DEVICE_TYPE_LAN_TEST = (DEVICE_TYPE_FLAG_LAN | DEVICE_TYPE_FLAG_TST);
    /**
     * 0x33, which passes both isWanDevice and isLanDevice.
     */
    public static final int DEVICE_TYPE_ALL = (DEVICE_TYPE_FLAG_NOR | DEVICE_TYPE_FLAG_WAN | DEVICE_TYPE_FLAG_LAN | DEVICE_TYPE_FLAG_TST);

    public static final String DEVICE_STATUS_ACTIVE = "active";
    public static final String DEVICE_STATUS_INACTIVE = "inactive";

    public String mDeviceCustomId;
    public String mDeviceId;
    public String mDeviceId2;
    public int mDeviceType;
    public String mDeviceName;
    public String mDeviceStatus;
    // WAN device
    public String mLastLoginTime;
    // LAN device
    public String mDeviceLanIp = null;
    public int mDeviceLanPort;

    public Device() {
    }

    public Device(String deviceId, String deviceId2, String deviceCustomId, String deviceStatus, String deviceName, int deviceType) {
        mDeviceId = deviceId;
        // A null second id becomes "", so getUniqueId gives just the first id.
        mDeviceId2 = deviceId2 == null ? "" : deviceId2;
        mDeviceCustomId = deviceCustomId;
        mDeviceType = deviceType;
        mDeviceName = deviceName;
        mDeviceStatus = deviceStatus;
    }

    public Device(String deviceId, String deviceId2, String deviceLanIp, int deviceLanPort) {
        mDeviceId = deviceId;
        mDeviceId2 = deviceId2 == null ? "" : deviceId2;
        mDeviceLanIp = deviceLanIp;
        mDeviceLanPort = deviceLanPort;
        mDeviceType = DEVICE_TYPE_LAN;
        mDeviceName = null;
        // Fixes the type to DEVICE_TYPE_LAN and leaves the name null.
        mDeviceStatus = DEVICE_STATUS_ACTIVE; // Always parse LAN device as 'active' state.
    }


    public static Device buildWanDevice(String did, String did2, String customId, String status, String name, String loginTime) {
        Device device = new Device();
        device.mDeviceType = DEVICE_TYPE_WAN;
        device.mDeviceId = did;
        device.mDeviceId2 = did2 == null ? "" : did2;
        device.mDeviceCustomId = customId;
        device.mLastLoginTime = loginTime;
        device.mDeviceName = name;
        device.mDeviceStatus = status;

        return device;
    }

    public static Device buildWanTestDevice(String did, String did2, String customId, String name, String loginTime) {
        Device device = new Device();
        device.mDeviceType = DEVICE_TYPE_WAN_TEST;
        device.mDeviceId = did;
        device.mDeviceId2 = did2 == null ? "" : did2;
        device.mDeviceCustomId = customId;
        device.mLastLoginTime = loginTime;
        device.mDeviceName = name;
        // Any status the caller has is ignored; test devices are always active.
        device.mDeviceStatus = DEVICE_STATUS_ACTIVE; // Always parse Test device as 'active' state.

        return device;
    }

    public static Device buildLanDevice(String did, String did2, String deviceLanIp, int port, String name) {
        Device device = new Device();
        device.mDeviceType = DEVICE_TYPE_LAN;
        device.mDeviceId = did;
        device.mDeviceId2 = did2 == null ? "" : did2;
        device.mDeviceLanIp = deviceLanIp;
        device.mDeviceLanPort = port;
        device.mDeviceName = name;
        device.mDeviceStatus = DEVICE_STATUS_ACTIVE; // Always parse LAN device as 'active' state.

        return device;
    }

    public void setStatus(String status) {
        mDeviceStatus = status;
    }

    public void setName(String name) {
        mDeviceName = name;
    }

    public boolean isDeviceActive() {
        // True only for the exact, case-sensitive "active"; null, "inactive" and anything else
        // give false.
        return !(mDeviceStatus == null || !mDeviceStatus.equals(DEVICE_STATUS_ACTIVE));
    }

    public static boolean isActiveStatus(String status) {
        return !(status == null || !status.equals(DEVICE_STATUS_ACTIVE));
    }

    public static boolean isWanDevice(int deviceType) {
        // Example: 0x12 & 0x10 = 0x10 gives true; 0x21 & 0x10 = 0 gives false.
        return ((deviceType & DEVICE_TYPE_FLAG_WAN) == DEVICE_TYPE_FLAG_WAN);
    }

    public static boolean isLanDevice(int deviceType) {
        return ((deviceType & DEVICE_TYPE_FLAG_LAN) == DEVICE_TYPE_FLAG_LAN);
    }

    public static boolean checkType(int deviceType) {
        return true;
    }

    public String getUniqueId() {
        return buildUniqueId(mDeviceId, mDeviceId2);
    }

    /**
     * Returns null when the first id is null; otherwise the second id is appended with no
     * separator when non-null, so "abc" and "01" give "abc01".
     */
    public static String buildUniqueId(String deviceId, String deviceId2) {
        if (deviceId == null)
            return null;

        StringBuilder idBuilder = new StringBuilder(deviceId);
        if (deviceId2 != null)
            idBuilder.append(deviceId2);

        return idBuilder.toString();
    }

    public static boolean isEmptyDid(String did) {
        // True for null or an empty string.
        return did == null || did.isEmpty() || did.length() == 0;
    }
}
