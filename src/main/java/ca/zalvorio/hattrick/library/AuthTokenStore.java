/*
 * Keeps one API token in a private SharedPreferences file, sealed with AES-GCM under a 256-bit key
 * that is generated on first use and stored in the same file. The stored form is Base64 of a
 * 12-byte random IV followed by the ciphertext and tag; retrieveAuthToken reverses this once, then
 * serves the in-memory copy. The public methods are synchronized on the class, so the cache and
 * the stored value change together. App.sAppContext must be set before any call, since each
 * preference access goes through it.
 */
package ca.zalvorio.hattrick.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ca.zalvorio.hattrick.App;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the API token of the signed-in user, encrypted with AES-GCM under a key of this install,
 * and in memory once read.
 */
public class AuthTokenStore {

    private static final String PREFS_NAME = "ca.zalvorio.hattrick.auth";
    private static final String KEY_KEY = "key";
    private static final String TOKEN_KEY = "token";
    /**
     * GCM nonce length in bytes, and also the offset at which the ciphertext starts in the stored
     * bytes.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Decrypted token for this process; null means not read yet, cleared, or nothing stored.
     */
    private static String sToken;

    private AuthTokenStore() {
    }

    public static synchronized String retrieveAuthToken() {
        // Only a read with no cached token touches storage; a stored value that fails to decode or
        // decrypt yields null and is tried again on the next call.
        if (sToken == null) {
            String stored = prefs().getString(TOKEN_KEY, null);
            if (stored != null) {
                try {
                    byte[] data = Base64.decode(stored, Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The IV is the first 12 bytes of data and the tag is 128 bits: a 20-byte
                    // token is stored as 12 + 20 + 16 = 48 bytes, and bytes 12 to 47 are
                    // decrypted.
                    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
                    sToken = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return sToken;
    }

    public static synchronized void encryptAndStoreAuthToken(String token) {
        if (token == null) {
            clearAuthToken();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each write, since GCM must not reuse a nonce under the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            // commit writes synchronously, so the sealed token is stored before the cache takes
            // the new value.
            prefs().edit().putString(TOKEN_KEY, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
            sToken = token;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void clearAuthToken() {
        sToken = null;
        prefs().edit().remove(TOKEN_KEY).commit();
    }

    /**
     * Returns the stored key, or creates, stores and returns a new 256-bit AES key when none
     * exists; clearing the token leaves the key in place for later writes.
     */
    private static SecretKeySpec key() throws GeneralSecurityException {
        String stored = prefs().getString(KEY_KEY, null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs().edit().putString(KEY_KEY, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    private static SharedPreferences prefs() {
        return App.sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
