// Stand-in for the real neck massager, built on Robolectric's Bluetooth shadows: it advertises,
// accepts the app's GATT connection, parses the commands written to it (or refuses one, as asked)
// and notifies its state.
package com.evvirio.neckmassager.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class SimulatedMassager {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID INFO = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID OPERATION = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int STOP = 6;

    private final String mMac;
    private final String mName;
    private final int mRssi;
    private final List<byte[]> mReceived = new ArrayList<>();

    private int mBattery = 100;
    private boolean mOnNeck = true;
    private boolean mPoweredOn = true;
    private int mMode = STOP;
    // A massager switched on for the first time: idle, no heat, strength 1, 5 minutes.
    private int mHeat;
    private int mStrength = 1;
    private int mMinutes = 5;
    private boolean mLocked;
    private boolean mRefresh;
    private int mRefused = -1;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mInfo;
    private boolean mConnected;
    private boolean mNotifying;

    public SimulatedMassager(String mac, String name, int rssi) {
        mMac = mac;
        mName = name;
        mRssi = rssi;
    }

    /** Starts advertising: call it after the adapter is enabled and before the app scans. */
    public void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("enable the Bluetooth adapter before putInRange()");
        }
        BluetoothDevice device = adapter.getRemoteDevice(mMac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(mName);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06; // LE general discoverable, no BR/EDR
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv);
        shadowOf(scanner).addScanResult(
                new ScanResult(device, record, mRssi, SystemClock.elapsedRealtimeNanos()));
    }

    public synchronized void setBattery(int percent) {
        mBattery = percent;
        notifyInfo();
    }

    public synchronized void setOnNeck(boolean onNeck) {
        mOnNeck = onNeck;
        notifyInfo();
    }

    /** Loses the link, as when the massager goes out of range. */
    public synchronized void dropLink() {
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mMac);
        }
    }

    /** Powers the massager on again after a power-off command; a pending connection then completes. */
    public synchronized void switchOn() {
        if (mPoweredOn) {
            return;
        }
        mPoweredOn = true;
        if (mGatt != null && !mConnected && !shadowOf(mGatt).isClosed()) {
            shadowOf(mGatt).notifyConnection(mMac);
        }
    }

    /** Answers each later write of this command (0xf1 to 0xf7) with a GATT error; -1 takes all again. */
    public synchronized void refuse(int command) {
        mRefused = command;
    }

    public synchronized List<byte[]> received() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] command : mReceived) {
            copy.add(command.clone());
        }
        return copy;
    }

    /** True while the app holds the link: it ends on a disconnection or when the app closes its GATT. */
    public synchronized boolean isConnected() {
        return mConnected && !shadowOf(mGatt).isClosed();
    }

    /** True once the app has enabled INFO notifications (0x2902) on the current link. */
    public synchronized boolean isNotifying() {
        return isConnected() && mNotifying;
    }

    public synchronized boolean isPoweredOn() { return mPoweredOn; }
    public synchronized int mode() { return mMode; }
    public synchronized int heat() { return mHeat; }
    public synchronized int strength() { return mStrength; }
    public synchronized int minutes() { return mMinutes; }
    public synchronized boolean locked() { return mLocked; }
    public synchronized boolean refresh() { return mRefresh; }

    /** The 7 bytes of an INFO notification for the current state. */
    private synchronized byte[] state() {
        return new byte[] {(byte) mBattery, (byte) (mOnNeck ? 1 : 0), (byte) mMode, (byte) mHeat,
                (byte) mStrength, (byte) mMinutes, (byte) (mLocked ? 1 : 0)};
    }

    // Called by the shadow inside the app's connectGatt, with the app's callback already set.
    private synchronized void onConnect(BluetoothGatt gatt) {
        mInfo = new BluetoothGattCharacteristic(INFO, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mInfo.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(mInfo);
        service.addCharacteristic(new BluetoothGattCharacteristic(OPERATION,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        mConnected = false;
        mNotifying = false;
        shadowGatt.setGattCallback(new Link(mAppCallback));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(mInfo);
        if (mPoweredOn) {
            shadowGatt.notifyConnection(mMac);
        }
    }

    private synchronized void onLinkState(BluetoothGatt gatt, int newState) {
        if (gatt == mGatt) {
            mConnected = newState == BluetoothProfile.STATE_CONNECTED;
        }
    }

    private synchronized void onConfigWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (gatt == mGatt && descriptor.getCharacteristic() == mInfo) {
            mNotifying = Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    // False when the command is refused.
    private synchronized boolean receive(byte[] command) {
        mReceived.add(command.clone());
        if ((command[0] & 0xff) == mRefused) {
            return false;
        }
        if (!mPoweredOn || command.length != 2) {
            return true;
        }
        int value = command[1] & 0xff;
        switch (command[0] & 0xff) {
            case 0xf1:
                if (value == 0x05) {
                    mMode = STOP;
                    mPoweredOn = false;
                }
                break;
            case 0xf2:
                if (value <= STOP) mMode = value;
                break;
            case 0xf3:
                if (value <= 18) mStrength = value;
                break;
            case 0xf4:
                if (value <= 3) mHeat = value;
                break;
            case 0xf5:
                if (value <= 1) mLocked = value == 1;
                break;
            case 0xf6:
                if (value <= 1) mRefresh = value == 1;
                break;
            case 0xf7:
                mMinutes = value;
                break;
            default:
                break;
        }
        return true;
    }

    // Answers with the current state, as the device does, once the app has enabled notifications.
    private synchronized void notifyInfo() {
        if (isNotifying()) {
            byte[] value = state();
            mInfo.setValue(value);
            mAppCallback.onCharacteristicChanged(mGatt, mInfo, value);
        }
    }

    /**
     * Sits between the shadow GATT and the app's callback, for the calls the shadow makes: sees
     * the app's writes in order.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mTarget;

        Link(BluetoothGattCallback target) {
            mTarget = target;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            boolean command = OPERATION.equals(ch.getUuid());
            boolean taken = command && receive(ch.getValue());
            mTarget.onCharacteristicWrite(gatt, ch, command && !taken ? BluetoothGatt.GATT_FAILURE : status);
            if (taken) {
                notifyInfo();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                onConfigWritten(gatt, descriptor);
            }
            mTarget.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            onLinkState(gatt, newState);
            mTarget.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mTarget.onServicesDiscovered(gatt, status);
        }
    }
}
