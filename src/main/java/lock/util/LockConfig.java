/*
 * Reads and checks the lock credentials kept in the default SharedPreferences. The "isPin" flag
 * decides whether isLockSet looks at the PIN hash or the pattern hash. checkPin hashes the input
 * with hashPin and compares it with the stored string; checkPattern compares PatternHasher output
 * with the stored pattern string. An empty stored value counts as no credential in both cases.
 */
package lock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import applock.lockpattern.LockPatternView;
import applock.lockpattern.PatternHasher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Stored lock credentials: the PIN hash in pref "password", the pattern hash in pref "pattern".
 */
public class LockConfig {

    static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static boolean isLockSet(Context c) {
        if (prefs(c).getBoolean("isPin", false)) {
            // In PIN mode only the PIN counts; a stored pattern does not make the lock set.
            return !TextUtils.isEmpty(prefs(c).getString("password", ""));
        }
        return EncrypterConfig.getCredential(c) != null;
    }

    public static boolean checkPin(Context c, String pin) {
        String saved = prefs(c).getString("password", "");
        // Checking for an empty stored value first means no input matches when no PIN is set.
        return !TextUtils.isEmpty(saved) && saved.equals(hashPin(pin));
    }

    /** The PIN is kept as the SHA-1 hex string of its digits, as the pattern is kept hashed. */
    public static String hashPin(String pin) {
        try {
            // The 20-byte digest becomes a positive BigInteger, and %040x pads it to exactly 40
            // lowercase hex digits. For example, a digest whose first byte is 0x0a yields a string
            // starting "0a", not "a".
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pin.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPattern(Context c, List<LockPatternView.Cell> pattern) {
        char[] saved = EncrypterConfig.getCredential(c);
        // A null pattern or no stored pattern returns false before any hashing.
        return saved != null && pattern != null && new String(saved).equals(PatternHasher.hash(pattern));
    }

    public static class EncrypterConfig {

        public static void saveCredential(Context c, char[] hash) {
            // commit() writes synchronously, so getCredential sees the new value as soon as this
            // returns.
            prefs(c).edit().putString("pattern", new String(hash)).commit();
        }

        public static char[] getCredential(Context c) {
            String saved = prefs(c).getString("pattern", "");
            // An empty value is mapped to null, so callers test only for null.
            return TextUtils.isEmpty(saved) ? null : saved.toCharArray();
        }

        public static void setLockEnabled(Context c, boolean on) {
            prefs(c).edit().putBoolean("lockEnabled", on).apply();
        }
    }
}
