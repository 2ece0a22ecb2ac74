/*
 * Posts text to a URL through HttpURLConnection and returns the reply body. post() encrypts the
 * body first, sends it with a fixed length and 10-second connect and read timeouts, and accepts
 * only HTTP 200. It then decrypts the reply, but only if it encrypted the request. Every failure
 * is logged and returned as null. encrypt and decrypt share cipher(), which builds the key from
 * the string, so both ends must use the same key string.
 */
package com.jalnovio.t100.remote;

import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * HTTP POST for the account server. With a key, the body travels DES-encrypted and the answer
 * comes back the same way: DES/ECB/PKCS5Padding, the key made of the first 8 bytes (UTF-8) of the
 * key string (zero-padded if shorter), the cipher bytes sent as Base64 text (no line breaks).
 * Without a key (or body) the text goes as it is.
 */
public class HTTPUtil {
    private static final String TAG = "HTTPUtil";

    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 10 * 1000;

    private HTTPUtil() {}

    /**
     * Returns the answer's text (decrypted when a key is given), or null on any failure.
     */
    public static String post(String url, String body, String desKey) {
        String ret = null;
        HttpURLConnection conn = null;

        try {
            String out = body;
            // Encrypts only when both a body and a key are given. A null body with a key posts an
            // empty body and returns the reply undecrypted.
            if (body != null && desKey != null) {
                out = encrypt(body, desKey);
                // A failed encryption returns before any connection is opened, so nothing is sent.
                if (out == null) {
                    return null;
                }
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

            // A null body goes out as zero bytes. The fixed streaming length must equal the bytes
            // written, so it is taken from this same array.
            byte[] b = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(b.length);
            OutputStream ous = conn.getOutputStream();
            ous.write(b);
            ous.close();

            // Blocks until the server answers. A timeout or refused connection throws, and the
            // catch turns it into null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "post: " + url + ", http " + code);
                return null;
            }

            String resp = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
            // Same condition as the encryption step, so a reply is decrypted only when the request
            // was. A failed decrypt makes ret null.
            if (desKey != null && body != null) {
                resp = decrypt(resp, desKey);
            }
            ret = resp;
        } catch (Exception e) {
            Log.d(TAG, "post: " + url + ", " + e);
        } finally {
            if (conn != null) {
                // The finally block also runs on the early returns inside the try, so the
                // connection is always released once opened.
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * DES-encrypts text with the key, as Base64 text; null on failure.
     */
    public static String encrypt(String text, String desKey) {
        try {
            byte[] b = cipher(Cipher.ENCRYPT_MODE, desKey).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "encrypt: " + e);
        }
        return null;
    }

    /**
     * Decrypts the Base64 text encrypt() makes; null on failure.
     */
    public static String decrypt(String text, String desKey) {
        try {
            byte[] b = cipher(Cipher.DECRYPT_MODE, desKey).doFinal(Base64.decode(text.trim(), Base64.NO_WRAP));
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "decrypt: " + e);
        }
        return null;
    }

    private static Cipher cipher(int mode, String desKey) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Arrays.copyOf cuts or pads the UTF-8 bytes to exactly 8. For example, key strings
        // "abcdefgh1" and "abcdefgh2" share their first 8 bytes and so give the same key.
        byte[] key = Arrays.copyOf(desKey.getBytes(StandardCharsets.UTF_8), 8);
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher;
    }
}
