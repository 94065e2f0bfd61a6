/*
 * Adapts Operation and the shared BLE objects for the screen. Static lookup tables turn picker
 * positions into modes, heat levels, strengths and minutes, and the device's state streams are
 * mapped back into those positions, formatted time strings and icons. The view model builds its
 * own Operation in the constructor and forwards every command to it.
 */
package com.evvirio.neckmassager.viewModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.Operation;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

public class OperationViewModel {

    public static final String TAG = "OperationViewModel";

    /**
     * Maps picker positions to massage modes. Keys 0..5 are appended in order, so indexOfValue
     * returns the same number as the key; the other tables follow the same layout.
     */
    public static final SparseArray<MassageMode> MODE_OPTIONS = new SparseArray<>();

    static {
        MODE_OPTIONS.append(0, MassageMode.CUSTOM);
        MODE_OPTIONS.append(1, MassageMode.KNOCK);
        MODE_OPTIONS.append(2, MassageMode.GUA_SHA);
        MODE_OPTIONS.append(3, MassageMode.ACUPUNCTURE);
        MODE_OPTIONS.append(4, MassageMode.MASSAGE);
        MODE_OPTIONS.append(5, MassageMode.PHYSICAL_THERAPY);
    }

    public static int getModeCount() {
        return MODE_OPTIONS == null ? 0 : MODE_OPTIONS.size();
    }

    public static Drawable getModeDrawable(Context context, boolean enable, int mode) {
        int res = enable ? R.array.mode_on_drawables : R.array.mode_off_drawables;
        // mode indexes the typed array of on or off drawables, chosen by enable.
        return UI.getResArray(context, res).getDrawable(mode);
    }

    public static int getModeImage(Context context, boolean enable, int mode) {
        int res = enable ? R.array.mode_on_drawables : R.array.mode_off_drawables;
        // Falls back to the custom-mode off image when the array has no resource at that position.
        return UI.getResArray(context, res).getResourceId(mode, R.drawable.mode_custom_off);
    }

    public int getModeIndex() {
        // Returns -1 when the device's current mode is not in the table.
        return MODE_OPTIONS.indexOfValue(mTalk.onModeChanged.getValue());
    }

    public static final SparseArray<HeatMode> HEAT_OPTIONS = new SparseArray<>();

    static {
        HEAT_OPTIONS.append(0, HeatMode.NONE);
        HEAT_OPTIONS.append(1, HeatMode.LOW);
        HEAT_OPTIONS.append(2, HeatMode.MIDDLE);
        HEAT_OPTIONS.append(3, HeatMode.HIGH);
    }

    public int getHeatIndex() {
        return HEAT_OPTIONS.indexOfValue(mTalk.onHeatChanged.getValue());
    }



    public static final SparseIntArray STRENGTH_OPTIONS = new SparseIntArray();

    static {
        // Identity table from 0 to MAX_STRENGTH_LEVEL, so a strength position and its value are
        // the same.
        for (int index = 0; index <= AppConfig.MAX_STRENGTH_LEVEL; index++) {
            STRENGTH_OPTIONS.append(index, index);
        }
    }

    public int getStrengthIndex() {
        return STRENGTH_OPTIONS.indexOfValue(mTalk.onStrengthChanged.getValue());
    }



    public static final SparseIntArray TIME_OPTIONS = new SparseIntArray();

    static {
        // Fifteen entries: position 0 is 1 minute and position 14 is 15 minutes.
        for (int index = 0; index < 15; index++) {
            TIME_OPTIONS.append(index, index + 1);
        }
    }

    public int getTimeIndex() {
        // Uses the operation's total minutes rather than the device's; for example, 10 minutes
        // gives position 9.
        return TIME_OPTIONS.indexOfValue(mOperation.onTotalTime.getValue());
    }


