// Stand-in for the phone that runs the app: under Robolectric it does the host's part only. It
// grants the Bluetooth and location permissions and switches Bluetooth on as a user would, puts
// the simulated massager in range, starts the app's launcher activity, prints what the screen
// shows and writes a screenshot to target/screen.png. Not a test: run it with
//   mvn -B test -Dtest=Launcher
package com.evvirio.neckmassager.sim;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** What a user does before opening the app: allow the permissions, switch Bluetooth on. */
    public static void prepareHost() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** Runs the main looper until the condition holds; false when it didn't within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        new SimulatedMassager("C0:FF:EE:00:00:01", "APEX_BLE_01", -55).putInRange();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> false, 500);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== the operation screen");
        print(screen.findViewById(android.R.id.content), "");
        for (int id : new int[]{R.id.battery_image, R.id.device_image, R.id.more_image}) {
            ImageView icon = screen.findViewById(id);
            System.out.printf("header %s: %s%n", activity.getResources().getResourceEntryName(id),
                    icon.getVisibility() != View.VISIBLE ? "hidden" : icon.getDrawable() == null ? "empty" : "shown");
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /** Each visible text, with the id of the view that shows it. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.printf("%s%s: %s%n", indent, name, ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.printf("%s%s: image%s%n", indent, name, view.isSelected() ? " (selected)" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
