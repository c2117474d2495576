package com.belnozo.scan2deploy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belnozo.device.info.BarcodeScannerType;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.scan2deploy.fsm.BarcodeState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric, as Android would (README, "Start"): MainActivity with
 * the extras -Dextra.NAME=VALUE (VALUE or @FILE) and the admin extras -Dadmin.NAME=VALUE, as
 * device owner unless -Downer=false, with a USB stick -Dusb=FOLDER; each line of -Dscan=FILE
 * scanned, each line of -Dcamera=FILE read by the camera reader, then the controls -Dpress=ID,...
 * pressed; or -Dstart=service (S2dService) or -Dstart=broadcast:ACTION with the extras. What the
 * app starts of its own (MainActivity, S2dService) then runs in turn. Each runs until the app is
 * back waiting (the service stopped) or -Dtimeout=SECONDS; then the screen's log, the toasts and
 * what the app started and sent are printed. Not in the test run.
 */
public class Start extends HostTest {
    private final int _timeout = Integer.getInteger("timeout", 120);
    private int _toasts;

    private static Intent extras(Intent intent) throws Exception {
        PersistableBundle admin = new PersistableBundle();
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            String value = property.getValue().toString();
            if (!key.startsWith("extra.") && !key.startsWith("admin."))
                continue;
            if (value.startsWith("@"))
                value = new String(Files.readAllBytes(Paths.get(value.substring(1)))).trim();
            if (key.startsWith("admin."))
                admin.putString(key.substring(6), value);
            else if (value.equals("true") || value.equals("false"))
                intent.putExtra(key.substring(6), Boolean.parseBoolean(value));
            else
                intent.putExtra(key.substring(6), value);
        }
        if (!admin.isEmpty())
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, admin);
        return intent;
    }

    /** True when the app is done or waits for a barcode. */
    private static boolean waiting(MainActivity activity) {
        return activity.isFinishing() || Host.state(activity) instanceof BarcodeState;
    }

    @Test
    public void start() throws Exception {
        if ("false".equals(System.getProperty("owner")))
            ShadowDevicePolicyManager.reset();
        if (System.getProperty("usb") != null)
            shadowOf(Host.app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(Host.stick(new File(System.getProperty("usb"))), true);
        if (System.getProperty("camera") != null)
            SYSTEM.BARCODE_SCANNER_TYPE = BarcodeScannerType.ONE_DIMENSIONAL_READER;
        String start = System.getProperty("start", "activity");
        try {
            Intent next;
            if (start.equals("service")) {
                next = extras(new Intent(Host.app(), S2dService.class));
            } else if (start.startsWith("broadcast:")) {
                Host.app().sendBroadcast(extras(new Intent(start.substring(10))));
                Host.await(() -> true, 1);
                next = print();
            } else {
                next = activity(extras(new Intent(Host.app(), MainActivity.class)), true);
            }
            // what the app started of its own runs in turn, as in a new process of the app
            while (next != null) {
                Host.shutdown();
                Host.restart();
                next = next.getComponent().getClassName().equals(S2dService.class.getName()) ? service(next) : activity(next, false);
            }
        } catch (AssertionError e) {
            print();
            throw e;
        } finally {
            Host.shutdown();
            SYSTEM.BARCODE_SCANNER_TYPE = BarcodeScannerType.TWO_DIMENSIONAL_READER;
        }
    }

    private Intent service(Intent intent) throws Exception {
        ServiceController<S2dService> service = Robolectric.buildService(S2dService.class, intent).create().startCommand(0, 1);
        Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), _timeout);
        service.destroy();
        return print();
    }

    /** Launches MainActivity, hands it the input (the first launch only) and waits until it is back. */
    private Intent activity(Intent intent, boolean first) throws Exception {
        ActivityController<MainActivity> controller = Host.launch(intent);
        MainActivity activity = controller.get();
        boolean input = activity.getIntent().getExtras() != null && !activity.getIntent().getExtras().isEmpty();
        if (first && System.getProperty("scan") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("scan")))) {
                Host.await(() -> waiting(activity), _timeout);
                Host.scan(line.trim());
                input = true;
            }
        }
        if (first && System.getProperty("camera") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("camera")))) {
                Host.await(() -> waiting(activity), _timeout);
                View camera = activity.findViewById(R.id.launchCamera_button);
                (camera.isShown() ? camera : activity.findViewById(R.id.launchCameraAgain_button)).performClick();
                Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
                controller.pause();
                shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("data", line.trim()));
                controller.resume();
                input = true;
            }
        }
        if (first && System.getProperty("press") != null)
            press(activity, System.getProperty("press").split(","));
        // the input handed over, the app either runs a profile until it waits again, or waits still
        Host.await(() -> true, 0);
        if (input && ReflectionHelpers.getField(activity, "_automataThread") != null)
            Host.await(() -> waiting(activity), _timeout);
        return print();
    }

    /**
     * Presses each control as a user taps it: an item of the toolbar's menu, or a button of the
     * screen on top (the device owner request, when MainActivity started it), once it shows.
     */
    private void press(MainActivity activity, String[] names) throws Exception {
        Host.await(() -> true, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        Activity top = activity;
        if (request != null && request.intent.getComponent().getClassName().equals(RequireDOActivity.class.getName()))
            top = Robolectric.buildActivity(RequireDOActivity.class, request.intent).setup().get();
        for (String name : names) {
            int id = Host.app().getResources().getIdentifier(name.trim(), "id", Host.app().getPackageName());
            Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
            if (toolbar != null && toolbar.getMenu().findItem(id) != null) {
                toolbar.getMenu().performIdentifierAction(id, 0);
            } else {
                View view = top.findViewById(id);
                Host.await(view::isShown, _timeout);
                view.performClick();
            }
            if (top != activity && top.isFinishing()) {
                shadowOf(activity).receiveResult(request.intent, shadowOf(top).getResultCode(), null);
                top = activity;
            }
        }
    }

    /**
     * Prints the log, the new toasts and what the app started and sent; returns the first of the
     * app's own MainActivity or S2dService that it started, null when none.
     */
    private Intent print() {
        Intent next = null;
        for (String line : Host.log())
            System.out.println("log: " + line);
        List<Toast> toasts = shadowOf(Host.app()).getShownToasts();
        for (; _toasts < toasts.size(); _toasts++)
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(_toasts)), "text"));
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + describe(intent));
            if (next == null && intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName()))
                next = intent;
        }
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            System.out.println("service started: " + describe(intent));
            if (next == null && intent.getComponent() != null && intent.getComponent().getClassName().equals(S2dService.class.getName()))
                next = intent;
        }
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
            System.out.println("broadcast sent: " + describe(intent));
        shadowOf(Host.app()).clearBroadcastIntents();
        return next;
    }

    private static String describe(Intent intent) {
        return intent.toUri(0) + (intent.getExtras() != null ? " " + intent.getExtras() : "");
    }
}
