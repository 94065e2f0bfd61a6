/*
 * Drives the app under Robolectric through each user job against simulated massagers: the start
 * screen, scanning and switching massagers, reconnecting, starting and stopping, the mode, heat,
 * strength and time wheels, refresh, the lock, shutdown, the massager's own state notifications
 * and a lost link. Each test puts massagers in range and connects where needed, starts the screen,
 * acts on the fragment's views, then waits for the massager's state or its recorded command list,
 * written as hex pairs such as "f3 01". Several tests end by making the massager refuse one
 * command, then check that the app survives and how its screen settles.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.sim.SimulatedMassager;
import com.evvirio.neckmassager.util.AppUtil;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, each from where a user starts it. */
public class JobsTest extends Harness {
    /**
     * Address of a second massager; connectFromRow expects it under the name APEX_BLE_02 at signal
     * -70, beside APEX_BLE_01 at -50.
     */
    static final String MAC2 = "C0:FF:EE:00:00:02";

    /**
     * Reads the current text of a TextView in the main activity by id, such as the title or the
     * time left.
     */
    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the scanner from the popup's scan entry, as the user does. It checks that the main
     * activity asked for ScannerActivity, then builds that activity with the same intent so any
     * extras reach it; setup() creates, starts and resumes it.
     */
    ActivityController<ScannerActivity> openScanner() {
        clickPopup(R.id.scan_button);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScannerActivity.class, intent).setup();
    }

    /** Taps the row, waits until the screen closes and ends it as the system does. */
    static void connectFromRow(ActivityController<ScannerActivity> scanner, String name) {
        // Finds the row by its full text, which the name's last digit picks: "APEX_BLE_02" gives
        // "APEX_BLE_02 -70", "APEX_BLE_01" gives "APEX_BLE_01 -50". The named massager must not be
        // the connected one, since that row shows "Already connected" instead of a signal and
        // would not be found.
        int row = rows(scanner.get(), 2).indexOf(name + " -" + (name.endsWith("1") ? 50 : 70));
        ((RecyclerView) scanner.get().findViewById(R.id.scanner_list)).getChildAt(row).performClick();
        // Robolectric only marks a finished activity as finishing and does not run its lifecycle,
        // so the controller runs pause, stop and destroy here, before the next scanner opens.
        waitFor(scanner.get()::isFinishing);
        scanner.pause().stop().destroy();
    }

    /** The scan list's rows as "name signal", once it shows count of them. */
    static List<String> rows(ScannerActivity scanner, int count) {
        RecyclerView list = scanner.findViewById(R.id.scanner_list);
        // Waits for exactly count children, so the rows are bound before they are read.
        waitFor(() -> list.getChildCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getChildAt(i);
            // Joins name and signal with one space, the form the callers compare, e.g.
            // "APEX_BLE_02 -70" or "APEX_BLE_01 Already connected".
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_signal)).getText());
        }
        return rows;
    }

    @Test
    public void startsOnTheOperationScreen() {
        startApp();
        assertEquals("Massage", text(R.id.title_text));
        // Five minutes, the time a fresh massager reports; the time picker's position 4 is that
        // value, as positions count minutes from one.
        assertEquals("05 : 00", text(R.id.left_time_text));
        assertEquals(View.VISIBLE, mFragment.mBatteryImage.getVisibility());
        assertEquals(View.GONE, mFragment.mMoreImage.getVisibility());
        assertTrue(shows(mFragment.mDeviceImage, R.drawable.device_off));
        // Six pages, for mode values 0 to 5; STOP, value 6, has no page.
        assertEquals(6, mFragment.mModePicker.getAdapter().getItemCount());
        assertEquals(4, mFragment.mTimePicker.getSelectedItemPosition());
        // Strength position 1 is strength 1.
        assertEquals(1, mFragment.mStrengthPicker.getSelectedItemPosition());
        assertFalse(mFragment.mStartButton.isSelected());
    }

    @Test
    public void scanListsTheMassagersAndMarksTheConnectedOne() {
        inRange(MAC2, "APEX_BLE_02", -70);
        // OTHER_BAND is the strongest at -40, yet the list must hold two rows only, so it is
        // filtered out by name.
        inRange("C0:FF:EE:00:00:03", "OTHER_BAND", -40);
        startApp();
        // Connected before the scanner opens, so the first massager's row shows its state instead
        // of its signal.
        connect();
        List<String> rows = rows(openScanner().get(), 2);
        // Sorted so the check does not depend on the list's order.
        Collections.sort(rows);
        assertEquals(Arrays.asList("APEX_BLE_01 Already connected", "APEX_BLE_02 -70"), rows);
    }

    @Test
    public void tappingARowConnectsSavesTheMacAndCloses_thenAnotherRowSwitches() {
        SimulatedMassager second = inRange(MAC2, "APEX_BLE_02", -70);
        startApp();
        connectFromRow(openScanner(), "APEX_BLE_01");
        // The tapped massager's address is saved, which the reconnect button later uses.
        assertEquals(MAC, AppUtil.getLastDeviceMac(mApp));
        assertTrue(mMassager.isConnected());
        assertEquals("Already connected", popupText());
        assertTrue(shows(mFragment.mDeviceImage, R.drawable.device_off_neck));

        // Tapping the other row hands the link over: the new massager connects, the old one is
        // released and the saved address follows.
        connectFromRow(openScanner(), "APEX_BLE_02");
        assertTrue(second.isConnected());
        assertFalse(mMassager.isConnected());
        assertEquals(MAC2, AppUtil.getLastDeviceMac(mApp));
    }

    @Test
    public void reconnectFindsTheSavedMassager() {
        AppUtil.setLastDeviceMac(mApp, MAC);
        startApp();
        clickPopup(R.id.reconnect_button);
        // The HUD's message view is taken before waiting, as its dialog may be dismissed by the
        // time the wait ends.
        TextView hud = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        List<String> labels = new ArrayList<>();
        // The label is sampled on every poll because the found-device label can be replaced before
        // the end; the loop stops when the connected toast appears.
        waitFor(() -> {
            labels.add(hud.getText().toString());
            return "Already connected".equals(ShadowToast.getTextOfLatestToast());
        });
        assertTrue(labels.contains(mApp.getString(R.string.found_device_and_connect)));
        // The HUD closes once connected.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mMassager.isConnected());
    }

    @Test
    public void startWritesTheSettingsAndCountsDown_stopSendsStop() {
        connect();
        startApp();
        mFragment.mStartButton.performClick();
        // A selected button and one second gone from 05 : 00 show that the countdown ticks.
        waitFor(() -> mFragment.mStartButton.isSelected() && "04 : 59".equals(text(R.id.left_time_text)));
        List<String> commands = commands();
        // The settings go out in this order, mode, heat, strength, time, with the screen's
        // defaults: mode 0, no heat, strength 1, 5 minutes. Only the tail is checked.
        assertEquals(Arrays.asList("f2 00", "f4 00", "f3 01", "f7 05"), commands.subList(commands.size() - 4, commands.size()));

        mFragment.mStartButton.performClick();
        waitFor(() -> mMassager.mode() == SimulatedMassager.STOP);
        // Stop is the mode command with value 6, SimulatedMassager.STOP.
        assertEquals("f2 06", lastCommand());
        assertFalse(mFragment.mStartButton.isSelected());
        // The time left returns to the chosen time.
        assertEquals("05 : 00", text(R.id.left_time_text));

        // The stop is refused.
        mFragment.mStartButton.performClick();
        waitFor(() -> mFragment.mStartButton.isSelected());
        // Refused only once the start is confirmed, so the start's own writes still go through and
        // only the next stop gets a GATT failure.
        mMassager.refuse(0xf2);
        mFragment.mStartButton.performClick();
        assertNoCrash();
        // Even a refused stop leaves the button shown as stopped.
        assertFalse(mFragment.mStartButton.isSelected());
    }

    @Test
    public void choosingAModeSendsItAndResetsStrength() {
        connect();
        startApp();
        DiscreteScrollView picker = mFragment.mModePicker;
        // Tapping an off-centre page chooses it.
        picker.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The page moves to the centre.
        waitFor(() -> {
            RecyclerView.ViewHolder page = picker.findViewHolderForAdapterPosition(2);
            // The page's centre, (left + right) / 2, must match the picker's, width / 2, so left +
            // right is compared with the width within 2 px: a page from 340 to 740 in a 1080 wide
            // picker gives 0. The holder can be null while the page is off screen.
            return mMassager.mode() == 2 && "f3 01".equals(lastCommand()) && page != null
                    && Math.abs(page.itemView.getLeft() + page.itemView.getRight() - picker.getWidth()) <= 2;
        });
        // Exactly two writes, the mode and then the strength back to 1; connecting and starting
        // the screen wrote nothing.
        assertEquals(Arrays.asList("f2 02", "f3 01"), commands());
        // The adapter's current index follows the chosen page.
        assertEquals(2, ((OperationFragment.ModeAdapter) mFragment.mModePicker.getAdapter()).getCurrentIndex());

        // The strength reset after a mode is refused.
        mMassager.refuse(0xf3);
        // The refused strength write is still recorded, so four commands show it was sent after
        // mode 3.
        picker.findViewHolderForAdapterPosition(3).itemView.performClick();
        waitFor(() -> mMassager.mode() == 3 && commands().size() == 4);
        assertNoCrash();
    }

    @Test
    public void heatIsSentWhenTheWheelStops() {
        connect();
        startApp();
        View heat = mFragment.mHeatPicker;
        // Drags left by half the wheel's width; the massager's heat must match whichever item the
        // wheel stops on.
        drag(heat, -2 * heat.getWidth() / 4f, 0);
        waitFor(() -> mMassager.heat() == mFragment.mHeatPicker.getCurrentItem() && mMassager.heat() > 0);
        // One heat write only: items passed while dragging send nothing.
        assertEquals(1, commands().size());
    }

    @Test
    public void strengthFollowsTheWheel() {
        connect();
        startApp();
        // Dragging up by half the height moves the wheel past position 1.
        drag(mFragment.mStrengthPicker, 0, -mFragment.mStrengthPicker.getHeight() / 2f);
        // Read right after the drag; positions equal strength values.
        int strength = mFragment.mStrengthPicker.getSelectedItemPosition();
        assertTrue(strength > 1);
        waitFor(() -> mMassager.strength() == strength);
    }

    @Test
    public void timeFollowsTheWheelAndTheTimeLeft() {
        connect();
        startApp();
        drag(mFragment.mTimePicker, 0, -mFragment.mTimePicker.getHeight() / 2f);
        // Positions count minutes from one: position 7 is 8 minutes, shown as "08 : 00".
        int minutes = mFragment.mTimePicker.getSelectedItemPosition() + 1;
        assertTrue(minutes > 5);
        waitFor(() -> mMassager.minutes() == minutes && String.format("%02d : 00", minutes).equals(text(R.id.left_time_text)));

        // The time is refused: the time left keeps the massager's.
        mMassager.refuse(0xf7);
        // The refused write is still recorded, so a longer list proves the new time was sent.
        int sent = commands().size();
        drag(mFragment.mTimePicker, 0, -mFragment.mTimePicker.getHeight() / 2f);
        waitFor(() -> commands().size() > sent);
        assertNoCrash();
        assertEquals(String.format("%02d : 00", minutes), text(R.id.left_time_text));
    }

    @Test
    public void refreshOnStartsTheMassage_offStopsIt() {
        connect();
        startApp();
        mFragment.mRefreshButton.performClick();
        waitFor(() -> mFragment.mRefreshButton.isSelected() && "Refresh".equals(text(R.id.left_time_text)));
        // Refresh on is written first, then the same four settings as a start.
        assertEquals(Arrays.asList("f6 01", "f2 00", "f4 00", "f3 01", "f7 05"), commands());
        // The app's playing flag is on during refresh.
        assertTrue(talk().onPlaying.getValue());

        mFragment.mRefreshButton.performClick();
        waitFor(() -> !mFragment.mRefreshButton.isSelected() && mMassager.mode() == SimulatedMassager.STOP);
        // Indices 5 and 6 are the two writes after the first five: refresh off, then stop.
        assertEquals(Arrays.asList("f6 00", "f2 06"), commands().subList(5, 7));
        assertFalse(talk().onPlaying.getValue());

        // Refresh on is refused.
        mMassager.refuse(0xf6);
        mFragment.mRefreshButton.performClick();
        waitFor(() -> "f6 01".equals(lastCommand()));
        assertNoCrash();
        // A refused refresh leaves the button unselected.
        assertFalse(mFragment.mRefreshButton.isSelected());
    }

    @Test
    public void elderLockShutsDown_theMaskUnlocks() {
        connect();
        startApp();
        mFragment.mLockButton.performClick();
        confirm(R.string.lock_warn_msg);
        waitFor(() -> mMassager.locked() && !mMassager.isPoweredOn());
        // Locking writes the lock flag, then power off, value 5; the massager ends locked and off.
        assertEquals(Arrays.asList("f5 01", "f1 05"), commands());
        // Once it is off, the app tells the user to switch the massager on again.
        waitFor(() -> mApp.getString(R.string.restart_after_lock_msg).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Powering on completes any connection left pending, and connect() runs again.
        mMassager.switchOn();
        connect();
        // The app listens only once its 0x2902 write is done, so a status sent just then is lost.
        waitFor(() -> {
            mMassager.setBattery(60);
            // The lock flag in the notified state raises the mask.
            return mFragment.mLockMaskView.getVisibility() == View.VISIBLE;
        });
        // The mask's unlock button draws its image, so the user sees what to tap.
        assertTrue(mFragment.mBigLockButton.getBackground() instanceof BitmapDrawable);
        mFragment.mBigLockButton.performClick();
        confirm(R.string.unlock_warn_msg);
        waitFor(() -> !mMassager.locked() && mFragment.mLockMaskView.getVisibility() == View.GONE);
        // Unlocking writes lock value 0.
        assertEquals("f5 00", lastCommand());

        // The shutdown after a lock is refused.
        mMassager.refuse(0xf1);
        mFragment.mLockButton.performClick();
        confirm(R.string.lock_warn_msg);
        // The refused power-off is still recorded as the last write, after the lock that went
        // through.
        waitFor(() -> mMassager.locked() && "f1 05".equals(lastCommand()));
        assertNoCrash();
    }

    @Test
    public void shutdownPowersOffAndDisconnects() {
        connect();
        startApp();
        clickPopup(R.id.shutdown_button);
        confirm(R.string.shutdown_warn_msg);
        // The popup reads "Not connected" once the link is gone.
        waitFor(() -> !mMassager.isPoweredOn() && !talk().isConnected() && "Not connected".equals(popupText()));
        // Shutdown writes the power-off command alone.
        assertEquals(Arrays.asList("f1 05"), commands());
    }

    @Test
    public void notificationsShowTheMassagersState() {
        connect();
        startApp();
        waitFor(() -> {
            // Re-sent on every poll; 80 falls in the battery_2 band, 75 to 86.
            mMassager.setBattery(80);
            return shows(mFragment.mBatteryImage, R.drawable.battery_2) && shows(mFragment.mDeviceImage, R.drawable.device_on);
        });
        mMassager.setOnNeck(false);
        waitFor(() -> shows(mFragment.mDeviceImage, R.drawable.device_off_neck));

        // Changed on the massager itself: the pickers follow.
        for (byte[] command : new byte[][]{{(byte) 0xf4, 3}, {(byte) 0xf3, 9}, {(byte) 0xf7, 12}, {(byte) 0xf2, 4}, {(byte) 0xf5, 1}}) {
            // Each raw command goes through the app's link and blocks until done, so they reach
            // the massager in order; each accepted write notifies the new state back.
            talk().setParams(command).blockingGet();
        }
        // The pickers show what the massager reports: heat item 3, strength 9, time position 11
        // for 12 minutes, the lock mask, mode index 4.
        waitFor(() -> mFragment.mHeatPicker.getCurrentItem() == 3 && mFragment.mStrengthPicker.getSelectedItemPosition() == 9
                && mFragment.mTimePicker.getSelectedItemPosition() == 11 && mFragment.mLockMaskView.getVisibility() == View.VISIBLE
                && ((OperationFragment.ModeAdapter) mFragment.mModePicker.getAdapter()).getCurrentIndex() == 4);
        // The view model takes the notified values too; heat 3 is HIGH.
        assertEquals(HeatMode.HIGH, mFragment.mViewModel.getHeat());
        assertEquals(9, mFragment.mViewModel.getStrength());
    }

    @Test
    public void connectionLossResetsTheScreen() {
        connect();
        startApp();
        mFragment.mStartButton.performClick();
        waitFor(() -> mFragment.mStartButton.isSelected());
        // Drops the link while a massage runs.
        mMassager.dropLink();
        waitFor(() -> "Connection lost".equals(popupText()) && !mFragment.mStartButton.isSelected()
                && shows(mFragment.mDeviceImage, R.drawable.device_off));
        // The playing flag is cleared on a lost link.
        assertFalse(talk().onPlaying.getValue());
    }

    @Test
    public void withoutAConnectionTheButtonsOnlySaySo() {
        startApp();
        for (View button : new View[]{mFragment.mStartButton, mFragment.mRefreshButton, mFragment.mLockButton}) {
            // Cleared first so each click's own toast is read, not the previous button's.
            ShadowToast.reset();
            button.performClick();
            assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        }
        // The wheel still works without a link: position 9 shows 10 minutes, yet nothing is
        // written.
        mFragment.mTimePicker.setSelectedItemPosition(9);
        waitFor(() -> "10 : 00".equals(text(R.id.left_time_text)));
        assertTrue(commands().isEmpty());
        assertFalse(mFragment.mStartButton.isSelected());
    }

    @Test
    public void theSecondScreenHasStepButtonsAndModeButtons() {
        connect();
        // Built here and passed to startApp instead of the default operation screen.
        AoximOperationFragment aoxim = new AoximOperationFragment();
        startApp(aoxim);
        aoxim.timeAddButton.performClick();
        // One step up from 5 minutes.
        waitFor(() -> mMassager.minutes() == 6);
        aoxim.strengthMinusButton.performClick();
        // One step down from strength 1 writes 0.
        waitFor(() -> "f3 00".equals(lastCommand()));
        aoxim.knockButton.performClick();
        // Knock is mode 1, followed by the strength reset to 1; only the chosen mode button is
        // selected.
        waitFor(() -> mMassager.mode() == 1 && "f3 01".equals(lastCommand()));
        assertTrue(aoxim.knockButton.isSelected());
        assertFalse(aoxim.customButton.isSelected());

        // Its view rebuilt, as on a return from the back stack, the screen still works.
        mActivity.getSupportFragmentManager().beginTransaction().detach(aoxim).commitNow();
        mActivity.getSupportFragmentManager().beginTransaction().attach(aoxim).commitNow();
        // Waits until mDisposables is set before tapping the rebuilt buttons.
        waitFor(() -> aoxim.mDisposables != null);
        aoxim.physicalButton.performClick();
        // Physical therapy is mode 5.
        waitFor(() -> mMassager.mode() == 5);
        aoxim.mStartButton.performClick();
        waitFor(() -> aoxim.mStartButton.isSelected());
    }
}
