/*
 * Exercises the app's network and settings handling on a Robolectric device in two ways. Some
 * tests run a whole JSON profile through Host.launch and wait for log lines. Others call
 * NetworkConfigureState or WaitState directly, with a Host.Recorder catching their messages, and
 * look at the state each update returns. The helpers seed the shadow WifiManager with saved
 * networks and a connection address before a run, then read the saved networks back keyed by bare
 * SSID. The one test that moves the default time zone restores it in a finally block, because that
 * setting is process-wide and outlives HostTest's per-test boot and shutdown.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.belnozo.scan2deploy.fsm.ErrorState;
import com.belnozo.scan2deploy.fsm.NetworkConfigureState;
import com.belnozo.scan2deploy.fsm.WaitState;
import com.belnozo.util.core.settings.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Wi-Fi networks, the wait for an address, and the device settings.
 */
public class NetworkSettingsTest extends HostTest {
    /**
     * Fetched when JUnit builds the test instance, which is before HostTest.boot runs; the helpers
     * below both seed and read networks through it.
     */
    private final WifiManager _wifi = app().getSystemService(WifiManager.class);

    /**
     * Keys each saved network by its SSID with the double quotes stripped, so "\"shop\"" is found
     * under shop; a later network with the same bare SSID replaces an earlier one in the map.
     */
    private Map<String, WifiConfiguration> configured() {
        Map<String, WifiConfiguration> networks = new HashMap<>();
        for (WifiConfiguration network : _wifi.getConfiguredNetworks())
            networks.put(network.SSID.replace("\"", ""), network);
        return networks;
    }

    /**
     * Saves a network that has only its SSID, quoted the way WifiConfiguration stores it, and
     * enables it without asking to connect, so the app finds it already configured when it starts.
     */
    private void addNetwork(String ssid) {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        _wifi.enableNetwork(_wifi.addNetwork(network), false);
    }

    /**
     * Makes the shadow WifiManager report a connection with this address; getByName on a dotted
     * literal parses it without any lookup.
     */
    private void connect(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(_wifi).setConnectionInfo(info);
    }

    /**
     * Builds one entry of a profile's network list; availability decides whether the entry is set
     * up in this run, as the first test shows with "always" and "staging" saved and
     * "after-staging" left out.
     */
    private static JSONObject network(String essid, String availability) throws Exception {
        return new JSONObject().put("essid", essid).put("availability", availability);
    }

