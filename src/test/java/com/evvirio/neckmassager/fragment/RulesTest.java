/*
 * Checks the rules beneath the jobs: how picker positions map to mode, heat, strength and time,
 * the battery icon bands, the clamped time left, and the error paths of the countdown, reconnect,
 * connection retries, refresh and the scanner's permissions. The mapping and time checks build an
 * OperationViewModel directly; the rest run the app against the simulated massager and wait on its
 * recorded commands and the screen.
 */
package com.evvirio.neckmassager.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.Operation;
import com.evvirio.neckmassager.sim.Launcher;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.viewModel.OperationViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends Harness {

    @Test
    public void pickerPositionsMapToValues_outOfRangeGivesZero() {
        // Custom mode, no heat, strength 1, 5 minutes: the time index is minutes minus one, so 4.
        OperationViewModel viewModel = new OperationViewModel(mApp, MassageMode.CUSTOM, HeatMode.NONE, 1, 5);
        assertEquals(4, viewModel.getTimeIndex());
        // Mode and heat setters take picker positions: mode 3 is ACUPUNCTURE, heat 3 is HIGH.
        viewModel.setMode(3);
        assertEquals(MassageMode.ACUPUNCTURE, viewModel.getMode());
        viewModel.setHeat(3);
        assertEquals(HeatMode.HIGH, viewModel.getHeat());
        viewModel.setStrength(18);
        assertEquals(18, viewModel.getStrength());
        // Strength 18 is the top; 19 reads back as 0.
        viewModel.setStrength(19);
        assertEquals(0, viewModel.getStrength());
        viewModel.setTime(14);
        assertEquals(14, viewModel.getTimeIndex());
        // Index 14, for 15 minutes, is the last; position 15 leaves the index at -1.
        viewModel.setTime(15);
        assertEquals(-1, viewModel.getTimeIndex());
        // STOP is not among the mode picker's options.
        assertEquals(-1, OperationViewModel.MODE_OPTIONS.indexOfValue(MassageMode.STOP));
    }

    @Test
    public void batteryIconBands() {
        startApp();
        // Each band is checked at both ends: 87 and up battery_1, 75 to 86 battery_2, 50 to 74
        // battery_3, 25 to 49 battery_4, 1 to 24 battery_5, 0 and below battery_6.
        int[][] bands = {{100, R.drawable.battery_1}, {87, R.drawable.battery_1}, {86, R.drawable.battery_2}, {75, R.drawable.battery_2},
                {74, R.drawable.battery_3}, {50, R.drawable.battery_3}, {49, R.drawable.battery_4}, {25, R.drawable.battery_4},
                {24, R.drawable.battery_5}, {1, R.drawable.battery_5}, {0, R.drawable.battery_6}, {-1, R.drawable.battery_6}};
        for (int[] band : bands) {
            // sameAs compares the two bitmaps pixel by pixel.
            assertTrue("battery " + band[0], mFragment.mViewModel.getBatteryImage(mActivity, band[0]).sameAs(UI.readBitmap(mApp, band[1])));
        }
    }

    @Test
    public void timeLeftIsClampedAtZero() throws Exception {
        OperationViewModel viewModel = new OperationViewModel(mApp, MassageMode.CUSTOM, HeatMode.NONE, 1, 5);
        AtomicReference<String> left = new AtomicReference<>();
        viewModel.onLeftTime.subscribe(left::set);
        // The operation is private, so reflection reaches it to push a time passed directly.
        Field field = OperationViewModel.class.getDeclaredField("mOperation");
        field.setAccessible(true);
        Operation operation = (Operation) field.get(viewModel);
        // 125 s gone from 5 minutes leaves 175 s, shown as 02 : 55.
        operation.onPassTime.onNext(125);
        assertEquals("02 : 55", left.get());
        // Index 0 is 1 minute: 60 minus 125 is -65, shown as 00 : 00 instead of a negative time.
        viewModel.setTime(0);
        assertEquals("00 : 00", left.get());
    }

    @Test
    public void countdownStopsAndShutsDownFiveSecondsBeforeTheEnd() {
        connect();
        startApp();
        // First the massager refuses the shutdown.
        mMassager.refuse(0xf1);
        mFragment.mStartButton.performClick();
        waitFor(() -> mFragment.mStartButton.isSelected());
        // A day of idle time runs every tick of the 5 minute countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        waitFor(() -> "f1 05".equals(lastCommand()));
        assertNoCrash();

        // All commands are taken again, so the second countdown must stop and then power off.
        mMassager.refuse(-1);
        mFragment.mStartButton.performClick();
        waitFor(() -> mFragment.mStartButton.isSelected());
        // The ticks' delays follow the wall clock, so a long idle runs them all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        waitFor(() -> !mMassager.isPoweredOn() && !talk().isConnected());
        List<String> commands = commands();
        // Stop, then power off, as the last two writes.
        assertEquals(Arrays.asList("f2 06", "f1 05"), commands.subList(commands.size() - 2, commands.size()));
        assertFalse(mFragment.mStartButton.isSelected());
    }

    @Test
    public void reconnectFailsWithoutSavedMac_asksForLocationWithoutPermission() {
        startApp();
        clickPopup(R.id.reconnect_button);
        // With no saved address the HUD opens on the scanning label, then the attempt fails.
        assertEquals(mApp.getString(R.string.scanning_device),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        waitFor(() -> "Fail to connect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without fine location the app asks for it and opens no HUD.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickPopup(R.id.reconnect_button);
        assertEquals(mApp.getString(R.string.need_location_msg), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(mFragment.mHud);
    }

    @Test
    public void aConnectionErrorIsRetried_untilTheSuccessOnly() {
        // Tapped twice before it connects.
        for (int tap = 0; tap < 2; tap++) {
            // Two connect calls in a row, straight through the manager, with no screen started.
            BleDeviceManager.getInstance(mApp).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        }
        waitFor(() -> mMassager.isConnected());
        // Lost before the app publishes the connection.
        mMassager.dropLink();
        waitFor(() -> talk().isConnected() && mMassager.isConnected());
        // Lost after the success: not retried.
        mMassager.dropLink();
        // Launcher.waitFor returns false: three seconds pass with no reconnect.
        assertFalse(Launcher.waitFor(mMassager::isConnected, 3000));

        // Tapped twice again: the app holds one connection, which its shutdown drops.
        for (int tap = 0; tap < 2; tap++) {
            BleDeviceManager.getInstance(mApp).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        }
        waitFor(() -> talk().isConnected());
        // Shutdown closes the one link, so the massager is left unconnected.
        talk().shutDown().blockingGet();
        waitFor(() -> !talk().isConnected() && !mMassager.isConnected());
    }

    @Test
    public void changingTimeInRefreshModeLeavesRefreshAndRestarts() {
        connect();
        startApp();
        mFragment.mRefreshButton.performClick();
        waitFor(() -> talk().onRefreshChanged.getValue() && mMassager.refresh());
        // Position 6 is 7 minutes.
        mFragment.mTimePicker.setSelectedItemPosition(6);
        // The restarted massage counts down from the new time.
        waitFor(() -> mMassager.minutes() == 7 && !mMassager.refresh() && !mFragment.mRefreshButton.isSelected() && talk().onPlaying.getValue()
                && ((TextView) mActivity.findViewById(R.id.left_time_text)).getText().toString().startsWith("06 : "));
        // Refresh off, stop and the new time all reach the massager.
        assertTrue(commands().containsAll(Arrays.asList("f6 00", "f2 06", "f7 07")));

        // Now the massager refuses to leave refresh mode.
        mFragment.mRefreshButton.performClick();
        waitFor(() -> talk().onRefreshChanged.getValue() && mMassager.refresh());
        // Refused once refresh is on, so only leaving it fails; the new time is still written.
        mMassager.refuse(0xf6);
        mFragment.mTimePicker.setSelectedItemPosition(7);
        // Position 7 is 8 minutes.
        waitFor(() -> mMassager.minutes() == 8);
        assertNoCrash();
    }

    @Test
    public void scannerAsksForThePermissionsFirst() {
        // Without the scan permission the scanner asks for it and lists nothing.
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf((Activity) scanner).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        RecyclerView list = scanner.findViewById(R.id.scanner_list);
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Robolectric records the request but does not answer it, so the grant is delivered by
        // hand.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the scan runs and lists one massager.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
