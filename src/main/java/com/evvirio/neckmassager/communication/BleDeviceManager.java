/*
 * Scans for BLE devices with RxAndroidBle and keeps one connection at a time as a process-wide
 * singleton, publishing all state through Rx subjects. startDiscovery rebuilds a list of scan
 * results deduplicated by MAC address and re-emits it on onDiscoveries. connect and innerConnect
 * open a connection, discover its services, then publish the connection on onConnection and the
 * device on onConnected. Failures clear that state and emit the device on onDisconnectError, which
 * drives the retries set up in connect. reconnect chains a filtered scan, a connect and a wait for
 * onConnected.
 */
package com.evvirio.neckmassager.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BleDeviceManager {

    public final static String TAG = "BleDeviceManager";

    private static BleDeviceManager sInstance;

    public static BleDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BleDeviceManager.class) {
                sInstance = new BleDeviceManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Replaced by a new list on each startDiscovery; scan callbacks then mutate this same object
     * and re-emit it.
     */
    private ArrayList<ScanResult> mDiscoveries = new ArrayList<>();

    /**
     * Replays the latest list to each new subscriber, starting with the initial empty list.
     */
    public final BehaviorSubject<ArrayList<ScanResult>> onDiscoveries = BehaviorSubject.createDefault(mDiscoveries);

    /**
     * Emits true from reconnect once the wanted address is found, before the connect starts.
     */
    public final PublishSubject<Boolean> onFoundDevice = PublishSubject.create();

    private Disposable mDiscoveryDisposable;
    private Disposable mConnectDisposable;

    private BluetoothDevice mConnectedDevice;

    /**
     * Holds the device only after both connecting and service discovery succeed. innerConnect
     * reads it to skip a device that is already connected.
     */
    public final BehaviorSubject<Optional<BluetoothDevice>> onConnected = BehaviorSubject.createDefault(Optional.empty());

    private Disposable mRetryDisposable = null;
    public final BehaviorSubject<Boolean> onIsConnected = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Optional<RxBleConnection>> onConnection = BehaviorSubject.createDefault(Optional.empty());

    /**
     * Emits the device after connecting or discovery fails; the retry subscription built in
     * connect listens here.
     */
    public final PublishSubject<BluetoothDevice> onDisconnectError = PublishSubject.create();

    private RxBleClient mRxBleClient;
    private Context mContext;

    /**
     * Scan result of the last connected device, used to seed the next scan list even if that
     * device is not seen again. Cleared on dispose or error.
     */
    private ScanResult mLastScan;

    private BleDeviceManager(Context context) {
        mRxBleClient = RxBleClient.create(context);
        mContext = context;
        // onConnection is a BehaviorSubject, so this fires at once with the empty default and
        // onIsConnected starts as false.
        onConnection.subscribe(optRxBleConnection -> onIsConnected.onNext(optRxBleConnection.isNonempty()));
    }

    public void startDiscovery(Predicate<ScanResult> filter) {
        // Disposing the previous scan first keeps a single scan running.
        stopDiscovery();

        // A new list rather than clearing the old one, so lists already emitted to subscribers
        // stop changing.
        mDiscoveries = new ArrayList<>();

        if (mLastScan != null) {
            mDiscoveries.add(mLastScan);
        }

        // Emitted before any result arrives, so subscribers see the reset list, or just the seeded
        // last device.
        onDiscoveries.onNext(mDiscoveries);

        mDiscoveryDisposable = mRxBleClient.scanBleDevices(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build())
                .filter(filter == null ? r -> true : filter)
                .subscribe(result -> {
                    BluetoothDevice device = result.getBleDevice().getBluetoothDevice();
                    // Results are deduplicated by MAC address: if one device advertises twice,
                    // only its first result stays in the list.
                    for (ScanResult scanned : mDiscoveries) {
                        if (scanned.getBleDevice().getMacAddress().equals(device.getAddress())) {
                            return;
                        }
                    }

                    mDiscoveries.add(result);

                    DLog.e(TAG, "discoveries: " + mDiscoveries.size() + ", new: " + device.getName());
                    // The same list instance is emitted each time, so subscribers holding it see
                    // later additions too.
                    onDiscoveries.onNext(mDiscoveries);
                }, error -> {
                    // A scan error ends this subscription, so scanning stays stopped until
                    // startDiscovery is called again.
                    DLog.e(TAG, "scan ble error: " + error.getLocalizedMessage());
                });
    }

    public void startDiscovery() {
        // A null filter is replaced by one that passes every result.
        startDiscovery(null);
    }

    public void stopDiscovery() {
        if (mDiscoveryDisposable != null) {
            // The field is not cleared, but disposing an already disposed subscription does
            // nothing, so repeated calls are harmless.
            mDiscoveryDisposable.dispose();
        }
    }

    public void connect(BluetoothDevice device) {
        innerConnect(device);
        // After a connection error, connecting is retried up to 15 times, each 1 second after the
        // error; the first successful connection cancels the remaining retries. A new call replaces
        // the retries of an earlier one.
        cancelRetry();
        // The retry subscription keeps this device, so each retry targets it. Any device emitted
        // on onDisconnectError counts toward the retry limit.
        mRetryDisposable = onDisconnectError
                .take(AppConfig.RECONNECT_RETRY)
                .delay(AppConfig.RECONNECT_DELAY, TimeUnit.SECONDS)
                .subscribe(d -> {
                    DLog.e(TAG, String.format("retry when connect error"));
                    innerConnect(device);
                });
    }

    private void cancelRetry() {
        if (mRetryDisposable != null) {
            DLog.e(TAG, String.format("cancelRetry..."));
            mRetryDisposable.dispose();
        }
    }

    private void innerConnect(BluetoothDevice device) {
        // If this device is already connected, nothing happens. If another device is connected,
        // that connection is dropped and this device is connected instead.
        Optional<BluetoothDevice> opt = onConnected.getValue();
        if (opt != null && opt.get() != null) {
            if (opt.get().equals(device)) {
                return;
            } else {
                // Another device is connected: drop that connection, then connect this one
                cancelConnect(opt.get());
            }
        }

        // A pending attempt is dropped too, so that only one attempt runs and cancelConnect ends it.
        cancelConnect(device);
        // establishConnection(false) connects directly instead of waiting for the device to come
        // into range.
        mConnectDisposable = mRxBleClient.getBleDevice(device.getAddress())
                .establishConnection(false)
                .doOnDispose(() -> {
                    DLog.e(TAG, "connect dispose~~~");
                    onConnected.onNext(Optional.empty());
                    onConnection.onNext(Optional.empty());
                    mLastScan = null;
                })
                .flatMap(connection -> {
                    // The MAC dedup allows at most one matching entry, and it becomes the seed for
                    // the next scan list.
                    for (ScanResult discovery : mDiscoveries) {
                        if (device.getAddress().equals(discovery.getBleDevice().getMacAddress())) {
                            mLastScan = discovery;
                        }
                    }
                    DLog.e(TAG, String.format("start discovery..."));
                    // The discovered services are held for 3 seconds before the connection is
                    // published, so onConnection subscribers only get it after that pause.
                    return connection.discoverServices()
                            .delay(3, TimeUnit.SECONDS)
                            .map(s -> {
                                StringBuilder serviceUuids = new StringBuilder();
                                for (BluetoothGattService service : s.getBluetoothGattServices()) {
                                    serviceUuids.append(service.getUuid()).append(", ");
                                }

                                DLog.e(TAG, "found services: " + serviceUuids.toString()
                                        + ", char: " + s.getBluetoothGattServices().get(0)
                                        .getCharacteristics().get(0).getUuid());

                                return connection;
                            })
                            .doOnError(err -> {
                                DLog.e(TAG, String.format("discover error: %s", err.getMessage()));
                            })
                            .toObservable();
                })
                .subscribe(connection -> {
                    // Success ends the retry subscription from connect, so no retries fire after
                    // this point.
                    cancelRetry();
                    onConnection.onNext(Optional.of(connection));
                    onConnected.onNext(Optional.of(device));
                    DLog.e(TAG, String.format("connect device and discovery services success!"));
                }, error -> {
                    // Clears the published state and emits the device on onDisconnectError, which
                    // lets the retry subscription in connect try again.
                    onConnection.onNext(Optional.empty());
                    onConnected.onNext(Optional.empty());
                    onDisconnectError.onNext(device);
                    mLastScan = null;
                    DLog.e(TAG, String.format("connect or discover services error: %s", error.getMessage()));
                }, () -> {
                    DLog.e(TAG, String.format("connect and discovery complete!"));
                });
    }

    public void cancelConnect(BluetoothDevice device) {
        // Disposing runs the doOnDispose cleanup in innerConnect, which empties onConnected and
        // onConnection and clears mLastScan.
        DLog.ce(TAG, "cancelConnect");
        if (mConnectDisposable != null) {
            mConnectDisposable.dispose();
            mConnectDisposable = null;
        }
    }

    /**
     * The scan starts as soon as this method is called, not when the returned Observable is
     * subscribed. The timeout covers the whole chain and fails it with an error if no connection
     * appears in time.
     */
    public Observable<Optional<BluetoothDevice>> reconnect(String address, int timeout, TimeUnit unit) {
        startDiscovery(r -> r.getBleDevice().getMacAddress().equals(address));
        // Example: reconnect("AA:BB:CC:DD:EE:FF", 10, SECONDS) scans only for that address and
        // passes the first list whose first entry has that address, once.
        return onDiscoveries.filter(discoveries -> discoveries.size() > 0 && discoveries.get(0).getBleDevice().getMacAddress().equals(address)).take(1)
                .map(discoveries -> {
                    for (ScanResult result : discoveries) {
                        if (result.getBleDevice().getMacAddress().equals(address)) {
                            return result;
                        }
                    }

                    return null;
                }).flatMap(r -> {
                    onFoundDevice.onNext(true);
                    connect(r.getBleDevice().getBluetoothDevice());
                    // onConnected replays its current value, so this emits at once if any device
                    // is already held.
                    return onConnected.filter(Optional::isNonempty).take(1);
                }).timeout(timeout, unit);
    }
}
