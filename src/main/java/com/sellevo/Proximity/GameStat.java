/*
 * Builds a JSON record of a session and turns it into Base64 AES ciphertext. The constructor sets
 * fixed fields: format version 1, the device ANDROID_ID, the login from the owner's settings, the
 * creation time in milliseconds and the app version. Callers then add their own keys. encode()
 * serializes the object at the moment it is called, so entries added after that are not included.
 */
package com.sellevo.Proximity;

import android.provider.Settings;

import com.sellevo.Proximity.net.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GameStat {
    private JSONObject data = new JSONObject();

    public GameStat(Proximity owner){
        String Android_ID = Settings.Secure.getString(
                owner.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        try {
            data.put("version", 1);
            data.put("android_id", Android_ID);
            data.put("login", owner.settings().username);
            data.put("time", System.currentTimeMillis());
            data.put("app_version", owner.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.put replaces an existing key, so a caller passing "time" or "login" overwrites
     * the value the constructor set.
     */
    public void addEntry(String key, String value){
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addEntry(String key, JSONObject value){
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String encode() throws JSONException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // For example, a 37-character JSON text gets 11 trailing braces and reaches 48 characters,
        // which is three blocks.
        String r = data.toString();
        // pad to the AES block size, the cipher uses no padding
        while(r.length() % 16 != 0)
            r = r + '{';

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKey key = new SecretKeySpec("YOUR_16BYTE_KEY!".getBytes("KOI8-R"), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // KOI8-R is a single-byte charset, so every character becomes exactly one byte and the
        // character-length multiple of 16 also holds in bytes, which NoPadding requires.
        return Base64.encodeBytes(cipher.doFinal(r.getBytes("KOI8-R")));
    }
}
