/*
 * Keeps the massage session's settings in an OperationData, forwards changes to the shared
 * BleDeviceTalk and runs the session countdown. Setters send a command when the device is
 * connected, and update the local copy only after that command succeeds; otherwise they update the
 * local copy directly. start() sends the stored settings, then ticks onPassTime once a second
 * after the device reports it is playing, and stops and shuts the device down five seconds before
 * onTotalTime runs out. Any report that playback has stopped resets the countdown. The refresh and
 * lock calls each keep at most one pending listener, and cancel it before setting a new one.
 */
package com.evvirio.neckmassager.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

public class Operation {
    public static final String TAG = "Operation";

    private BleDeviceTalk mTalk;
    private Context mContext;
    private OperationData mOperationData;

    /**
     * Session length in minutes, seeded with the initial time. Each countdown tick reads it, so a
     * change mid-session moves the end point.
     */
    public final BehaviorSubject<Integer> onTotalTime;  //<分钟>
    /**
     * Seconds elapsed in the running countdown, and zero when no countdown is running.
     */
    public final BehaviorSubject<Integer> onPassTime; //<秒>

    public Operation(Context context, MassageMode initMode, HeatMode initHeat, int initStrength, int initTimeMinutes) {
        mTalk = BleDeviceTalk.getInstance(context);
        this.mContext = context;
        mOperationData = new OperationData(initStrength, initMode, initHeat, initTimeMinutes);

        onTotalTime = BehaviorSubject.createDefault(initTimeMinutes);
        onPassTime = BehaviorSubject.createDefault(0);

        // This runs whether playback stops on the device or through stop() here, and it clears the
        // elapsed time.
        mTalk.onPlaying.subscribe(playing -> {
            if (!playing) {
                stopCountdown();
                onPassTime.onNext(0);
            }
        });
    }

