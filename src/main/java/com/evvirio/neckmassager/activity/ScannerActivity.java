/*
 * Scans for massagers and lists them, marking the one that is currently connected. Discovery and
 * connection events from the shared BleDeviceManager replace the list or the connected device,
 * then redraw. A CONNECT_DEVICE message on the RxPublisher bus, carrying a BluetoothDevice, starts
 * a connection. Scanning starts only after every runtime permission for this Android version is
 * granted, either at creation or when the permission prompt returns. All subscriptions share one
 * CompositeDisposable, which is disposed in onDestroy after the scan stops.
 */
package com.evvirio.neckmassager.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.view.ScannerHolder;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the massagers in range. Tapping one connects it, saves its MAC and closes the screen once
 * it is connected.
 */
public class ScannerActivity extends AppCompatActivity {
    public static final String TAG = "ScannerActivity";
    private static final int REQUEST_PERMISSIONS = 1;

    @BindView(R.id.scanner_list)
    RecyclerView mScannerList;

    private BleDeviceManager mBleManager;
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Each discovery emission replaces this with a fresh copy rather than editing it in place, so
     * the positions the adapter reads stay stable until the next notifyDataSetChanged.
     */
    private List<ScanResult> mDiscoveries = new ArrayList<>();
    /**
     * Null while nothing is connected, since the connected stream delivers an Optional whose get()
     * returns null when empty.
     */
    private BluetoothDevice mConnectedDevice;

    private final RecyclerView.Adapter<ScannerHolder> mAdapter = new RecyclerView.Adapter<ScannerHolder>() {
        @NonNull
        @Override
        public ScannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ScannerHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ScannerHolder holder, int position) {
            ScanResult result = mDiscoveries.get(position);
            // A row is marked connected when its scanned MAC equals the connected device's
            // address.
            holder.bind(result, mConnectedDevice != null
                    && mConnectedDevice.getAddress().equals(result.getBleDevice().getMacAddress()));
        }

        @Override
        public int getItemCount() {
            return mDiscoveries.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        mBleManager = BleDeviceManager.getInstance(getApplicationContext());

        mScannerList.setLayoutManager(new LinearLayoutManager(this));
        mScannerList.setAdapter(mAdapter);

        mDisposables.addAll(
                mBleManager.onDiscoveries.observeOn(AndroidSchedulers.mainThread()).subscribe(discoveries -> {
                    mDiscoveries = new ArrayList<>(discoveries);
                    mAdapter.notifyDataSetChanged();
                }),
                mBleManager.onConnected.observeOn(AndroidSchedulers.mainThread()).subscribe(device -> {
                    mConnectedDevice = device.get();
                    mAdapter.notifyDataSetChanged();
                }),
                RxPublisher.getInstance().onMessage
                        .filter(msg -> msg.getMessage().equals("CONNECT_DEVICE"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(msg -> connect((BluetoothDevice) msg.getContent()))
        );

        startDiscovery();
    }

    private void connect(BluetoothDevice device) {
        DLog.e(TAG, "connect " + device.getAddress());
        // Subscribes before calling connect so that a connected event sent while connect runs is
        // still seen. Events for other devices are ignored, and take(1) ends the wait at the first
        // match.
        mDisposables.add(mBleManager.onConnected
                .filter(connected -> connected.get() != null && connected.get().getAddress().equals(device.getAddress()))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connected -> {
                    // The address is saved and the screen closed only after this device reports
                    // connected; if it never connects, the screen stays open.
                    AppUtil.setLastDeviceMac(this, device.getAddress());
                    finish();
                }));
        mBleManager.connect(device);
    }

    private String[] scanPermissions() {
        // Android 12 and later also require BLUETOOTH_SCAN and BLUETOOTH_CONNECT; fine location is
        // requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void startDiscovery() {
        // One missing permission is enough to request the whole set again; discovery then resumes
        // from onRequestPermissionsResult.
        for (String permission : scanPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, scanPermissions(), REQUEST_PERMISSIONS);
                return;
            }
        }
        // Only devices whose name, upper-cased, starts with the configured prefix are listed;
        // unnamed devices are skipped.
        mBleManager.startDiscovery(result -> result.getBleDevice().getName() != null
                && result.getBleDevice().getName().toUpperCase().startsWith(AppConfig.DEVICE_NAME_PREFIX));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the prompt was cancelled, so nothing starts.
        if (grantResults.length == 0) {
            return;
        }
        // A single denial stops here, so the list stays empty and no new prompt is shown.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing also drops any pending connect wait, so a connection that completes after the
        // screen is gone saves no address.
        mBleManager.stopDiscovery();
        mDisposables.dispose();
    }
}