    public Bitmap getBatteryImage(Context context, int battery) {
        int[] attrs = new int[]{
                R.attr.actionBarBatteryIcon1,
                R.attr.actionBarBatteryIcon2,
                R.attr.actionBarBatteryIcon3,
                R.attr.actionBarBatteryIcon4,
                R.attr.actionBarBatteryIcon5,
                R.attr.actionBarBatteryIcon6
        };

        // pick the icon by battery level, the last one for <= 0
        int attr = attrs[5];
        // Example: 80 picks the second icon, 30 the fourth, 10 the fifth, and 0 or less the last.
        if (battery >= 87) {
            attr = attrs[0];
        } else if (battery >= 75) {
            attr = attrs[1];
        } else if (battery >= 50) {
            attr = attrs[2];
        } else if (battery >= 25) {
            attr = attrs[3];
        } else if (battery > 0) {
            attr = attrs[4];
        }

        int id = UI.getAttributeValue(context, attr);

        return UI.readBitmap(context, id);
    }


    public Boolean isConnected() {
        return BleDeviceManager.getInstance(mContext).onIsConnected.getValue();
    }


    private BleDeviceTalk mTalk;
    private Context mContext;
    public OperationViewModel(Context context, MassageMode initMode, HeatMode initHeat, int initStrength, int initTimeMinutes) {
        mTalk = BleDeviceTalk.getInstance(context);
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance(context);
        this.mContext = context;
        mOperation = new Operation(context, initMode, initHeat, initStrength, initTimeMinutes);

        onTotalTime = mOperation.onTotalTime.map(minutes -> String.format("%s", minutes));

        // Only onPassTime drives this stream, and the total is read as its current value; this is
        // why Operation re-emits elapsed seconds after a time change.
        onLeftTime = mOperation.onPassTime.map(passSecond ->
        {
            // Example: a total of 15 min with 125 s elapsed gives 775 s, shown as "12 : 55".
            // Clamping keeps the display at "00 : 00" instead of going negative.
            int leftSecond = mOperation.onTotalTime.getValue() * 60 - passSecond;
            leftSecond = Math.max(leftSecond, 0);
            int minute = leftSecond / 60;
            int secondLeft = leftSecond % 60;
            return String.format("%02d : %02d",
                    minute, secondLeft
            );
        });

        // Device values become picker positions, or -1 for a value that is not in the table.
        onMode = mTalk.onModeChanged.map(mode -> MODE_OPTIONS.indexOfValue(mode));
        onSettingMode = mTalk.onSettingMode;
        onHeat = mTalk.onHeatChanged.map(mode -> HEAT_OPTIONS.indexOfValue(mode));
        onSettingHeat = mTalk.onSettingHeat;
        onStrength = mTalk.onStrengthChanged.map(strength -> STRENGTH_OPTIONS.indexOfValue(strength));
        onSettingStrength = mTalk.onSettingStrength;
        onTime = mTalk.onTimeChanged.map(totalMinutes -> TIME_OPTIONS.indexOfValue(totalMinutes));
        onSettingTime = mTalk.onSettingTime;

        onBatteryImage = mTalk.onDeviceInfo.map(deviceInfoOptional -> {
            DeviceInfo deviceInfo = deviceInfoOptional.get();
            // When no DeviceInfo is present, the icon for level 0 is used.
            if (deviceInfo != null) {
                return getBatteryImage(context, deviceInfo.getBattery());
            }
            return getBatteryImage(context, 0);
        });
        onDeviceImage = mTalk.onDeviceInfo.map(deviceInfoOptional -> {
            // The connection state is read when device info arrives. Disconnected shows the off
            // icon, connected and on-touch shows the on icon, and connected otherwise shows the
            // off-neck icon.
            boolean connected = mTalk.isConnected();
            boolean touched = !deviceInfoOptional.isEmpty() && deviceInfoOptional.get().isOnTouch();
            int id = UI.getAttributeValue(context, connected ? (touched ? R.attr.actionBarDeviceIconOn : R.attr.actionBarDeviceIconOffNeck) : R.attr.actionBarDeviceIconOff);
            return UI.readBitmap(context, id);
        });
        onDisconnectError = bleDeviceManager.onDisconnectError;
        onIsConnected = bleDeviceManager.onIsConnected;
        onIsPlaying = mTalk.onPlaying;
        onFoundDevice = bleDeviceManager.onFoundDevice;
    }