    public void start() {
        // Stopping first disposes any earlier countdown, so repeated start() calls don't stack
        // interval timers.
        stop();

        mTalk.start(mOperationData);

        // Waits for the first true on onPlaying and ends without ticking if the manager reports a
        // disconnect when a value arrives. After that it emits 0, 1, 2… seconds on the main
        // thread.
        countdownDisposable = mTalk.onPlaying
                .takeWhile(playing -> BleDeviceManager.getInstance(mContext).onIsConnected.getValue())
                .filter(yes -> yes)
                .take(1)
                .flatMap(playOn -> Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()))
                .doOnDispose(() -> DLog.e(TAG, "countdown disposable!"))
                .subscribe(passSecond -> {
                    onPassTime.onNext(passSecond.intValue());
                    // finish 5 seconds before the total time is reached
                    if (passSecond >= onTotalTime.getValue() * 60 - 5) {
                        DLog.e(TAG, String.format("countdown pass: %d, total: %d", passSecond, onTotalTime.getValue() * 60));
                        // stop() disposes this subscription, so no more ticks arrive after the
                        // end.
                        stop();
                        // async close the main board
                        mTalk.shutDown().subscribe(
                                yes -> {},
                                error -> DLog.e(TAG, String.format("shutDown error: " + error.getMessage()))
                        );
                    }
                });
    }

    public void stop() {
        mTalk.stop();
        stopCountdown();
    }

    private void stopCountdown() {
        onPassTime.onNext(0);
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
    }

    public MassageMode getMode() {
        return mOperationData.getMode();
    }

    public void setMode(MassageMode mode, boolean sendToCommander) {
        // A failed command is logged and leaves getMode() unchanged. When disconnected or not
        // sending, the mode is stored with no traffic.
        if (mTalk.onIsConnected.getValue() && sendToCommander) {
            mTalk.setMode(mode).subscribe(
                    yes -> mOperationData.setMode(mode),
                    error -> DLog.e(TAG, String.format("setMode error: " + error.getMessage()))
            );
        } else {
            mOperationData.setMode(mode);
        }
    }

    public void setMode(MassageMode mode) {
        setMode(mode, true);
    }


    public HeatMode getHeat() {
        return mOperationData.getHeat();
    }

    public void setHeat(HeatMode heat, boolean sendToCommander) {
        // Same rule as setMode: the local heat follows the device's acknowledgement, or is set
        // directly when offline or not sending.
        if (mTalk.onIsConnected.getValue() && sendToCommander) {
            mTalk.setHeat(heat).subscribe(
                    yes -> mOperationData.setHeat(heat),
                    error -> DLog.e(TAG, String.format("setHeat error: " + error.getMessage()))
            );
        } else {
            mOperationData.setHeat(heat);
        }
    }

    public void setHeat(HeatMode mode) {
        setHeat(mode, true);
    }

    /**
     * 0 ~ 18
     * @return strength (0~18)
     */
    public int getStrength() {
        return mOperationData.getStrength();
    }

    public void setStrength(int strength, boolean sendToCommander) {
        if (mTalk.onIsConnected.getValue() && sendToCommander) {
            mTalk.setStrength(strength).subscribe(
                    yes -> mOperationData.setStrength(strength),
                    error -> DLog.e(TAG, String.format("setStrength error: " + error.getMessage()))
            );
        } else {
            mOperationData.setStrength(strength);
        }
    }

    public void setStrength(int strength) {
        setStrength(strength, true);
    }

    /**
     * @param time <minutes>
     */
    public void setTime(int time, boolean sendToCommander) {

        // When connected and sending, the time command is always sent, and onTotalTime moves only
        // after it succeeds.
        if (mTalk.onIsConnected.getValue() && sendToCommander) {
            // leave refresh mode and restart the massage before changing the time
            if (mTalk.onRefreshChanged.getValue()) {
                cancelRefreshStart();
                mTalk.setRefresh(false).subscribe(
                        yes -> {},
                        error -> DLog.e(TAG, String.format("setRefresh error: " + error.getMessage()))
                );
                // the restart already carries the new time, so it can't overwrite the time command
                mOperationData.setTime(time);
                start();
            }
            mTalk.setTime(time)
                    .doOnDispose(() -> DLog.e(TAG, String.format("setTime disposed")))
                    .subscribe(
                            yes -> {
                                mOperationData.setTime(time);
                                onTotalTime.onNext(time);
                                // Re-emitting the current elapsed seconds makes subscribers that
                                // derive remaining time from onTotalTime recompute against the new
                                // total.
                                onPassTime.onNext(onPassTime.getValue());
                            },
                            error -> DLog.e(TAG, String.format("setTime error: " + error.getMessage()))
                    );
        } else {
            mOperationData.setTime(time);
            onTotalTime.onNext(time);
            onPassTime.onNext(onPassTime.getValue());
        }
    }

    public void setTime(int time) {
        setTime(time, true);
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        // Without a saved MAC, the result is a single empty Optional and no connection is
        // attempted. Otherwise the manager reconnects to the saved address, with a timeout of
        // AppConfig.RECONNECT_TIMEOUT seconds.
        if (AppUtil.getLastDeviceMac(mContext) == null) {
            return Observable.just(Optional.empty());
        }

        return BleDeviceManager.getInstance(mContext)
                .reconnect(AppUtil.getLastDeviceMac(mContext), AppConfig.RECONNECT_TIMEOUT, TimeUnit.SECONDS);
    }

    private Disposable mRefreshStartDisposable;

    public Single<Boolean> setRefresh(boolean refresh) {
       // Nothing is sent until the returned Single is subscribed, and subscribing drops any
       // pending restart. On success, the countdown is cleared and a one-shot listener waits for
       // the next onRefreshChanged value. It then starts playback with the stored settings when
       // turning refresh on, or stops it when turning off, and disposes itself.
       return mTalk.setRefresh(refresh)
                .doOnSubscribe(disposable -> cancelRefreshStart())
                .doOnSuccess(yes -> {
                    stopCountdown();
                    mRefreshStartDisposable = mTalk.onRefreshChanged.take(1).subscribe(state -> {
                        if (refresh) {
                            DLog.e(TAG, String.format("设置提神%b完毕，开始按摩", refresh));
                            mTalk.start(mOperationData);
                        } else {
                            DLog.e(TAG, String.format("设置提神%b完毕，停止按摩", refresh));
                            mTalk.stop();
                        }
                        cancelRefreshStart();
                    });
                });
    }

    private void cancelRefreshStart() {
        if (mRefreshStartDisposable != null) {
            mRefreshStartDisposable.dispose();
            mRefreshStartDisposable = null;
        }
    }


    private Disposable mLockStartDisposable;
    public Single<Boolean> setLock(boolean lock, boolean send) {
        if (mTalk.onIsConnected.getValue() && send) {
            // The lock listener only logs the next onLockChanged value. It is set up when the
            // returned Single is subscribed, after any earlier one is cancelled, and a successful
            // command clears the countdown.
            return mTalk.setLock(lock)
                    .doOnSubscribe(disposable -> {
                        cancelLockStart();
                        mLockStartDisposable = mTalk.onLockChanged.take(1).subscribe(yes -> {
                            DLog.e(TAG, String.format("设置老人锁%b完毕", lock));
                            cancelLockStart();
                        });
                    })
                    .doOnSuccess(yes -> {
                        stopCountdown();
                    });

        } else {
            // Offline or not sending: the new state is pushed straight into onLockChanged, and the
            // result is always true.
            mTalk.onLockChanged.onNext(lock);
        }
        return Single.just(true);
    }

    private void cancelLockStart() {
        if (mLockStartDisposable != null) {
            mLockStartDisposable.dispose();
            mLockStartDisposable = null;
        }
    }


    /**
     * Countdown subscription. It is null until the first start(), and stopCountdown() disposes it
     * without clearing it.
     */
    private Disposable countdownDisposable;
}
