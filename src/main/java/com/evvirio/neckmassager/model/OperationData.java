/*
 * Holds a mutable set of massage settings and turns each one into a two-byte command: an opcode
 * byte followed by the value byte. The opcode is f2 for mode, f3 for strength, f4 for heat and f7
 * for time.
 */
package com.evvirio.neckmassager.model;

/**
 * The settings a massage starts with, and their commands.
 */
public class OperationData {
    private int mStrength;
    private MassageMode mMode;
    private HeatMode mHeat;
    private int mTime;

    public OperationData(int strength, MassageMode mode, HeatMode heat, int minutes) {
        mStrength = strength;
        mMode = mode;
        mHeat = heat;
        mTime = minutes;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public MassageMode getMode() {
        return mMode;
    }

    public void setMode(MassageMode mode) {
        mMode = mode;
    }

    public HeatMode getHeat() {
        return mHeat;
    }

    public void setHeat(HeatMode heat) {
        mHeat = heat;
    }

    /**
     * @return minutes
     */
    public int getTime() {
        return mTime;
    }

    public void setTime(int minutes) {
        mTime = minutes;
    }

    public byte[] getModeData() {
        return mMode.getData();
    }

    public byte[] getHeatData() {
        return mHeat.getData();
    }

    public byte[] getStrengthData() {
        // The int is narrowed to a byte, so only its low 8 bits are kept: strength 5 becomes f3
        // 05, and 300 would be sent as f3 2c.
        return new byte[]{(byte) 0xf3, (byte) mStrength};
    }

    public byte[] getTimeData() {
        // Minutes are narrowed the same way, so 15 minutes goes out as f7 0f.
        return new byte[]{(byte) 0xf7, (byte) mTime};
    }
}
