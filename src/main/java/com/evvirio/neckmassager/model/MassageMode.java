package com.evvirio.neckmassager.model;

/**
 * The ordinal is the mode's position in the picker and its byte in the protocol. STOP is the
 * mode byte of an idle massager.
 */
public enum MassageMode {
    CUSTOM, KNOCK, GUA_SHA, ACUPUNCTURE, MASSAGE, PHYSICAL_THERAPY, STOP;

    public byte getByte() {
        return (byte) ordinal();
    }

    public byte[] getData() {
        return new byte[]{(byte) 0xf2, getByte()};
    }
}
