package com.evvirio.neckmassager.model;

/**
 * The massager's status notification: battery %, on neck, mode, heat, strength, minutes, lock.
 */
public class DeviceInfo {
    private final byte[] mData;

    public DeviceInfo(byte[] data) {
        mData = data;
    }

    public int getBattery() {
        return mData[0] & 0xff;
    }

    public boolean isOnTouch() {
        return mData[1] == 1;
    }

    /**
     * STOP while the massager is idle.
     */
    public MassageMode getMode() {
        return MassageMode.values()[mData[2]];
    }

    public HeatMode getHeat() {
        return HeatMode.values()[mData[3]];
    }

    public int getStrength() {
        return mData[4];
    }

    /**
     * @return minutes
     */
    public int getTime() {
        return mData[5];
    }

    public boolean isLockMode() {
        return mData[6] == 1;
    }
}
