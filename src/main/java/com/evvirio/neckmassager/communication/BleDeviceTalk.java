/*
 * Connects the app's massager controls to the BLE link held by BleDeviceManager and publishes
 * device state through BehaviorSubjects that observers can read or subscribe to. The single shared
 * instance follows the manager's connection stream. When a link appears, it subscribes to INFO
 * notifications and republishes each parsed DeviceInfo. When the link is lost, it clears state and
 * cancels pending work. Each setter writes a command to the OPERATION characteristic through
 * setParams and raises its "setting" flag. Once the write succeeds, it waits SETTING_PARAM_DELAY
 * before clearing the flag and publishing the new value.
 */
package com.evvirio.neckmassager.communication;

import android.content.Context;

import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.OperationData;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleDeviceTalk {
    public static final String TAG = "BleDeviceTalk";
    private static BleDeviceTalk sInstance;
    /**
     * Manager connection stream with empty Optionals filtered out; every user applies take(1), so
     * it acts on the current link only and waits if there is none yet.
     */
    private Observable<RxBleConnection> mConnection;
    private List<Disposable> mDisposables;
    private Disposable startDisposable;
    private BleDeviceManager mBleManager;
    /**
     * One pending delay per setting kind; each setter cancels the previous one first, so only the
     * latest request can publish its value.
     */
    private Disposable mModeDelayDisposable;
    private Disposable mHeatDelayDisposable;
    private Disposable mStrengthDelayDisposable;
    private Disposable mLockDelayDisposable;
    private Disposable mRefreshDelayDisposable;
    private Disposable mTimeDelayDisposable;

    // 是否连接成功、正在连接、断开连接
    public final BehaviorSubject<Boolean> onIsConnected;
    // 温度改变
    public final BehaviorSubject<HeatMode> onHeatChanged = BehaviorSubject.createDefault(HeatMode.NONE);
    // 温度开关回执
    public final BehaviorSubject<Boolean> onSettingHeat = BehaviorSubject.createDefault(false);
    // 模式改变
    public final BehaviorSubject<MassageMode> onModeChanged = BehaviorSubject.createDefault(MassageMode.CUSTOM);
    // 模式设置回执
    public final BehaviorSubject<Boolean> onSettingMode = BehaviorSubject.createDefault(false);
    // 强度变化
    public final BehaviorSubject<Integer> onStrengthChanged = BehaviorSubject.createDefault(1);
    // 设置强度回执
    public final BehaviorSubject<Boolean> onSettingStrength = BehaviorSubject.createDefault(false);
    // Refresh设置
    public final BehaviorSubject<Boolean> onRefreshChanged = BehaviorSubject.createDefault(false);
    // Refresh设置回执
    public final BehaviorSubject<Boolean> onSettingRefresh = BehaviorSubject.createDefault(false);
    // 按摩器锁定
    public final BehaviorSubject<Boolean> onLockChanged = BehaviorSubject.createDefault(false);
    // 按摩器锁定回执
    public final BehaviorSubject<Boolean> onSettingLock = BehaviorSubject.createDefault(false);
    // 时间
    public final BehaviorSubject<Integer> onTimeChanged = BehaviorSubject.createDefault(1);
    // 设置时间回执
    public final BehaviorSubject<Boolean> onSettingTime = BehaviorSubject.createDefault(false);
    // 是否在工作
    public final BehaviorSubject<Boolean> onPlaying= BehaviorSubject.createDefault(false);
    // 状态发送变化
    public final BehaviorSubject<Optional<DeviceInfo>> onDeviceInfo = BehaviorSubject.createDefault(Optional.empty());

    /**
     * onIsConnected is the manager's own subject, so connection state read here is always the
     * manager's state.
     */
    private BleDeviceTalk(Context context) {
        mBleManager = BleDeviceManager.getInstance(context);
        onIsConnected = mBleManager.onIsConnected;
        // doOnError only logs; the error still reaches whichever subscriber is using mConnection.
        mConnection = mBleManager.onConnection
                .filter(Optional::isNonempty)
                .map(Optional::get)
                .doOnError((error) -> {
                    DLog.e(TAG, "talk onConnection error: " + error.getMessage());
                });

        mDisposables = Arrays.asList(
                // 链接状态
                mBleManager.onConnection
                        .subscribe((connection) -> {
                            // An empty Optional means the link is gone, so all published state is
                            // reset.
                            if (connection.isEmpty()) {
                                dealWithLostConnection();
                            } else {
                                // Each new connection restarts the INFO subscription;
                                // startListenInfo disposes any previous one first.
                                startListenInfo();
                            }
                        }),
                // 异常断开
                mBleManager.onDisconnectError.subscribe((device) -> {
                    // dealWithLostConnection already calls stop(), and stop() sends its command
                    // only while isConnected() still reports true.
                    dealWithLostConnection();
                    stop();
                }),

                // 转态信息更新
                onDeviceInfo.subscribe((optional) -> {
                })
        );
    }

    public Boolean isConnected() {
        return onIsConnected.getValue();
    }

    /**
     * Created lazily on the first call; later calls return the same instance and ignore the
     * context they pass.
     */
    public static BleDeviceTalk getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BleDeviceTalk.class) {
                sInstance = new BleDeviceTalk(context);
            }
        }
        return sInstance;
    }

    /**
     * Pending delays are cancelled before their flags are cleared, so a delay scheduled before the
     * loss cannot publish a stale value afterwards.
     */
    private void dealWithLostConnection() {
        DLog.e(TAG, "dealWithLostConnection!");
        onPlaying.onNext(false);
        onDeviceInfo.onNext(Optional.empty());
        onLockChanged.onNext(false);
        onRefreshChanged.onNext(false);
        cancelModeDelay();
        onSettingMode.onNext(false);
        cancelHeatDelay();
        onSettingHeat.onNext(false);
        cancelStrengthDelay();
        onSettingStrength.onNext(false);
        cancelLockDelay();
        onSettingLock.onNext(false);
        cancelRefreshDelay();
        onSettingRefresh.onNext(false);
        cancelTimeDelay();
        onSettingTime.onNext(false);
        stopListenInfo();
        stop();
    }

    private Disposable mInfoDisposable;
    /**
     * Disposes any earlier subscription first, so at most one INFO listener exists. throttleLatest
     * passes on at most one packet per DEVICE_INFO_UPDATE_INTERVAL, always the latest, on the main
     * thread. An error is only logged and ends the subscription until the next connection.
     */
    private void startListenInfo() {
        stopListenInfo();
        DLog.e(TAG, "startListenInfo...");
        mInfoDisposable = mConnection
                .take(1)
                .flatMap(connection -> connection.setupNotification(MassagerCharacteristic.INFO.getValue()))
                .flatMap(notificationObservable -> notificationObservable)
                .throttleLatest(AppConfig.DEVICE_INFO_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe((bytes) -> {
                    DeviceInfo info = new DeviceInfo(bytes);
                    onDeviceInfo.onNext(Optional.of(info));
                }, (error) -> {
                    DLog.e(TAG, "startListenInfo error: " + error.getMessage());
                });

    }

    /**
     * Emits empty before disposing, so observers drop device info even when there was no
     * subscription.
     */
    private void stopListenInfo() {
        DLog.e(TAG, "stopListenInfo...");
        onDeviceInfo.onNext(Optional.empty());
        if (mInfoDisposable != null) {
            mInfoDisposable.dispose();
        }
    }

    /**
     * The four writes run one after another: each flatMap maps its write result back to the
     * connection so the next write can use it. onPlaying turns true only after the time write
     * succeeds. If any write fails, the later writes are skipped and onPlaying is left unchanged.
     */
    public void start(final OperationData data) {
        final UUID operationUuid = MassagerCharacteristic.OPERATION.getValue();
        // Overwritten on each call; stop() disposes only the most recent start chain.
        startDisposable = mConnection.take(1)
                .flatMap((connect) -> {
                    byte[] modeData = data.getModeData();
                    DLog.e(TAG, "1 set mode, data: " + modeData);
                    return connect.writeCharacteristic(operationUuid, modeData).toObservable().map((v) -> connect);
                })
                .flatMap((connect) -> {
                    byte[] heatData = data.getHeatData();
                    DLog.e(TAG, "2 set heat, data: " + heatData);
                    return connect.writeCharacteristic(operationUuid, heatData).toObservable().map((v) -> connect);
                })
                .flatMap((connect) -> {
                    byte[] strength = data.getStrengthData();
                    DLog.e(TAG, "3 set strength, data: " + strength);
                    return connect.writeCharacteristic(operationUuid, strength).toObservable().map((v) -> connect);
                })
                .flatMap((connect) -> {
                    byte[] time = data.getTimeData();
                    DLog.e(TAG, "4 set time data: " + data.getTime());
                    return connect.writeCharacteristic(operationUuid, time).toObservable();
                }).subscribe((result) -> {
                    onPlaying.onNext(true);
                }, (error) -> {
                    DLog.e(TAG, String.format("start errro: " + error.getMessage()));
                });
    }

    /**
     * The stop command is sent only while connected, but onPlaying and onRefreshChanged are
     * cleared in every case.
     */
    public void stop() {
        if (isConnected()) {
            DLog.ce(TAG, "send stop command");
            setParams(new byte[]{(byte) 0xf2, 0x6}).subscribe((result) -> {}, (error) -> {
                DLog.e(TAG, String.format("stop error: " + error.getMessage()));
            });
        }
        if (startDisposable != null) {
            startDisposable.dispose();
        }
        onPlaying.onNext(false);
        onRefreshChanged.onNext(false);
    }

    /**
     * Returns false at once when disconnected, without touching BLE. Otherwise single(false) gives
     * true after the write, false if the stream completes empty, and passes a write error to the
     * caller. data must hold at least two bytes because the log reads data[0] and data[1].
     */
    public Single<Boolean> setParams(byte[] data) {
        if (!isConnected()) return Single.just(false);
        return mConnection.take(1).flatMap((connect) -> {
            DLog.e(TAG, "setParams, flag: " + data[0] + ", value: " + data[1]);
            return connect.writeCharacteristic(MassagerCharacteristic.OPERATION.getValue(), data)
                    .doOnError((error) -> {
                        DLog.e(TAG, String.format("write char error: " + error));
                    })
                    .toObservable()
                    .map(v -> true);
        }).single(false);
    }

    /**
     * Unlike the other setters, there is no connection check here. When disconnected, setParams
     * yields false, and doOnSuccess still runs for a false result. So the mode is published and
     * the delayed strength reset still happens.
     */
    public Single<Boolean> setMode(final MassageMode mode) {
        DLog.e(TAG, "setMode: " + mode + " value: " + mode.getByte());
        onSettingMode.onNext(true);
        return setParams(mode.getData()).doOnSuccess((success) -> {
            cancelModeDelay();
            mModeDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                DLog.e(TAG, String.format("setMode delay ok"));
                onSettingMode.onNext(false);
                onModeChanged.onNext(mode);

                // 点击模式后强度重置为 1
                setStrength(1).subscribe((result) -> {}, (error) -> {
                    DLog.e(TAG, String.format("reset strength error: " + error.getMessage()));
                });
            });

            // Publishes the mode immediately, so observers see it before the delay. The delay then
            // emits the same mode again.
            onModeChanged.onNext(mode);
        });
    }

    /**
     * Disposes and nulls the field, so repeated calls are harmless; the other cancel methods
     * follow the same pattern.
     */
    private void cancelModeDelay() {
        if (mModeDelayDisposable != null) {
            mModeDelayDisposable.dispose();
            mModeDelayDisposable = null;
        }
    }

    /**
     * When disconnected, the chosen heat is still published locally and true is returned, without
     * any write.
     */
    public Single<Boolean> setHeat(final HeatMode mode) {
        DLog.e(TAG, "setHeat: " + mode + " value: " + mode.getByte());
        if (!isConnected()) {
            onSettingHeat.onNext(false);
            onHeatChanged.onNext(mode);
            return Single.just(true);
        }
        onSettingHeat.onNext(true);
        return setParams(mode.getData()).doOnSuccess((success) -> {
            cancelHeatDelay();
            mHeatDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                onSettingHeat.onNext(false);
                onHeatChanged.onNext(mode);
            });
        });
    }

    private void cancelHeatDelay() {
        if (mHeatDelayDisposable != null) {
            mHeatDelayDisposable.dispose();
            mHeatDelayDisposable = null;
        }
    }

    /**
     * When disconnected, strength is published locally and true is returned.
     */
    public Single<Boolean> setStrength(final int strength) {
        DLog.ce(TAG, "setStrength: " + strength);
        if (!isConnected()) {
            onSettingStrength.onNext(false);
            onStrengthChanged.onNext(strength);
            return Single.just(true);
        }
        onSettingStrength.onNext(true);
        // The cast keeps only the low eight bits: 200 is sent as 0xC8, and 256 would be sent as 0.
        return setParams(new byte[]{(byte) 0xf3, (byte) strength}).doOnSuccess((success) -> {
            cancelStrengthDelay();
            mStrengthDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                onSettingStrength.onNext(false);
                onStrengthChanged.onNext(strength);
            });
        });
    }

    private void cancelStrengthDelay() {
        if (mStrengthDelayDisposable != null) {
            mStrengthDelayDisposable.dispose();
            mStrengthDelayDisposable = null;
        }
    }

    /**
     * When disconnected, the published lock state is forced to false whatever was requested, and
     * false is returned.
     */
    public Single<Boolean> setLock(final boolean lock) {
        if (!isConnected()) {
            onSettingLock.onNext(false);
            onLockChanged.onNext(false);
            return Single.just(false);
        }
        onSettingLock.onNext(true);
        // A lock request is encoded as 1 and an unlock request as 0 in the second byte.
        return setParams(new byte[]{(byte) 0xf5, (byte) (lock ? 1 : 0)}).doOnSuccess((success) -> {
            cancelLockDelay();
            DLog.e(TAG, String.format("setLock %b ok", lock));
            mLockDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                onSettingLock.onNext(false);
                onLockChanged.onNext(lock);
            });
        });
    }

    private void cancelLockDelay() {
        if (mLockDelayDisposable != null) {
            mLockDelayDisposable.dispose();
            mLockDelayDisposable = null;
        }
    }

    /**
     * Same pattern as setLock: when disconnected, refresh is published as false and false is
     * returned.
     */
    public Single<Boolean> setRefresh(final boolean refresh) {
        if (!isConnected()) {
            onSettingRefresh.onNext(false);
            onRefreshChanged.onNext(false);
            return Single.just(false);
        }
        onSettingRefresh.onNext(true);
        return setParams(new byte[]{(byte) 0xf6, (byte) (refresh ? 1 : 0)}).doOnSuccess((success) -> {
            cancelRefreshDelay();
            DLog.e(TAG, String.format("setRefresh %b ok", refresh));
            mRefreshDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                onSettingRefresh.onNext(false);
                onRefreshChanged.onNext(refresh);
            });
        });
    }

    private void cancelRefreshDelay() {
        if (mRefreshDelayDisposable != null) {
            mRefreshDelayDisposable.dispose();
            mRefreshDelayDisposable = null;
        }
    }

    /**
     * After the shutdown command is written, the manager is asked to drop the connection. That in
     * turn makes onConnection emit empty and resets state through dealWithLostConnection.
     */
    public Single<Boolean> shutDown() {
        if (isConnected()) {
            return setParams(new byte[]{(byte) 0xf1, 0x5}).doOnSuccess((success) -> {
                DLog.e(TAG, String.format("shutDown complete"));
                mBleManager.cancelConnect(null);
            });
        }else {
            return Single.just(false);
        }
    }

    public void disconnect() {
    }

    /**
     * When disconnected, the time is still published locally, but false is returned, unlike
     * setStrength and setHeat.
     */
    public Single<Boolean> setTime(final int time) {
        if (!isConnected()) {
            onSettingTime.onNext(false);
            onTimeChanged.onNext(time);
            return Single.just(false);
        }
        onSettingTime.onNext(true);
        // time is cast to a byte like strength, so only its low eight bits reach the device.
        return setParams(new byte[]{(byte) 0xf7, (byte) time}).doOnSuccess((success) -> {
            cancelTimeDelay();
            // success is always true on this path, because the connection was checked above and
            // setParams maps a completed write to true.
            DLog.e(TAG, String.format("setTime %b ok", success));
            mTimeDelayDisposable = Observable.just(true).delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS).subscribe((v) -> {
                onSettingTime.onNext(false);
                onTimeChanged.onNext(time);
            });
        });
    }

    private void cancelTimeDelay() {
        if (mTimeDelayDisposable != null) {
            mTimeDelayDisposable.dispose();
            mTimeDelayDisposable = null;
        }
    }
}
