/*
 * Turns a Base64 string from a scanned code into plain text in three stages: Base64 decoding,
 * symmetric decryption with a built-in key and cipher name, and LZMA decompression. As a state of
 * the machine, the constructor clears stored self-update data and restores scanner settings,
 * enter() shows the abort control and a progress line, and update() runs decode() and moves to
 * ParseState on success or ErrorState on failure. decode() is static and reports the failing stage
 * to the publisher with a "\r"-prefixed message, so it overwrites the progress line. On success it
 * also flags the enterprise preferences as a stager deployment.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.ScannerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.tukaani.xz.LZMAInputStream;

/**
 * Decode state (legacy).
 */
public class DecodeStateLegacy
    extends NullState
{
    /**
     * Cipher algorithm type.
     */
    private static final String CIPHER_TYPE = CriptoUtils.decodeToString("eGke");

    /**
     * Cipher key.
     */
    private static final byte[] CIPHER_KEY = CriptoUtils.decode("o7NTFioT0HSbbpf0lDd41x4NxSpHYtnRPEiG7QrQJTA=");

    /**
     * Data chunk size, for I/O.
     */
    private static final int BUFFER_SIZE = 4096;


    /**
     * Base64'ed encrypted and compressed data.
     */
    private final String _data;
    /**
     * Self-update app data.
     */
    private final SelfUpdateAppData _selfUpdateAppData;


    /**
     * Constructor.
     *
     * @param context Application context.
     * @param publisher Publisher pointer.
     * @param data Base64'ed encrypted compressed data.
     */
    public DecodeStateLegacy(Context context, Publisher publisher, String data) {
        super(context, publisher);
        _data = data;
        _selfUpdateAppData = new SelfUpdateAppData(context);

        // Self-update data is cleared at construction, before enter() or update() run, so it is
        // reset even if this state is never updated.
        _selfUpdateAppData.clearAll();
        ScannerUtils.restoreScannerSettings();
    }


    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.decoding_data));
    }


    @Override
    public State update() {
        // Any non-null state from NullState.update() takes over, so decoding only runs when the
        // parent has nothing to hand off.
        State state = super.update();
        if (state != null) {
            return state;
        }

        // decode() has already published its own failure message, so ErrorState gets no JSON and
        // an empty text; nothing has been parsed at this point.
        String encoded = decode(getContext(), _publisher, _data);
        if (encoded == null) {
            return new ErrorState(getContext(), _publisher, null, "");
        }

        return new ParseState(getContext(), _publisher, encoded);
    }


    /**
     * Decrypts and decompresses an encrypted string.
     *
     * @param context Application context.
     * @param publisher UI pointer.
     * @param data Encrypted string.
     *
     * @return {@link String}, null if unable to decode.
     */
    public static String decode(Context context, Publisher publisher, String data) {
        byte[] encoded;

        // Decode from base64

        try {
            // Malformed Base64 input throws IllegalArgumentException, which is reported as a bad
            // encoding.
            encoded = Base64.decode(data, Base64.DEFAULT);

        } catch (IllegalArgumentException e) {
            Log.e("Scan2Deploy", "illegal argument exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_bad_encoding));
            return null;
        }

        // Decrypt payload

        try {
            // The same CIPHER_TYPE string names both the key algorithm and the cipher
            // transformation, and init gets no IV, so the transformation must be one that needs
            // none.
            SecretKeySpec spec = new SecretKeySpec(CIPHER_KEY, CIPHER_TYPE);
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, spec);

            // Any failure here, such as a wrong key or bad padding, falls into the generic catch
            // and is reported as bad encryption.
            encoded = cipher.doFinal(encoded);

        } catch (Exception e) {
            Log.e("Scan2Deploy", "exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_bad_encryption));
            return null;
        }

        // Decompress payload

        byte[] decoded;

        try {
            // Both streams are closed by try-with-resources; LZMAInputStream reads its header from
            // the input, so corrupt or truncated data surfaces as an IOException.
            try (LZMAInputStream inputStream = new LZMAInputStream(new ByteArrayInputStream(encoded));
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                int read = 0;
                byte[] bytes = new byte[BUFFER_SIZE];

                // read() returns -1 only at end of stream; for example a 10000-byte result arrives
                // as reads of 4096, 4096 and 1808 bytes.
                while ((read = inputStream.read(bytes, 0, BUFFER_SIZE)) != -1) {
                    outputStream.write(bytes, 0, read);
                }

                decoded = outputStream.toByteArray();
            }

        } catch (IOException e) {
            Log.e("Scan2Deploy", "i/o exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_malformed));
            return null;

        } catch (Exception e) {
            // Other exceptions raised while decompressing get the same malformed-data message as
            // I/O errors.
            Log.e("Scan2Deploy", "exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_malformed));
            return null;
        }

        // The decompressed bytes are taken to be UTF-8 text.
        String s = new String(decoded, StandardCharsets.UTF_8);

        // Mark this context as stager-based

        new AppPreferences(context, AppPreferences.File.ENTERPRISE)
            .put(AppPreferences.Enterprise.IS_STAGER_DEPLOYMENT, true);

        // Return payload as string

        publisher.publish("\r" + context.getString(R.string.data_decoded));
        // Because decode() is public and static, the stager flag is written on every successful
        // decode, whether it is called from update() or directly.
        return s;
    }
}
