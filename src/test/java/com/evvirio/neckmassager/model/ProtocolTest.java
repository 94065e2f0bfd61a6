/*
 * Checks the byte format of the massager protocol: every command is a flag byte and a value, and
 * the device state arrives as seven bytes.
 */
package com.evvirio.neckmassager.model;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProtocolTest {

    @Test
    public void commandsAreFlagAndValue() {
        for (MassageMode mode : MassageMode.values()) {
            // Mode commands are 0xf2 followed by the ordinal; STOP's byte is 6.
            assertArrayEquals(new byte[]{(byte) 0xf2, (byte) mode.ordinal()}, mode.getData());
        }
        assertEquals(6, MassageMode.STOP.getByte());
        for (HeatMode heat : HeatMode.values()) {
            // Heat commands are 0xf4 followed by the ordinal.
            assertArrayEquals(new byte[]{(byte) 0xf4, (byte) heat.ordinal()}, heat.getData());
        }
        // Strength 18, physical therapy (5), middle heat (2), 15 minutes: strength goes out as
        // 0xf3, time as 0xf7.
        OperationData data = new OperationData(18, MassageMode.PHYSICAL_THERAPY, HeatMode.MIDDLE, 15);
        assertArrayEquals(new byte[]{(byte) 0xf2, 5}, data.getModeData());
        assertArrayEquals(new byte[]{(byte) 0xf4, 2}, data.getHeatData());
        assertArrayEquals(new byte[]{(byte) 0xf3, 18}, data.getStrengthData());
        assertArrayEquals(new byte[]{(byte) 0xf7, 15}, data.getTimeData());
    }

    @Test
    public void deviceInfoReadsTheSevenBytes() {
        // Bytes in order: battery, on touch, mode, heat, strength, time, lock flag.
        DeviceInfo info = new DeviceInfo(new byte[]{87, 1, 3, 2, 18, 15, 1});
        assertEquals(87, info.getBattery());
        assertTrue(info.isOnTouch());
        assertEquals(MassageMode.ACUPUNCTURE, info.getMode());
        assertEquals(HeatMode.MIDDLE, info.getHeat());
        assertEquals(18, info.getStrength());
        assertEquals(15, info.getTime());
        assertTrue(info.isLockMode());

        // An idle state: the flags are 0, and mode 6 reads as STOP.
        DeviceInfo idle = new DeviceInfo(new byte[]{0, 0, 6, 0, 0, 1, 0});
        assertFalse(idle.isOnTouch());
        assertEquals(MassageMode.STOP, idle.getMode());
        assertEquals(HeatMode.NONE, idle.getHeat());
        assertFalse(idle.isLockMode());
    }
}
