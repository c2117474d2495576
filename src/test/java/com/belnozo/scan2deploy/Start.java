package com.belnozo.scan2deploy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import com.belnozo.scan2deploy.fsm.BarcodeState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric, as Android would (README, "Start"): MainActivity with
 * the extras -Dextra.NAME=VALUE (VALUE or @FILE), as device owner unless -Downer=false, each line of
 * -Dscan=FILE scanned; or -Dstart=service (S2dService) or -Dstart=broadcast:ACTION with the
 * extras. It runs until the app is back waiting (the service stopped) or -Dtimeout=SECONDS, then
 * prints the screen's log, the toasts and what the app started and sent. Not in the test run.
 */
public class Start extends HostTest {
    private boolean _left;

    private static Intent extras(Intent intent) throws Exception {
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            String value = property.getValue().toString();
            if (!key.startsWith("extra."))
                continue;
            if (value.startsWith("@"))
                value = new String(Files.readAllBytes(Paths.get(value.substring(1)))).trim();
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(key.substring(6), Boolean.parseBoolean(value));
            else
                intent.putExtra(key.substring(6), value);
        }
        return intent;
    }

    /** True once the automata has left waiting for a barcode and come back to it. */
    private boolean back(MainActivity activity) {
        boolean waiting = Host.state(activity) instanceof BarcodeState;
        _left |= !waiting;
        return activity.isFinishing() || (_left && waiting);
    }

    @Test
    public void start() throws Exception {
        int timeout = Integer.getInteger("timeout", 120);
        if ("false".equals(System.getProperty("owner")))
            ShadowDevicePolicyManager.reset();
        String start = System.getProperty("start", "activity");
        if (start.equals("service")) {
            ServiceController<S2dService> service = Robolectric.buildService(S2dService.class, extras(new Intent(Host.app(), S2dService.class)))
                    .create().startCommand(0, 1);
            Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), timeout);
            service.destroy();
        } else if (start.startsWith("broadcast:")) {
            Host.app().sendBroadcast(extras(new Intent(start.substring(10))));
            Host.await(() -> true, 1);
        } else {
            ActivityController<MainActivity> controller = Host.launch(extras(new Intent(Host.app(), MainActivity.class)));
            MainActivity activity = controller.get();
            boolean input = activity.getIntent().getExtras() != null && !activity.getIntent().getExtras().isEmpty();
            if (System.getProperty("scan") != null) {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("scan")))) {
                    Host.await(() -> activity.isFinishing() || Host.state(activity) instanceof BarcodeState, timeout);
                    Host.scan(line.trim());
                    input = true;
                }
            }
            if (input && ReflectionHelpers.getField(activity, "_automataThread") != null)
                Host.await(() -> back(activity), timeout);
        }
        print();
    }

    private static void print() {
        for (String line : Host.log())
            System.out.println("log: " + line);
        for (Toast toast : shadowOf(Host.app()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedActivity()) != null; )
            System.out.println("activity started: " + describe(intent));
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; )
            System.out.println("service started: " + describe(intent));
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
            System.out.println("broadcast sent: " + describe(intent));
    }

    private static String describe(Intent intent) {
        return intent.toUri(0) + (intent.getExtras() != null ? " " + intent.getExtras() : "");
    }
}