    /**
     * With purge unset the app logs removing all networks, so "old" is gone. Five of the six
     * listed networks are saved, in profile order, and "later" is not. The wait then ends on the
     * address that connect faked, and the run goes on to its done message.
     */
    @Test
    public void networksAreConfiguredThenTheAppWaitsForAnAddressAndGoesOn() throws Exception {
        addNetwork("old");
        connect("192.168.1.23");
        // The vault key is RSA-encrypted with the app's Wi-Fi public key and base64-encoded, and
        // mode-key-encrypted flags it; the vault assertion expects the app to decrypt it back to
        // the plain key.
        String encryptedKey = Base64.getEncoder().encodeToString(Codec.rsa(Codec.WIFI_PUBLIC_KEY, "hidden-key".getBytes()));
        // The main network gives no mode, so it is expected to be saved as open (KeyMgmt.NONE);
        // its sleep-policy value 2 is expected as the string "2" in Settings.Global.
        JSONObject profile = Codec.profile()
                .put("network", new JSONObject().put("essid", "shop").put("sleep-policy", 2))
                .put("additional-networks", new JSONArray()
                        .put(network("office", "always").put("mode", "wpa2-psk").put("mode-key", "office-key"))
                        .put(network("corp", "always").put("mode", "wpa2-eap").put("eap-method", "peap")
                                .put("eap-phase2", "mschapv2").put("eap-identity", "clerk").put("eap-password", "pw"))
                        .put(network("fixed", "staging").put("ip-address", "10.0.0.5").put("ip-gateway", "10.0.0.1")
                                .put("proxy-host", "proxy.local").put("proxy-port", 3128).put("proxy-bypass-list", "*.local,intranet"))
                        .put(network("vault", "always").put("mode", "wpa2-psk").put("mode-key", encryptedKey).put("mode-key-encrypted", true))
                        .put(network("later", "after-staging")));
        // The profile arrives as launch extras with json encoding rather than as a scanned
        // barcode; awaitLog blocks until the wait state reports the address set by connect.
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.ip_address_is, "192.168.1.23"));

        assertTrue(logged(string(R.string.networks_remove_all)));
        assertTrue(logged(string(R.string.networks_configured) + ": shop, office, corp, fixed, vault"));
        Map<String, WifiConfiguration> networks = configured();
        assertFalse(networks.containsKey("old"));
        assertFalse(networks.containsKey("later"));
        assertTrue(networks.get("shop").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // Pre-shared keys are stored wrapped in double quotes, the form WifiConfiguration uses for
        // an ASCII passphrase.
        assertEquals("\"office-key\"", networks.get("office").preSharedKey);
        assertEquals("\"hidden-key\"", networks.get("vault").preSharedKey);
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, networks.get("corp").enterpriseConfig.getEapMethod());
        assertEquals("clerk", networks.get("corp").enterpriseConfig.getIdentity());
        assertEquals(3128, networks.get("fixed").getHttpProxy().getPort());
        // The profile gave only an address and gateway for this network, yet the address comes
        // back with a prefix of 24.
        assertEquals("10.0.0.5/24", networks.get("fixed").getStaticIpConfiguration().getIpAddress().toString());
        assertEquals("2", Settings.Global.getString(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY));
        // The run goes on past the address wait, so this waits for its last message before the
        // test ends.
        awaitLog(string(R.string.done2));
    }

    /**
     * With purge false, only saved networks whose SSID matches a listed one are removed and saved
     * again, so "old" survives; the SSID with a space and a percent sign shows up verbatim in both
     * log lines.
     */
    @Test
    public void withoutPurgeOnlyTheListedNetworksAreReplacedAndAdditionalNetworksAloneAreEnough() throws Exception {
        addNetwork("old");
        addNetwork("shop 50%");
        Host.Recorder recorder = new Host.Recorder();
        JSONObject profile = Codec.profile().put("network", network("shop 50%", "always").put("purge", false));
        // A single update call returns the next state directly; a WaitState here means the
        // configuration step succeeded, and the recorder stands in for the activity's log.
        assertTrue(new NetworkConfigureState(app(), recorder, profile).update() instanceof WaitState);
        assertTrue(recorder.has(string(R.string.networks_removed) + ": shop 50%"));
        assertTrue(recorder.has(string(R.string.networks_configured) + ": shop 50%"));
        assertTrue(configured().containsKey("old"));
        assertTrue(configured().containsKey("shop 50%"));

        // A profile with additional-networks and no network entry still configures, and because
        // purge is not set this time, "old" is removed.
        profile = Codec.profile().put("additional-networks", new JSONArray().put(network("office", "always")));
        assertTrue(new NetworkConfigureState(app(), recorder, profile).update() instanceof WaitState);
        assertTrue(configured().containsKey("office"));
        assertFalse(configured().containsKey("old"));
    }

    @Test
    public void aNetworkThatCannotBeConfiguredStopsWithItsMessage() throws Exception {
        Host.Recorder recorder = new Host.Recorder();
        // An IPv4 prefix can be at most 32, so 40 makes update return an ErrorState, and the
        // recorder holds the invalid-value message that names the prefix.
        JSONObject profile = Codec.profile().put("network", network("shop", "always").put("ip-address", "10.0.0.5").put("ip-prefix-length", 40));
        assertTrue(new NetworkConfigureState(app(), recorder, profile).update() instanceof ErrorState);
        assertTrue(recorder.has(string(R.string.invalid_value) + " prefix: 40"));
    }

    /**
     * With no active network the wait never sees an address. The first 119 updates return null,
     * which keeps the machine in this state, and the 120th gives up with an ErrorState and the
     * can't-get-address message.
     */
    @Test
    public void withoutConnectionTheWaitGivesUpAfterItsRetries() throws Exception {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.Recorder recorder = new Host.Recorder();
        WaitState wait = new WaitState(app(), recorder, Codec.profile());
        wait.enter();
        for (int i = 1; i < 120; i++)
            assertNull(wait.update());
        assertTrue(wait.update() instanceof ErrorState);
        assertTrue(recorder.has(string(R.string.cant_get_address)));
    }

    /**
     * Applies every settings key on a device whose model is the one held in SettingsManager's
     * MODEL_MEMOR_10 field, then boots again with an unknown zone and expects the run to fail on
     * that item.
     */
    @Test
    public void settingsAreAppliedAndAZoneOutsideTheSchemaFails() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // ShadowBuild.setModel sets Build.MODEL to the value read by reflection from that field,
        // so any model-dependent branch in the settings code takes that model's path.
        ShadowBuild.setModel(ReflectionHelpers.getStaticField(SettingsManager.class, "MODEL_MEMOR_10"));
        // The assertion parses this text with the same pattern and the US locale, so the alarm
        // manager's time is compared in epoch milliseconds rather than as text.
        String date = "Tue, 15 Nov 2033 08:12:31 GMT";
        try {
            JSONObject profile = Codec.profile().put("settings", new JSONObject()
                    .put("auto-time", true).put("auto-time-zone", "true").put("debug-bridge", true)
                    .put("lock-screen", false).put("status-bar", "false").put("usb-profile", "DATA")
                    .put("time-zone", "Europe/Rome").put("date-time", date));
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.applied_settings));

            // Boolean true is expected as "1" for auto-time and the debug bridge, while the string
            // "true" given for auto-time-zone is expected to leave it at "0".
            assertEquals("1", Settings.Global.getString(app().getContentResolver(), Settings.Global.AUTO_TIME));
            assertEquals("0", Settings.Global.getString(app().getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
            assertEquals("1", Settings.Global.getString(app().getContentResolver(), Settings.Global.ADB_ENABLED));
            // lock-screen false and status-bar "false" are expected to show up as the keyguard and
            // the status bar disabled in the test's HostDevicePolicyManager.
            assertTrue(HostDevicePolicyManager.keyguardDisabled);
            assertTrue(HostDevicePolicyManager.statusBarDisabled);
            assertEquals("Europe/Rome", TimeZone.getDefault().getID());
            assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime(), HostAlarmManager.time);
            assertTrue(logged(" \u2714\uFE0F date-time: " + date));
            // The USB profile goes out as a broadcast; the first broadcast that carries a "value"
            // extra is taken as that one, and DATA is expected there as the number 2.
            Intent usb = shadowOf(app()).getBroadcastIntents().stream()
                    .filter(intent -> intent.hasExtra("value")).findFirst().get();
            assertEquals(2, usb.getIntExtra("value", -1));
            awaitLog(string(R.string.done2));

            // Shutting down and booting again gives the second run a fresh device inside the same
            // test, as HostTest does between tests.
            Host.shutdown();
            Host.boot();
            profile = Codec.profile().put("settings", new JSONObject().put("time-zone", "Olympus"));
            Host.launch("data", profile.toString(), "encoding", "json");
            // The unknown zone is marked failed on its own line, and the whole run ends with the
            // failed message.
            awaitLog("\u274C time-zone: Olympus");
            awaitLog(string(R.string.failed_strong));
        } finally {
            // The run above moved the process-wide default to Europe/Rome, so the old zone is
            // restored even when an assertion throws.
            TimeZone.setDefault(zone);
        }
    }
}
