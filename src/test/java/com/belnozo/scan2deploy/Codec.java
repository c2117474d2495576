package com.belnozo.scan2deploy;

import com.belnozo.scan2deploy.fsm.DecodeStateLegacy;
import com.belnozo.util.CriptoUtils;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes profiles as the tools that make the barcodes do, with the public halves of the app's
 * keys (kept here) and the app's own IV and legacy cipher, read at run time.
 */
public final class Codec {
    /** the public half of R.string.key (v2 profiles) */
    static final String V2_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDChhMae4iWl/pIQD5mfgnQAeaJKgyed9Ii6lq3rX7KYI8ApQS/2Qv24reS5nd9hMSYygtnD9RgImpWNLHpQLWpyNbuiaU7KTGieXIe6idwtcPiBIixsGcZ69mQf2/RVtWBynkXAmBgz+KbMbYfjgfCHW0JeB04QJIdTxsA3N0D5wIDAQAB";
    /** the public half of R.string.key2 (encrypted Wi-Fi keys and passwords) */
    static final String WIFI_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs8Gm7nsnrOzETHoeKsHat+f7xAUqO9thQErAfSAquel7iVN6n8qiyxZGwVP+Suxgy8Tm7nGLFGtLdSO5iq8IJXyhbzGrpCh/RXPd+1U6pRsX4/kxZF+9V1mV5B1Ur96QXR7aq0442iFLwCaOCcqD2u1M+3/xO7RcormpB2yMa8LLKzrpTTxU8q0VKB/W7E9XgiNjrYp4EiJNIdw/jHuB+avdTa1nh2TismE+NNA/nyitaI3R3/rJrl1Co2gDnA8bNi8s7sMOcoh9LBicwL3Eb0cXSEGkQ9MxOL0J/+bDt99yPeHJ+lY7wAtMDiRemItqVEU0fZIVQuB7lYPK2YKckwIDAQAB";

    /** the public half of the stand-in device's key (CryptoManager; v3 profiles) */
    static final String DEVICE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5tgvzCFxaN3gXjG6fZTT8mqi6lIPnTGuAiRmKj7DoVtkzdZy7c5Ye+vPoKo3hnpHzIbJFmPiaYtVo+7sIl0DalHPgEwqkJ3WkMQSyn/GaKrAjXK/kHsu3xH6PKfNh2hPohHDnJ0f0gGbTvRjXYpraWmzp4B6+RGDnGFWIL3wbX9AlS5i7R4fDIJLaknUBNzl890Em7pUjrSX48SEuhDqrw/xWVFKKU56MXkryW90xBuMSQRLsXH89nMGOAEKhsP4N4hjVeAZ9nwVtS0AGLNI+bD+ZaIbyAQJBNVfn51X+tYc3m2Q6nZ0wGN47bc6WF7IlKUAozMFighVH7QyyVCPAQIDAQAB";

    private Codec() {
    }

    /** A profile that passes the padlock: valid until 2099. */
    public static JSONObject profile() throws Exception {
        return new JSONObject().put("padlock", new JSONObject().put("valid-until", "20991231235959"));
    }

    /** v2: deflate, AES/CBC with the app's IV, the AES key wrapped with the v2 RSA key, base64. */
    public static String v2(String json) throws Exception {
        return encrypt(json, 16, V2_PUBLIC_KEY);
    }

    /** v3: as v2, with a 32-byte AES key wrapped with the device's key (the stand-in CryptoManager's). */
    public static String v3(String json) throws Exception {
        return encrypt(json, 32, DEVICE_PUBLIC_KEY);
    }

    /** A value of app-config encrypted with version 3: deflate, RSA with the device's key, base64. */
    public static String v3Value(String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(DEVICE_PUBLIC_KEY, deflate(text)));
    }

    private static String encrypt(String json, int keySize, String publicKey) throws Exception {
        byte[] key = new byte[keySize];
        new SecureRandom().nextBytes(key);
        String iv = CriptoUtils.decodeToString(Host.string(R.string.iv));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        byte[] payload = aes.doFinal(deflate(json));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rsa(publicKey, key));
        out.write(payload);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[65536];
        return Arrays.copyOf(buffer, deflater.deflate(buffer));
    }

    /** v1: LZMA, then the legacy cipher of DecodeStateLegacy, base64. */
    public static String v1(String json) throws Exception {
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try (LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), bytes.length)) {
            out.write(bytes);
        }
        String type = ReflectionHelpers.getStaticField(DecodeStateLegacy.class, "CIPHER_TYPE");
        byte[] key = ReflectionHelpers.getStaticField(DecodeStateLegacy.class, "CIPHER_KEY");
        Cipher cipher = Cipher.getInstance(type);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, type));
        return Base64.getEncoder().encodeToString(cipher.doFinal(lzma.toByteArray()));
    }

    /** RSA/ECB/PKCS1 with one of the public keys above. */
    public static byte[] rsa(String publicKey, byte[] data) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** Legacy-format barcodes: an optional "~" + version, the part's index and the amount, data. */
    public static List<String> legacy(String version, String data, int amount) {
        List<String> parts = new ArrayList<>();
        for (String[] part : split(data, amount))
            parts.add(version + part[0] + amount + part[1]);
        return parts;
    }

    /** Current-format barcodes: "~" + version, the tag, index and amount, type 'a' or 's', data. */
    public static List<String> current(String version, char type, String data, int amount) {
        List<String> parts = new ArrayList<>();
        for (String[] part : split(data, amount))
            parts.add("~" + version + "63s2d9t" + part[0] + amount + type + part[1]);
        return parts;
    }

    private static List<String[]> split(String data, int amount) {
        List<String[]> parts = new ArrayList<>();
        int size = (data.length() + amount - 1) / amount;
        for (int i = 0; i < amount; i++)
            parts.add(new String[] {String.valueOf(i), data.substring(Math.min(data.length(), i * size), Math.min(data.length(), (i + 1) * size))});
        return parts;
    }
}
