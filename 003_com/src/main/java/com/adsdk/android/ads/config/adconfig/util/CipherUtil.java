package com.adsdk.android.ads.config.adconfig.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public abstract class CipherUtil {

    private static final String TAG = "CipherUtil";
    public static final SecureRandom random = new SecureRandom();

    /**
     * config data use aes/gcm/no-padding to encrypt
     *
     * @param context context required for key derivation
     * @param data    String data which will be encrypted
     */
    public static String encrypt(Context context, String data) {
        try {
            if (data == null || data.isEmpty()) {
                Logger.log(TAG, "Encrypt: Input data is null or empty");
                return null;
            }
            // Must match the "kid" written into the envelope below, because decrypt derives its
            // key from that field.
            SecretKey secretKey = deriveKey(context, "v1"); // kid
            if (secretKey == null) {
                Logger.log(TAG, "Encrypt: AES key derivation failed");
                return null;
            }


            // 12 bytes is the standard GCM nonce size. A fresh random nonce is drawn on every
            // call, because reusing a nonce under the same key breaks GCM.
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);


            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            byte[] plain = data.getBytes(StandardCharsets.UTF_8);
            byte[] out = cipher.doFinal(plain);


            // doFinal returns the ciphertext followed by the 16-byte tag. For example, 20 input
            // bytes give 36 output bytes: 20 ciphertext and 16 tag.
            int tagLen = 16; // 128-bit
            byte[] ciphertext = Arrays.copyOf(out, out.length - tagLen);
            byte[] tag = Arrays.copyOfRange(out, out.length - tagLen, out.length);


            // No "alg" field is written; isEnvelope treats a missing alg as AES-GCM.
            JSONObject env = new JSONObject();
            env.put("enc", 1);
            env.put("kid", "v1");
            env.put("iv", Base64.encodeToString(nonce, Base64.NO_WRAP));
            env.put("data", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            env.put("tag", Base64.encodeToString(tag, Base64.NO_WRAP));
            return env.toString();
        } catch (Exception e) {
            Logger.log(TAG, "Encryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * config data use aes/gcm/no-padding to decrypt
     *
     * @param context context required for key derivation
     * @param text    envelope JSON which will be decrypted
     */
    public static String decrypt(Context context, String text) {
        // Returns null on any failure: empty input, bad JSON, a non-envelope, no key, or a failed
        // tag check.
        try {
            if (text == null || text.isEmpty()) {
                Logger.log(TAG, "Decrypt: Input data is null or empty");
                return null;
            }
            JSONObject env = new JSONObject(text);
            if (!isEnvelope(env)) {
                Logger.log(TAG, "Decrypt: Input data is not an AES-GCM envelope");
                return null;
            }
            // A missing kid defaults to "v1", the only id that encrypt writes.
            String kid = env.optString("kid", "v1");
            SecretKey secretKey = deriveKey(context, kid);
            if (secretKey == null) {
                Logger.log(TAG, "Decrypt: AES key derivation failed");
                return null;
            }


            byte[] nonce = Base64.decode(env.getString("iv"), Base64.DEFAULT);
            byte[] ciphertext = Base64.decode(env.getString("data"), Base64.DEFAULT);
            // Without a "tag" field, "data" must already hold the ciphertext with the tag
            // appended, which is what Cipher expects.
            byte[] combined = ciphertext;
            if (env.has("tag")) {
                byte[] tag = Base64.decode(env.getString("tag"), Base64.DEFAULT);
                combined = concat(ciphertext, tag);
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            // A wrong key, a wrong nonce or altered data fails the tag check and throws here.
            byte[] plain = cipher.doFinal(combined);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(TAG, "Decryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if the data is envelope
     *
     * @param data String data which will be checked.
     */
    public static boolean isEnvelope(String data) {
        if (data == null || data.isEmpty()) return false;
        try {
            JSONObject obj = new JSONObject(data);
            return isEnvelope(obj);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * check envelope data
     *
     * @param obj parsed JSON which will be checked
     */
    public static boolean isEnvelope(JSONObject obj) {
        if (obj == null) return false;
        int enc = obj.optInt("enc", 0);
        if (enc != 1) return false;
        String alg = obj.optString("alg", "");
        // Accepts enc == 1 with both iv and data present, when alg is absent or "AES-GCM" in any
        // case. The tag field is optional.
        if (!obj.has("alg") || "AES-GCM".equalsIgnoreCase(alg)) {
            if (obj.has("iv") && obj.has("data")) return true;
        }
        return false;
    }

    /**
     * merge two buffer
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * Derive the key by SHA-256 over a fixed label, the native secret part, the appId and kid,
     * then use first 128 bits as AES key
     *
     * @param context must be non-null
     * @param kid     key id
     */
    public static SecretKey deriveKey(Context context, String kid) {
        // Every failure returns null, which callers treat as a failed derivation.
        if (null == context) {
            return null;
        }
        try {
            byte[] secretPart = ConfigKeyNative.getSecretPart();
            if (secretPart == null) return null;
            if (secretPart.length == 0) return null;

            // The key depends on the app id, so data encrypted under one app id does not decrypt
            // under another.
            String ctx = OxAdSdkManager.getInstance().getAppId();
            if (TextUtils.isEmpty(ctx)) return null;

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("ox-config-key".getBytes(StandardCharsets.UTF_8)); // PUBLIC
            // The zero bytes separate the parts, so appId "ab" with kid "c" hashes differently
            // from appId "a" with kid "bc".
            md.update((byte) 0);
            md.update(secretPart);
            md.update((byte) 0);
            md.update(ctx.getBytes(StandardCharsets.UTF_8)); // PUBLIC (appId)
            md.update((byte) 0);
            md.update(kid.getBytes(StandardCharsets.UTF_8)); // PUBLIC

            byte[] derived = md.digest();
            // Keeps the first 16 of the 32 digest bytes, which gives an AES-128 key.
            byte[] key128 = Arrays.copyOf(derived, 16); // 128-bit
            return new SecretKeySpec(key128, "AES");
        } catch (Exception e) {
            Logger.log(TAG, "Create secret key failed: " + e.getMessage());
            return null;
        }

    }

    /**
     * Decrypt if the data is envelope, otherwise return the original data.
     *
     * @param context context required for key derivation
     * @param data    String data which will be checked.
     */
    public static String decryptIfEnvelope(Context context, String data) {
        // Empty input and non-envelope text pass through unchanged. An envelope that fails to
        // decrypt yields null, not the original text.
        if (data == null || data.isEmpty()) return data;
        if (!CipherUtil.isEnvelope(data)) return data;
        return CipherUtil.decrypt(context, data);
    }
}
