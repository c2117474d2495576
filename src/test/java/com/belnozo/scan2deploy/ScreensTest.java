/*
 * Checks the screens by launching MainActivity through Host and reading its views, its menu, its
 * toasts and the intents Robolectric records in place of really starting them. Input reaches the
 * app through Host.scan, through launch extras or through an activity result. Its outcome shows up
 * as log lines, and awaitLog waits for them. The one test that changes the process-wide
 * SYSTEM.BARCODE_SCANNER_TYPE sets the two-dimensional reader back in a finally block, so later
 * tests see it.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belnozo.decode.BarcodeManager;
import com.belnozo.decode.configuration.Formatting;
import com.belnozo.decode.configuration.KeyboardWedge;
import com.belnozo.decode.configuration.QRCode;
import com.belnozo.device.info.BarcodeScannerType;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.scan2deploy.fsm.WaitState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The screens: start screen, the device-owner request, the menu, and the barcode input.
 */
public class ScreensTest extends HostTest {

    /**
     * On a fresh device the toolbar shows the app name, the log list has no items and the lock
     * view is hidden; after a key is stored through UserData, the next launch shows the lock.
     */
    @Test
    public void startScreenShowsToolbarPromptEmptyLogAndLockOnlyWithStoredKey() throws Exception {
        MainActivity activity = Host.launch().get();
        assertEquals(string(R.string.app_name), ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanNowTextView).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.output)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());

        new UserData(app()).setKey("1234");
        assertEquals(View.VISIBLE, Host.launch().get().findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void withoutDeviceOwnerTheRequestScreenClosesTheAppOrOpensSettings() throws Exception {
        // Clearing Robolectric's device policy state leaves the app without a device owner, so
        // MainActivity asks for RequireDOActivity with startActivityForResult.
        ShadowDevicePolicyManager.reset();
        ActivityController<MainActivity> main = Host.launch();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(RequireDOActivity.class.getName(), request.getComponent().getClassName());

        // The request screen is built from the very intent MainActivity sent. Its factory reset
        // button opens the system Settings, and its close button finishes the screen.
        RequireDOActivity screen = Robolectric.buildActivity(RequireDOActivity.class, request).setup().get();
        screen.findViewById(R.id.buttonFactoryReset).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.buttonClose).performClick();
        assertTrue(screen.isFinishing());

        // receiveResult replays the closed screen's result code on the activity that asked, and
        // MainActivity is expected to finish in turn.
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void menuShowsVersionOpensAboutAndSharesTheLog() throws Exception {
        MainActivity activity = Host.launch().get();
        // Runs the work posted to the main looper before any menu item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);

        // The version item answers with a toast holding the version name and the revision code.
        toolbar.getMenu().performIdentifierAction(R.id.version, 0);
        assertEquals("ver1.40.1 (rev12599)", ShadowToast.getTextOfLatestToast());

        // The about item opens a view intent on the documentation page.
        toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals("https://docs.example/scan2deploy/README.md", shadowOf(activity).getNextStartedActivity().getDataString());

        // Sharing an empty log only shows a toast and starts nothing.
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Scan log is empty; nothing to share", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // An input in no accepted format writes the invalid-format line to the log, which gives
        // share something to send.
        Host.scan("12$$");
        awaitLog(string(R.string.invalid_bad_format));
        // Once the log has a line, share starts a chooser that wraps a send intent whose text
        // holds that line.
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.invalid_bad_format)));
    }

    /**
     * Barcode data passed in the launch intent under BARCODE_DATA is handled like a scan: the
     * first barcode Codec.legacy builds from a v2-encoded profile is acquired and decoded, and
     * then the app goes back to waiting.
     */
    @Test
    public void launchBarcodeDataAndTheCameraReaderResultAreHandledAsScans() throws Exception {
        String v2 = Codec.v2(Codec.profile().toString());
        MainActivity first = Host.launch(MainActivity.BARCODE_DATA, Codec.legacy("~02", v2, 1).get(0)).get();
        awaitLog(string(R.string.acquisition_complete));
        awaitLog(string(R.string.data_decoded));
        Host.awaitWaiting(first);

        // With a one-dimensional reader the scan prompt is hidden, and the camera button starts an
        // external reader for a result whose "data" extra is handled as a scan.
        SYSTEM.BARCODE_SCANNER_TYPE = BarcodeScannerType.ONE_DIMENSIONAL_READER;
        try {
            ActivityController<MainActivity> controller = Host.launch();
            MainActivity activity = controller.get();
            assertEquals(View.GONE, activity.findViewById(R.id.scanNowTextView).getVisibility());
            activity.findViewById(R.id.launchCamera_button).performClick();
            Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.belnozo.qrcodereader", reader.getComponent().getPackageName());

            shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("data", "12$$"));
            // The pause and resume follow the returned result, and afterwards the data is expected
            // in the log as an invalid-format scan.
            controller.pause().resume();
            awaitLog(string(R.string.invalid_bad_format));
        } finally {
            SYSTEM.BARCODE_SCANNER_TYPE = BarcodeScannerType.TWO_DIMENSIONAL_READER;
        }
    }

    /**
     * While MainActivity is in front, the keyboard wedge is off, the QR length limit is 9999 and
     * the suffix is a newline. Stopping the activity brings back the wedge, 7089 and a carriage
     * return. A fresh BarcodeManager is used to read each setting as it stands.
     */
    @Test
    public void whileWaitingTheScannerSettingsAreForcedAndLeavingRestoresThem() throws Exception {
        BarcodeManager device = new BarcodeManager();
        ActivityController<MainActivity> controller = Host.launch();
        assertFalse(new KeyboardWedge(device).enable.get());
        assertEquals(Integer.valueOf(9999), new QRCode(device).Length2.get());
        assertEquals("\n", new Formatting(device).labelSuffix.get());

        controller.pause().stop();
        assertTrue(new KeyboardWedge(device).enable.get());
        assertEquals(Integer.valueOf(7089), new QRCode(device).Length2.get());
        assertEquals("\r", new Formatting(device).labelSuffix.get());
    }

    @Test
    public void twoPartBarcodeShowsTheMaskThenDecodesAndABadOneIsRefused() throws Exception {
        MainActivity activity = Host.launch().get();
        // Codec.current splits a v2-encoded profile into two barcodes.
        List<String> parts = Codec.current("03", 'a', Codec.v2(Codec.profile().toString()), 2);

        // After the first part, the log holds a line for part 1 and a line for part 2, each with a
        // different mark.
        Host.scan(parts.get(0));
        awaitLog(string(R.string.barcode_acquired));
        assertTrue(logged("1 \u2714\uFE0F"));
        assertTrue(logged("2 \u274C"));

        // The second part completes acquisition, but decoding stops with the bad-encryption
        // message before the app returns to waiting.
        Host.scan(parts.get(1));
        awaitLog(string(R.string.acquisition_complete));
        awaitLog(string(R.string.decode_bad_encryption));
        Host.awaitWaiting(activity);

        // A malformed input after that is refused with the invalid-format message.
        Host.scan("~3?");
        awaitLog(string(R.string.invalid_bad_format));
        // the scanner broadcast is taken from this app alone
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(receiver -> (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0
                && receiver.intentFilter.hasAction(MainActivity.RECEIVED_FROM_SCANNER_ACTION)));
    }

    @Test
    public void abortBringsTheAppBackToWaiting() throws Exception {
        // With no active network the network step leaves the app stuck in WaitState, which keeps
        // the abort button up long enough to test it.
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JSONObject profile = Codec.profile().put("network", new JSONObject().put("essid", "shop"));
        MainActivity activity = Host.launch("data", profile.toString(), "encoding", "json").get();
        Host.await(() -> Host.state(activity) instanceof WaitState, 60);

        View abort = activity.findViewById(R.id.abort_button);
        assertEquals(View.VISIBLE, abort.getVisibility());
        assertEquals(string(R.string.abort), ((TextView) abort).getText().toString());
        // Clicking abort logs the aborted message, and the app goes back to waiting for a scan.
        abort.performClick();
        awaitLog(string(R.string.aborted_strong));
        Host.awaitWaiting(activity);
    }
}
