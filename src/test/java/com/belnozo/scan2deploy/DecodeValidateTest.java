/*
 * Drives profiles through decoding and validation as the app receives them: scanned barcode parts
 * that Codec builds in the v1, v2 and v3 encodings, launch extras carrying data and its encoding
 * name, and saved data. Each end-to-end case launches the activity, feeds it input, then awaits
 * the validating line and then the done or failed line in the order the app logs them. Cases that
 * launch more than once pair each boot with a shutdown before the next boot. The last case skips
 * the activity and calls ValidateState.update directly to see which state each profile section
 * leads to.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.scan2deploy.fsm.ApplyState;
import com.belnozo.scan2deploy.fsm.CheckState;
import com.belnozo.scan2deploy.fsm.DeserializeState;
import com.belnozo.scan2deploy.fsm.NetworkConfigureState;
import com.belnozo.scan2deploy.fsm.NullPublisher;
import com.belnozo.scan2deploy.fsm.SelfUpdateState;
import com.belnozo.scan2deploy.fsm.SettingsState;
import com.belnozo.scan2deploy.fsm.ValidateState;
import com.belnozo.util.CriptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decode (v1, v2, v3 through the device's crypto service), parse and validate, from the app's own entry points.
 */
public class DecodeValidateTest extends HostTest {

    /**
     * Codec.profile builds a new object on each call, so every call here yields the same text: a
     * padlock valid until 2099 and nothing else. Decoded data is compared against this string.
     */
    private static String profile() throws Exception {
        return Codec.profile().toString();
    }

    @Test
    public void legacyV1BarcodeIsDecodedAndValidated() throws Exception {
        MainActivity activity = Host.launch().get();
        // An empty version gives legacy parts with no "~" prefix, and the base64 is split into 2
        // parts. Tracing Codec.legacy, each part is "" + index + "2" + chunk, so the first starts
        // with "02" and the second with "12".
        Host.scan(Codec.legacy("", Codec.v1(profile()), 2));
        // validating_data is awaited before done2 because the app logs it first.
        awaitLog(string(R.string.validating_data));
        awaitLog(string(R.string.done2));
        // Checked only after done2, by which point the decode message must already have been
        // logged.
        assertTrue(logged(string(R.string.data_decoded)));
        Host.awaitWaiting(activity);
    }

    @Test
    public void v2BarcodeOfAProfileOver8KiBIsDecodedAndValidated() throws Exception {
        Host.launch();
        // 2000 copies of ten digits make a notes field of 20,000 characters, so the JSON text is
        // well over 8 KiB (8,192 bytes) before Codec deflates it.
        String profile = Codec.profile().put("notes", String.join("", Collections.nCopies(2000, "0123456789"))).toString();
        // Split into 3 parts with ceiling-sized chunks: base64 of length n gives chunks of (n + 2)
        // / 3 characters, and the last chunk may be shorter.
        Host.scan(Codec.legacy("~02", Codec.v2(profile), 3));
        awaitLog(string(R.string.validating_data));
        awaitLog(string(R.string.done2));
    }

    @Test
    public void v3BarcodeIsDecodedByTheDeviceCryptoServiceAndDecodeQrDataFindsTheEncoding() throws Exception {
        MainActivity activity = Host.launch().get();
        // Current-format parts carry "~03", the fixed tag, the index, the count 2 and type 'a'. v3
        // wraps a 32-byte AES key with the device key, so this profile is decoded through the
        // device's crypto service.
        Host.scan(Codec.current("03", 'a', Codec.v3(profile()), 2));
        awaitLog(string(R.string.validating_data));
        awaitLog(string(R.string.done2));
        Host.awaitWaiting(activity);

        // Bare base64 with no barcode framing and a null third argument; the encoding must be
        // detected from the data alone, and the result map holds it under decodedType and the JSON
        // under decodedData.
        HashMap<String, String> v2 = CriptoUtils.decodeQrData(app(), Codec.v2(profile()), null);
        assertEquals("v2", v2.get("decodedType"));
        assertEquals(profile(), v2.get("decodedData"));
        HashMap<String, String> v1 = CriptoUtils.decodeQrData(app(), Codec.v1(profile()), null);
        assertEquals("v1", v1.get("decodedType"));
        assertEquals(profile(), v1.get("decodedData"));
    }

