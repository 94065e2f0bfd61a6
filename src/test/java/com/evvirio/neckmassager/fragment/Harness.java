package com.evvirio.neckmassager.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.MainActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.sim.Launcher;
import com.evvirio.neckmassager.sim.SimulatedMassager;
import com.evvirio.neckmassager.util.UI;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts each test on a fresh app with the simulated massager in range, not connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Harness {
    static final String MAC = "C0:FF:EE:00:00:01";
    final Application mApp = RuntimeEnvironment.getApplication();
    SimulatedMassager mMassager;
    MainActivity mActivity;
    OperationFragment mFragment;
    // Errors that reached no handler: on a phone each one ends the app.
    final List<Throwable> mCrashes = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // The app's singletons outlive a test.
        for (Class<?> type : new Class<?>[]{BleDeviceManager.class, BleDeviceTalk.class, RxPublisher.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        RxJavaPlugins.setErrorHandler(mCrashes::add);
        Launcher.prepareHost();
        mMassager = inRange(MAC, "APEX_BLE_01", -50);
    }

    static SimulatedMassager inRange(String mac, String name, int rssi) {
        SimulatedMassager massager = new SimulatedMassager(mac, name, rssi);
        massager.putInRange();
        return massager;
    }

    static void waitFor(BooleanSupplier condition) {
        assertTrue(Launcher.waitFor(condition, 10000));
    }

    /** Gives a failure a second to reach the app, then checks that it didn't end the app. */
    void assertNoCrash() {
        Launcher.waitFor(() -> !mCrashes.isEmpty(), 1000);
        assertEquals("[]", mCrashes.toString());
    }

    BleDeviceTalk talk() {
        return BleDeviceTalk.getInstance(mApp);
    }

    void startApp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mFragment = (OperationFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> mFragment.mPopup != null);
    }

    /** Starts the host with another operation screen, as the other flavor does. */
    void startApp(OperationFragment screen) {
        // A saved state keeps the host from adding its own screen.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, screen).commitNow();
        mFragment = screen;
        waitFor(() -> mFragment.mPopup != null);
    }

    /** Connects as a tap in the scan list does, and waits until the massager notifies. */
    void connect() {
        BleDeviceManager.getInstance(mApp).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        waitFor(() -> talk().isConnected() && mMassager.isNotifying());
    }

    /** The commands the massager received, as "f2 00". */
    List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (byte[] command : mMassager.received()) {
            commands.add(String.format("%02x %02x", command[0], command[1]));
        }
        return commands;
    }

    String lastCommand() {
        List<String> commands = commands();
        return commands.isEmpty() ? "" : commands.get(commands.size() - 1);
    }

    void clickPopup(int buttonId) {
        mFragment.mDeviceImage.performClick();
        mFragment.mPopup.getContentView().findViewById(buttonId).performClick();
    }

    String popupText() {
        return ((TextView) mFragment.mPopup.getContentView().findViewById(R.id.pop_bottom_text)).getText().toString();
    }

    /** Presses OK on the latest alert, after checking its message. */
    void confirm(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(message), String.valueOf(shadowOf(alert).getMessage()));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    boolean shows(ImageView image, int drawable) {
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(UI.readBitmap(mApp, drawable));
    }

    /** A finger drag by (dx, dy) pixels that stops before it lifts, so it doesn't fling. */
    static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x + dx * i / 12, y + dy * i / 12, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
