package com.evvirio.neckmassager.model;

/**
 * The ordinal is the heat wheel's position and the heat byte in the protocol.
 */
public enum HeatMode {
    NONE, LOW, MIDDLE, HIGH;

    public byte getByte() {
        return (byte) ordinal();
    }

    public byte[] getData() {
        return new byte[]{(byte) 0xf4, getByte()};
    }
}
