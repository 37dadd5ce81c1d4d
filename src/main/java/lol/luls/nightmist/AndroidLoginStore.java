/*
 * Keeps one saved username and password in private shared preferences, encrypted with AES-GCM
 * under a key held in the Android Keystore. save turns the pair into a small JSON object, encrypts
 * it, and stores the Base64 IV and ciphertext together as one JSON string under "ciphertext"; load
 * reverses those steps. Both paths get their cipher from cipher, which finds or creates the
 * keystore key and binds the alias as additional authenticated data. clear removes the stored blob
 * first and then deletes the key.
 */
package lol.luls.nightmist;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Android Keystore backed login vault; its AES key never leaves the secure keystore. */
public final class AndroidLoginStore implements SavedLogin.Store {
    /**
     * Names the keystore entry and is also the GCM additional data, so changing it makes every
     * existing blob undecryptable.
     */
    private static final String ALIAS = "lol.luls.nightmist.saved-login.v1";
    private final SharedPreferences prefs;

    public AndroidLoginStore(Context context) {
        // The application context is used, so a store kept by a long-lived service does not hold
        // on to the caller's context.
        prefs = context.getApplicationContext().getSharedPreferences("saved-login", Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing key when the alias is present. Otherwise it creates a 256-bit AES/GCM
     * key only when create is true, and throws when it is false, so decryption never runs under a
     * freshly made, wrong key.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before aliases can be queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IOException("Saved key missing");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encryption passes no IV, so the provider generates one and save reads it back with
        // getIV; decryption must supply the stored IV with a 128-bit tag length.
        if (mode == Cipher.ENCRYPT_MODE) cipher.init(mode, key(true));
        else cipher.init(mode, key(false), new GCMParameterSpec(128, iv));
        // The same additional data must be fed in both modes before doFinal, or the GCM tag check
        // fails on decrypt.
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    @Override public JSONObject load() throws Exception {
        String raw = prefs.getString("ciphertext", null);
        // No saved login yields null rather than an exception.
        if (raw == null) return null;
        JSONObject wrapped = Json.parse(raw);
        // A missing key, altered data or wrong IV makes this throw, and the exception reaches the
        // caller.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Base64.decode(wrapped.getString("iv"), Base64.NO_WRAP))
                .doFinal(Base64.decode(wrapped.getString("data"), Base64.NO_WRAP));
        // The decrypted bytes are zeroed in finally even when parsing throws.
        try { return Json.parse(new String(plain, StandardCharsets.UTF_8)); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public void save(String username, String password) throws Exception {
        byte[] plain = Json.obj("username", username, "password", password)
                .toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, null);
            JSONObject wrapped = Json.obj(
                    "iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
                    "data", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
            // commit writes synchronously and reports failure, which becomes an IOException; the
            // plaintext buffer is zeroed in finally either way.
            if (!prefs.edit().putString("ciphertext", wrapped.toString()).commit()) throw new IOException("Vault save failed");
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public void clear() throws Exception {
        // Preferences are cleared before the key is deleted; if clearing fails the key stays and
        // the blob remains readable.
        if (!prefs.edit().clear().commit()) throw new IOException("Vault removal failed");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Once the key is gone, the next save creates a new one.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }
}
