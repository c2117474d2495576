/*
 * Collects one deployment payload that may be split over several scanned barcodes, then hands it
 * to a decoding state. Each scan is matched first against the current format and then against the
 * legacy one. The match yields a version, a zero-based index with a part count, and a chunk of
 * Base64-alphabet text stored in a slot for that index. When every slot is filled, the chunks are
 * joined and passed to DecodeState for version 2 or higher, or to DecodeStateLegacy otherwise.
 * Plain JSON input skips assembly and goes to ParseState.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.ScannerUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scan2Deploy
 * BarcodeState Class
 * This class is responsible for deciding what type of barcodes are being scanned
 **/
public class BarcodeState extends NullState {
    private static final int      LEGACY_VERSION     = -1;
    private static final int      MIN_MAJOR_VERSION  = 0;
    private static final int      MAX_MAJOR_VERSION  = 15;
    private static final int      MIN_MINOR_VERSION  = 0;
    private static final int      MAX_MINOR_VERSION  = 94;
    /**
     * Legacy form: an optional three-character prefix starting with a tilde, two characters of
     * index and count, then the payload.
     */
    private static final Pattern  BARCODE_PATTERN_LEGACY =
            Pattern.compile("^(~..)?(..)([A-Za-z0-9+\\/=]*)$");
    /**
     * Current form: a tilde and two version digits, a fixed marker, two to four digits of index
     * and count, a one-letter flag that is matched but never read, then the payload.
     */
    private static final Pattern  BARCODE_PATTERN =
            Pattern.compile("^(~[0-9][0-9])(63s2d9t)([0-9]{2,4})(a|s)([A-Za-z0-9+\\/=]*)$");

    private final String _message;
    /**
     * _masks marks which indexes have arrived, _parts holds their chunks and _version the format
     * of the set in progress. They start empty, so the first scan always resizes them.
     */
    private boolean[]    _masks   = {};
    private String[]     _parts   = {};
    private int          _version = LEGACY_VERSION;

    public BarcodeState(Context context, Publisher publisher, String message) {
        super(context, publisher);
        _message = message;
        
        SelfUpdateAppData selfUpdateAppData = new SelfUpdateAppData(context);

        // Enable the scanner and clear the self update flag
        Log.d("Scan2Deploy", "Checking Scanner settings");
        // Settings stashed here are restored in leave.
        ScannerUtils.stashScannerSettingsAndEnable();
        // Clears the self-update-in-progress flag every time this state is built, including
        // through Automata.reset.
        selfUpdateAppData.setSelfUpdateInProgress(false);
    }

    public BarcodeState(Context context, Publisher publisher) {
        this(context, publisher, null);
    }

    @Override
    public void enter() {
        if (_message != null && !_message.isEmpty()) {
            _publisher.publish(_message);
        }
        _publisher.show("");
        // Clears the inherited abort flag so an earlier abort does not carry into this round.
        _isAborted = false;
    }

    @Override
    public State handle(DataTypes dataType, String data) {
        Log.d("Scan2Deploy", "Handle in BarcodeState, triggered handle");
        // The base class gets the first say, and any state it returns wins over barcode handling.
        State next = super.handle(dataType, data);
        if (next != null) {
            return next;
        }

        if (dataType == DataTypes.INPUT) {
            Log.d("Scan2Deploy", "BarcodeState INPUT returns null");
            return null;
        }

        // Plain JSON data
        else if (dataType == DataTypes.DATA_JSON) {
            _publisher.publish("\r" + getContext().getString(R.string.handling_data));
            return new ParseState(getContext(), _publisher, data);
        }

        // Barcode data, current or legacy format
        Matcher m = BARCODE_PATTERN.matcher(data);
        if (!m.matches()) {
            m = BARCODE_PATTERN_LEGACY.matcher(data);
            // A legacy match is accepted only with no prefix or with a prefix decoding to at most
            // 2, e.g. "~01" gives 1. Anything else is reported as a bad format.
            if (!m.matches() || decodeVersion(m.group(1)) > 2) {
                _publisher.publish("\r" + getContext().getString(R.string.invalid_bad_format));
                return null;
            }
        }

        // Versions above 2 read index/count and payload from groups 3 and 5 of the current
        // pattern. Lower versions read groups 2 and 3, as laid out in the legacy pattern.
        int  version      = decodeVersion(m.group(1));
        // QR Code based logic
        String indexStr = version > 2 ? m.group(3) : m.group(2);
        String part     = version > 2 ? m.group(5) : m.group(3);

        if (indexStr == null) {
            _publisher.publish("\r" + getContext().getString(R.string.invalid_malformed));
            return null;
        }

        // The index is zero-based, so "13" gives index 1 of 3 and passes, while "33" fails index <
        // amount. Unparsable digits come back as -1 and also fail.
        HashMap<String, Integer> indexAndAmount = decodeIndexAndAmount(indexStr);
        int index = indexAndAmount.getOrDefault("index", LEGACY_VERSION);
        int amount = indexAndAmount.getOrDefault("amount", LEGACY_VERSION);

        if (index < 0 || amount < 0 || index >= amount) {
            _publisher.publish("\r" + getContext().getString(R.string.invalid_malformed));
            return null;
        }

        // A scan whose count or version differs from the set in progress discards all parts
        // gathered so far. A repeated index just overwrites its chunk.
        if (amount != _masks.length || _version != version) {
            // reset if masks are not compatible
            _masks = new boolean[amount];
            _parts = new String[amount];
            _version = version;
        }

        _masks[index] = true;
        _parts[index] = part;

        _publisher.publish("\b" + getContext().getString(R.string.barcode_acquired));
        _publisher.publish(formatMask());

        if (isCompleted()) {
            // finalize concatenate barcode parts
            _publisher.publish("\r" + getContext().getString(R.string.acquisition_complete));
            // Parts are joined in index order, whatever order they were scanned in.
            StringBuilder sb = new StringBuilder();
            for (String s : _parts) {
                sb.append(s);
            }
            String encodedData = sb.toString();
            // Outside enterprise mode, the joined text is also saved to the enterprise preferences
            // file under the encoded-data key.
            if (!S2dService.isEnterprise) {
                (new AppPreferences(_context, AppPreferences.File.ENTERPRISE)).put(AppPreferences.Enterprise.ENCODED_DATA_KEY, encodedData);
            }
            // Version 2 and up, e.g. 3 for "~03" or 256 for "~10", goes to DecodeState; -1 and 1
            // go to the legacy decoder.
            if (_version >= 2) {
                return new DecodeState(getContext(), _publisher, encodedData, _version);
            }
            return new DecodeStateLegacy(getContext(), _publisher, encodedData);
        }

        return null;
    }

