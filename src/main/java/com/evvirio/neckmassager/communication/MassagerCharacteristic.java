package com.evvirio.neckmassager.communication;

import java.util.UUID;

/**
 * The characteristics of the massager's service 0000fff0-0000-1000-8000-00805f9b34fb.
 */
public enum MassagerCharacteristic {
    // notify: the 7-byte status
    INFO("0000fff1-0000-1000-8000-00805f9b34fb"),
    // write: the two-byte commands
    OPERATION("0000fff2-0000-1000-8000-00805f9b34fb");

    private final UUID mValue;

    MassagerCharacteristic(String uuid) {
        mValue = UUID.fromString(uuid);
    }

    public UUID getValue() {
        return mValue;
    }
}
