package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.belnozo.interfaces.device.ICryptoManager;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.ScannerUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decode state.
 */
public class DecodeState
    extends NullState
{
    /**
     * Data chunk size, for I/O.
     */
    private static final int BUFFER_SIZE = 8192;

    public static final String CRYPTO_SERVICE = "crypto_manager";

    // RSA interface via IPC wrapper
    private static ICryptoManager mCryptoManager;

    /**
     * Base64'ed encrypted and compressed data.
     */
    private final String _data;
    /**
     * Encryption algorithm version.
     */
    private final int _version;


    /**
     * Constructor.
     *
     * @param context Application context.
     * @param publisher Publisher pointer.
     * @param data Base64'ed encrypted compressed data.
     * @param version Encryption algorithm version.
     */
    public DecodeState(Context context, Publisher publisher, String data, int version) {
        super(context, publisher);
        _data = data;
        _version = version;

        new SelfUpdateAppData(context)
            .clearAll();

        ScannerUtils.restoreScannerSettings();
    }


    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.decoding_data));
    }


    @Override
    public State update() {
        State state = super.update();
        if (state != null) {
            return state;
        }

        String encoded = decode(getContext(), _publisher, _data, _version);
        if (encoded == null) {
            return new ErrorState(getContext(), _publisher, null, "");
        }

        return new ParseState(getContext(), _publisher, encoded);
    }


    /**
     * Decrypts and decompresses an encrypted string.
     *
     * @param context Application context.
     * @param data Encrypted string.
     * @param version Encryption algorithm version.
     *
     * @return {@link String}, null if unable to decode.
     */
    public static String decodeString(Context context, String data, int version) {
        byte[] bytes;

        // Decode from base64

        try {
            bytes = Base64.decode(data, Base64.DEFAULT);

        } catch (IllegalArgumentException e) {
            Log.e("Scan2Deploy", "illegal argument exception", e);
            return null;
        }

        // Decrypt headless payload

        try {
            bytes = (version==2)
                ? rsaDecryptLegacy(context, bytes)
                : rsaDecrypt(bytes);

        } catch (Exception e) {
            Log.e("Scan2Deploy", "exception", e);
            return null;
        }

        if (bytes == null) {
            Log.e("Scan2Deploy", "Unable to decode string: " + data);
            return null;
        }

        // Decompress payload

        int read;
        byte[] chunk = new byte[BUFFER_SIZE];
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, 0, bytes.length);
            do {
                read = inflater.inflate(chunk);
                inflated.write(chunk, 0, read);
            } while (read > 0 && !inflater.finished());

        } catch (DataFormatException e) {
            Log.e("Scan2Deploy", "i/o exception", e);
            return null;
        } finally {
            inflater.end();
        }

        // Return payload as string

        return new String(inflated.toByteArray(), StandardCharsets.UTF_8);
    }


    /**
     * Decrypts and decompresses an encrypted string.
     *
     * @param context Application context.
     * @param publisher UI pointer.
     * @param data Encrypted string.
     * @param version Encryption algorithm version.
     *
     * @return {@link String}, null if unable to decode.
     */
    public static String decode(Context context, Publisher publisher, String data, int version) {
        int keyLength = (version==2) ? 128 : 256;
        byte[] encryptedKey, payload, raw;

        // Decode from base64
        // Create AES key and payload arrays

        try {
            raw = Base64.decode(data, Base64.DEFAULT);
            encryptedKey = (raw.length >= keyLength) ? Arrays.copyOfRange(raw, 0, keyLength) : new byte[0];
            payload = (raw.length > keyLength) ? Arrays.copyOfRange(raw, keyLength, raw.length) : new byte[0];

        } catch (IllegalArgumentException e) {
            Log.e("Scan2Deploy", "illegal argument exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_bad_encoding));
            return null;
        }

        // Decrypt payload

        try {
            payload = (version==2)
                ? aesDecrypt(context, payload, rsaDecryptLegacy(context, encryptedKey))
                : aesDecrypt(context, payload, rsaDecrypt(encryptedKey));

        } catch (Exception e) {
            Log.e("Scan2Deploy", "exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_bad_encryption));
            return null;
        }

        int read;
        byte[] chunk = new byte[BUFFER_SIZE];
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();

        // Decompress payload

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(payload, 0, payload.length);
            do {
                read = inflater.inflate(chunk);
                inflated.write(chunk, 0, read);
            } while (read > 0 && !inflater.finished());

        } catch (DataFormatException e) {
            Log.e("Scan2Deploy", "i/o exception", e);
            publisher.publish("\r" + context.getString(R.string.decode_malformed));
            return null;
        } finally {
            inflater.end();
        }

        // Return payload as string

        String result = new String(inflated.toByteArray(), StandardCharsets.UTF_8);
        publisher.publish("\r" + context.getString(R.string.data_decoded));
        return result;
    }


    /**
     * Decrypts a headless payload.
     *
     * @param payload Payload.
     *
     * @return Decrypted payload, null if error.
     */
    private static byte[] rsaDecrypt(byte[] payload) throws Exception
    {
        // Use reflection to get IPC access to the key decryption service

        Class clazz = Class.forName("android.os.ServiceManager");
        Method method = clazz.getMethod("getService", String.class);

        if (method == null) {
            return null;
        }

        // Get a reference to the key decryption service

        IBinder binder = (IBinder) method.invoke(clazz, CRYPTO_SERVICE);

        if (binder == null) {
            return null;
        }

        mCryptoManager = ICryptoManager.Stub.asInterface(binder);

        if (mCryptoManager == null) {
            return null;
        }

        // Turn payload back to base64'ed string for the service

        String encoded = Base64.encodeToString(payload, Base64.DEFAULT);

        // Decrypt the data

        encoded = mCryptoManager.decryptWiFiPassword(encoded);
        if (encoded == null) {
            return null;
        }

        // Return decoded payload

        return Base64.decode(encoded, Base64.DEFAULT);
    }


    /**
     * Decrypts a headless payload (legacy).
     *
     * @param context Application context.
     * @param payload Payload.
     *
     * @return Decrypted payload, null if error.
     */
    private static byte[] rsaDecryptLegacy(Context context, byte[] payload)
        throws Exception
    {
        // Get some key material

        byte[] key = Base64.decode(CriptoUtils.decodeToString(context.getString(R.string.key)), Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

        // Do the RSA decryption

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(payload);
    }


    /**
     * Decrypts a payload.
     *
     * @param context Application context.
     * @param payload Payload.
     * @param key Decryption key.
     *
     * @return Decrypted payload, null if error.
     */
    private static byte[] aesDecrypt(Context context, byte[] payload, byte[] key)
        throws Exception
    {
        // Get some key material

        String iv = context.getString(R.string.iv);
        iv = CriptoUtils.decodeToString(iv);

        // Do the AES decryption

        Cipher cipher = Cipher.getInstance("AES/CBC/pkcs5padding");
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        IvParameterSpec param = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, spec, param);

        return cipher.doFinal(payload);
    }
}