    @Override
    public void leave() {
        ScannerUtils.restoreScannerSettings();
        super.leave();
    }

    /**
     * Packs the two digits as major times 256 plus minor, so "~03" gives 3 and "~10" gives 256. A
     * null prefix, as when the legacy pattern's optional group is absent, or one not starting with
     * a tilde yields -1.
     */
    private static int decodeVersion(String data) {
        if (data == null) {
            return LEGACY_VERSION;
        }

        char[] s = data.toCharArray();
        if (s[0] != '~') {
            return LEGACY_VERSION;
        }

        int major = decodeInteger(s[1]);
        int minor = decodeInteger(s[2]);

        return (major << 8) | minor;
    }

    /**
     * A four-character string gives a two-digit index and a two-digit count ("0312" is index 3 of
     * 12). Two or three characters give a one-digit index with the rest as count ("213" is index 2
     * of 13). Any other length leaves both at -1, which handle rejects.
     */
    private static HashMap<String, Integer> decodeIndexAndAmount(String indexAndAmount) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("index", LEGACY_VERSION);
        map.put("amount", LEGACY_VERSION);
        switch (indexAndAmount.length()) {
            // Two digits for the index, the rest for the amount
            case 4:
                map.put("index", stringToInt(indexAndAmount.substring(0, 2)));
                map.put("amount", stringToInt(indexAndAmount.substring(2)));
                break;

            // One digit for the index, the rest for the amount
            case 2:
            case 3:
                map.put("index", stringToInt(indexAndAmount.substring(0, 1)));
                map.put("amount", stringToInt(indexAndAmount.substring(1)));
                break;

            // Else log invalid length
            default:
                Log.d("Scan2Deploy", "Invalid length for index and amount string");
        }

        return map;
    }

    /**
     * Returns -1 instead of throwing on non-numeric text, so bad digits fall into the malformed
     * check in handle.
     */
    private static int stringToInt(String str) {
        int i = LEGACY_VERSION;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
            Log.e("Scan2Deploy", e.getMessage());
            e.printStackTrace();
        }
        return i;
    }

    /**
     * True only once every slot is marked. Here the masks always have at least one slot, because
     * handle requires 0 <= index < amount.
     */
    private boolean isCompleted() {
        for (boolean part : _masks) {
            if (!part) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one progress entry per part, numbered from 1, with a check mark for an acquired part
     * and a cross for a missing one.
     */
    private String formatMask() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _masks.length; i++) {
            boolean b = _masks[i];
            sb.append("\u01c1\u0399\u01c1\u0399\u01c1\u0399"); // Emoji Barcode
            sb.append(' ');
            sb.append(String.format(Locale.getDefault(), "%d", i + 1));
            sb.append(b ? " \u2714\uFE0F" : " \u274C"); // check mark when acquired, cross mark otherwise
            sb.append("    ");
        }
        return sb.toString();
    }

    /**
     * Converts a digit character to its value by offset from '0', e.g. '7' gives 7.
     */
    private static int decodeInteger(char c) {
        return c - '0';
    }
}