    public final Observable<String> onTotalTime;  //<分钟>
    public final Observable<String> onLeftTime; //<秒>

    public final Observable<Integer> onMode;
    public final BehaviorSubject<Boolean> onSettingMode;
    public final Observable<Integer> onHeat;
    public final BehaviorSubject<Boolean> onSettingHeat;
    public final Observable<Integer> onStrength;
    public final BehaviorSubject<Boolean> onSettingStrength;
    public final Observable<Integer> onTime;
    public final BehaviorSubject<Boolean> onSettingTime;
    public final Observable<Bitmap> onBatteryImage;

    public final Observable<Bitmap> onDeviceImage;

    public final Observable<BluetoothDevice> onDisconnectError;
    public final Observable<Boolean> onIsConnected;
    public final BehaviorSubject<Boolean> onIsPlaying;

    public final Observable<Boolean> onFoundDevice;


    public void start() {
        mOperation.start();
    }

    public void stop() {
        mOperation.stop();
    }


    public MassageMode getMode() {
        return mOperation.getMode();
    }

    public void setMode(int mode, boolean sendToCommander) {
        // A position outside 0..5 yields null from SparseArray.get, and that null is passed on
        // unchanged.
        setMode(MODE_OPTIONS.get(mode), sendToCommander);
    }

    public void setMode(int mode) {
        setMode(mode, true);
    }

    public void setMode(MassageMode mode, boolean sendToCommander) {
        mOperation.setMode(mode, sendToCommander);
    }

    public void setMode(MassageMode mode) {
        setMode(mode, true);
    }


    public HeatMode getHeat() {
        return mOperation.getHeat();
    }

    public void setHeat(int heat, boolean sendToCommander) {
        setHeat(HEAT_OPTIONS.get(heat), sendToCommander);
    }

    public void setHeat(int heat) {
        setHeat(heat, true);
    }

    public void setHeat(HeatMode heat, boolean sendToCommander) {
        mOperation.setHeat(heat, sendToCommander);

    }

    public void setHeat(HeatMode heat) {
        setHeat(heat, true);
    }


    /**
     * 0 ~ 18
     * @return strength (0~18)
     */
    public int getStrength() {
        return mOperation.getStrength();
    }

    public void setStrength(int strength, boolean sendToCommander) {
        // SparseIntArray.get returns 0 for a missing key, so a position outside the table sends
        // strength 0.
        mOperation.setStrength(STRENGTH_OPTIONS.get(strength), sendToCommander);
    }

    public void setStrength(int strength) {
        setStrength(strength, true);
    }

    /**
     * @param index index into TIME_OPTIONS (0 ~ 14)
     */
    public void setTime(int index, boolean sendToCommander) {
        // Turns a position into minutes, for example 4 becomes 5 minutes; a missing key gives 0.
        mOperation.setTime(TIME_OPTIONS.get(index), sendToCommander);
    }

    public void setTime(int index) {
        setTime(index, true);
    }

    public void shutDown() {
        // Fire-and-forget: errors are only logged.
        mTalk.shutDown().subscribe(
                yes -> {},
                error -> DLog.e(TAG, String.format("shutDown error: " + error))
        );
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        return mOperation.reconnect();
    }

    public Single<Boolean> setLock(Boolean lock, boolean send) {
        return mOperation.setLock(lock, send);
    }
    public boolean isLock() {
        // The lock subject's current value, which setLock updates directly when offline or not
        // sending.
        return mTalk.onLockChanged.getValue();
    }

    public Single<Boolean> setRefresh(boolean refresh) {
        return mOperation.setRefresh(refresh);
    }

    /**
     * Created in the constructor with the initial settings; every command and the two time streams
     * go through it.
     */
    private Operation mOperation;
}
