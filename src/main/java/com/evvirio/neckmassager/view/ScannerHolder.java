/*
 * Shows one Bluetooth scan result in a RecyclerView row, with the device name and either its
 * signal strength or a connected label. Tapping the row publishes a CONNECT_DEVICE event that
 * carries that device.
 */
package com.evvirio.neckmassager.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.util.DLog;
import com.polidea.rxandroidble2.scan.ScanResult;

public class ScannerHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "ScannerHolder";

    @BindView(R.id.device_name)
    TextView mDeviceName;

    @BindView(R.id.device_signal)
    TextView mDeviceSignal;

    private ScanResult mScanResult;

    public ScannerHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.list_item_scanner, parent, false));
        ButterKnife.bind(this, itemView);

        // mScanResult is read at tap time, so the event carries whichever result was last passed
        // to bind(), since rows are reused.
        itemView.setOnClickListener(view -> {
            DLog.e(TAG, "ScannerHolder: " + getAdapterPosition());

            RxPublisher.getInstance().publish("CONNECT_DEVICE", mScanResult.getBleDevice().getBluetoothDevice());
        });

    }

    public void bind(ScanResult scanResult, Boolean isConnected) {
        String name = scanResult.getBleDevice().getName();

        // When the upper-cased name begins with BLUE_PREFIX_FROM, the first match of that prefix
        // in the name is replaced by BLUE_PREFIX_TO for display.
        if (name.toUpperCase().startsWith(BuildConfig.BLUE_PREFIX_FROM)) {
            name = name.replaceFirst(BuildConfig.BLUE_PREFIX_FROM, BuildConfig.BLUE_PREFIX_TO);
        }
        mDeviceName.setText(name);

        if (isConnected) {
            mDeviceSignal.setText(R.string.already_connected);
        } else {
            // RSSI is shown as a bare number.
            mDeviceSignal.setText(String.format("%s", scanResult.getRssi()));
        }

        mScanResult = scanResult;
    }
}