    @Test
    public void launchDataInEachEncodingAndSavedDataReachValidation() throws Exception {
        // LinkedHashMap keeps insertion order, so the encodings run as json, then v1, then v2.
        Map<String, String> encodings = new LinkedHashMap<>();
        encodings.put("json", profile());
        encodings.put("v1", Codec.v1(profile()));
        // wrapped in the data header and trailer, in lines, as a file of the profile holds it
        encodings.put("v2", Constants.getDataHeader() + "\n" + Codec.v2(profile()).replaceAll("(.{64})", "$1\n") + "\n" + Constants.getDataTrailer());
        // Each encoding gets its own boot and shutdown, and is launched with the data and its
        // encoding name as extras.
        for (Map.Entry<String, String> encoding : encodings.entrySet()) {
            Host.boot();
            Host.launch("data", encoding.getValue(), "encoding", encoding.getKey());
            awaitLog(string(R.string.validating_data));
            awaitLog(string(R.string.done2));
            Host.shutdown();
        }

        // The plain JSON arrives as the saved-data extra, with no encoding extra.
        Host.boot();
        Host.launch(MainActivity.SAVED_QR_DATA, profile());
        awaitLog(string(R.string.validating_data));
        awaitLog(string(R.string.done2));
    }

    @Test
    public void textThatIsNotJsonIsRefused() throws Exception {
        // An unterminated object cannot be parsed, so the bad-format message is expected instead
        // of a validation result.
        Host.launch("data", "{not json", "encoding", "json");
        awaitLog(string(R.string.cant_parse_bad_format));
    }

    @Test
    public void schemaViolationsShowTheirTrimmedMessagesAndStop() throws Exception {
        // Three violations in one profile: a string where auto-scan wants a Boolean, an action
        // outside the allowed pattern, and a string where port wants an Integer.
        JSONObject profile = Codec.profile()
                .put("global", new JSONObject().put("auto-scan", "yes").put("action", "dance"))
                .put("deployment", new JSONObject().put("port", "eighty"));
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.failed_strong));
        // Each message starts with the cross mark U+274C and names just the field, not its path
        // inside the profile. The first assertion passes the whole log as its failure message.
        assertTrue(Host.log().toString(), logged("\u274C auto-scan: expected type: Boolean, found: String"));
        assertTrue(logged("\u274C port: expected type: Integer, found: String"));
        assertTrue(logged("\u274C action: string [dance] does not match pattern ^(|none|close|reboot|reset|factory-reset|enterprise-reset|(intent:|android-app://).+)$"));
        // Validation stops at the failure, so done2 must never be logged.
        assertFalse(logged(string(R.string.done2)));
    }

    @Test
    public void oemconfigGivenAsTheTextFalseIsAccepted() throws Exception {
        JSONObject profile = Codec.profile().put("global", new JSONObject().put("oemconfig", "false"));
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.done2));
    }

    @Test
    public void padlockRefusesExpiredAndMalformedDatesAndAnotherKey() throws Exception {
        // Each row holds valid-until, the padlock key, and the message expected: a date in the
        // past, a date cut to four digits, and a well-formed future date with a key other than the
        // stored one.
        String[][] cases = {
                {"20200101000000", "", string(R.string.padlock_code_expired)},
                {"2099", "", string(R.string.padlock_date_malformed)},
                {"20991231235959", "other", string(R.string.padlock_mismatch)},
        };
        // The stored key the padlock key is compared with. "other" fails against it, and the final
        // run passes with the same "secret".
        new UserData(app()).setKey("secret");
        for (String[] padlock : cases) {
            Host.boot();
            // Built without Codec.profile, so every padlock carries an explicit key, even the
            // empty one.
            JSONObject profile = new JSONObject().put("padlock", new JSONObject().put("valid-until", padlock[0]).put("key", padlock[1]));
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(padlock[2]);
            awaitLog(string(R.string.failed_strong));
            Host.shutdown();
        }

        Host.boot();
        JSONObject profile = new JSONObject().put("padlock", new JSONObject().put("valid-until", "20991231235959").put("key", "secret"));
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.done2));
    }

    @Test
    public void aValidProfileGoesToTheStateItsSectionsCallFor() throws Exception {
        JSONObject network = new JSONObject().put("essid", "shop");
        // Each row is a section name, its value, and the state class update must return for a
        // profile holding only that section and the padlock. For example, an empty global section
        // leads to ApplyState.
        Object[][] routes = {
                {"network", network, NetworkConfigureState.class},
                {"additional-networks", new JSONArray().put(network), NetworkConfigureState.class},
                {"update-scan2deploy", new JSONObject().put("update-version", 99999), SelfUpdateState.class},
                {"settings", new JSONObject().put("auto-time", true), SettingsState.class},
                {"deployment", new JSONObject().put("host", "localhost"), CheckState.class},
                {"blobs", new JSONArray().put(new JSONObject().put("file", "/tmp/x").put("content", "eA==")), DeserializeState.class},
                {"global", new JSONObject(), ApplyState.class},
        };
        for (Object[] route : routes) {
            JSONObject profile = Codec.profile().put((String) route[0], route[1]);
            // The section name is the assertion message, so a failing row can be identified.
            // NullPublisher takes the publisher's place, and update runs once per profile without
            // launching the activity.
            assertEquals(route[0].toString(), route[2], new ValidateState(app(), new NullPublisher(), profile).update().getClass());
        }
    }
}
