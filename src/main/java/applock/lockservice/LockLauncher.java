/*
 * Picks and starts the lock screen for a protected package, either pattern or PIN. When the app
 * may draw overlays, it starts a fingerprint activity if fingerprint is usable and allowed, and
 * otherwise a lock service; without that permission it starts a full lock activity instead. Each
 * path builds an intent, adds the package and origin extras through the private helpers, adds
 * optional Wi‑Fi/Bluetooth markers and an "isRecentApp" flag, then starts it. The static
 * miuiDetected flag is shared state written by isMiui and read by startPinLock.
 */
package applock.lockservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;

import applock.lockpattern.LockPatternActivity;
import applock.master.AppLockActivity;
import applock.master.MyAppLockService;

public class LockLauncher {
    /**
     * Written only when isMiui parses a version; if a later check throws, the previous value
     * stays.
     */
    public static boolean miuiDetected = false;

    /**
     * Before API 23 overlay drawing needs no runtime grant, so it counts as granted there.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
            return true;
        }
        return false;
    }

    public static void startPatternLock(String packName, SharedPreferences prefs, Context context, boolean isFromAccess, boolean isWifiLock, boolean isBtLock) {
        // A package name containing the system UI package is taken to mean the lock was triggered
        // from the recent-apps screen.
        boolean isFromRecentApps = packName.contains("com.android.systemui");
        boolean hasPermission = hasOverlayPermission(context);
        if (hasPermission) {
            // The fingerprint screen is used only when all hold: not globally disabled, not from
            // the accessibility path, "isFinger" enabled (defaulting to whether a fingerprint is
            // enrolled), not from recents and not MIUI 11 or later.
            if (!MyAppLockService.fingerprintDisabled && !isFromAccess && prefs.getBoolean("isFinger", hasFingerprint(context)) && !isFromRecentApps && !isMiui()) {
                Intent intent = new Intent(PatternLockService.COMPARE_PATTERN_ACTION, null, context, FingerContextActivity.class);
                // setFlags runs first because it replaces all flags; addLockExtras then adds
                // NEW_TASK and NO_ANIMATION, which would be wiped if the order were reversed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                addLockExtras(intent, prefs, packName, false);
                addWifiBtExtras(intent, isWifiLock, isBtLock);
                intent.putExtra("isRecentApp", isFromRecentApps);
                context.startActivity(intent);
                return;
            }
            // With overlay permission but no fingerprint path, the pattern check runs in a service
            // instead of an activity.
            Intent serviceIntent = new Intent(PatternLockService.COMPARE_PATTERN_ACTION, null, context, PatternLockService.class);
            addLockExtras(serviceIntent, prefs, packName, isFromAccess);
            addWifiBtExtras(serviceIntent, isWifiLock, isBtLock);
            serviceIntent.putExtra("isRecentApp", isFromRecentApps);
            context.startService(serviceIntent);
            return;
        }
        // Without overlay permission a service cannot draw over other apps, so a regular activity
        // shows the pattern lock.
        Intent activityIntent = new Intent(PatternLockService.COMPARE_PATTERN_ACTION, null, context, LockPatternActivity.class);
        addLockExtras(activityIntent, prefs, packName, isFromAccess);
        addWifiBtExtras(activityIntent, isWifiLock, isBtLock);
        activityIntent.putExtra("isRecentApp", isFromRecentApps);
        context.startActivity(activityIntent);
    }

    public static void startPinLock(String packName, SharedPreferences prefs, Context context, boolean isFromAccess, boolean isWifiLock, boolean isBtLock) {
        boolean isFromRecentApps = packName.contains("com.android.systemui");
        boolean hasPermission = hasOverlayPermission(context);
        if (hasPermission) {
            // The return value is ignored; the check below reads miuiDetected, so if isMiui
            // throws, the last successful result (initially false) decides.
            isMiui();
            if (!MyAppLockService.fingerprintDisabled && !isFromAccess && prefs.getBoolean("isFinger", hasFingerprint(context)) && !isFromRecentApps && !miuiDetected) {
                Intent intent = new Intent(context, FingerContextActivity.class);
                addAccessExtras(intent, packName, prefs, false);
                addWifiBtExtras(intent, isWifiLock, isBtLock);
                // Always false here because this branch is reached only when isFromRecentApps is
                // false.
                intent.putExtra("isRecentApp", false);
                context.startActivity(intent);
                return;
            }
            Intent serviceIntent = new Intent(context, PinLockService.class);
            addAccessExtras(serviceIntent, packName, prefs, isFromAccess);
            addWifiBtExtras(serviceIntent, isWifiLock, isBtLock);
            serviceIntent.putExtra("isRecentApp", isFromRecentApps);
            context.startService(serviceIntent);
            return;
        }
        Intent activityIntent = new Intent(context, AppLockActivity.class);
        addAccessExtras(activityIntent, packName, prefs, isFromAccess);
        addWifiBtExtras(activityIntent, isWifiLock, isBtLock);
        activityIntent.putExtra("isRecentApp", isFromRecentApps);
        context.startActivity(activityIntent);
    }

    @SuppressLint("PrivateApi")
    public static boolean isMiui() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String miuiVersion = (String) systemProperties.getMethod("get", String.class).invoke(systemProperties, "ro.miui.ui.version.name");
            // Every non-digit is stripped before parsing, so a version name "V12" becomes 12 and
            // counts as detected, while "V10" gives 10 and does not.
            miuiDetected = Integer.parseInt(miuiVersion.replaceAll("[\\D]", "")) >= 11;
            return miuiDetected;
        } catch (Exception e) {
            // Covers a missing property class, a null value and an empty digit string (parseInt
            // throws), all reported as not MIUI.
            return false;
        }
    }

    /**
     * True only on API 23+ when a fingerprint manager exists, hardware is present and at least one
     * fingerprint is enrolled; any exception yields false.
     */
    public static boolean hasFingerprint(Context context) {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm == null) {
                return false;
            }
            return fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Marks the intent with exactly one origin extra, "fromAccess" or "isFromLock", and always
     * adds the stealth-mode setting.
     */
    private static void addLockExtras(Intent intent, SharedPreferences prefs, String packName, boolean isFromAccess) {
        intent.putExtra("packName", packName);
        if (isFromAccess) {
            intent.putExtra("fromAccess", true);
        } else {
            intent.putExtra("isFromLock", true);
        }
        intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        // NEW_TASK is required because the context may be a service, and an activity started from
        // a non-activity context needs it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Unlike addLockExtras, the stealth flag, "isFromLock" and NO_ANIMATION are set only for the
     * accessibility path; otherwise only the package and NEW_TASK are added.
     */
    private static void addAccessExtras(Intent intent, String packName, SharedPreferences prefs, boolean isFromAccess) {
        intent.putExtra("packName", packName);
        if (isFromAccess) {
            intent.putExtra("fromAccess", true);
            intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
            intent.putExtra("isFromLock", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Starts the fingerprint activity with only a "fromBroadCast" marker and no package extras;
     * CLEAR_TOP reuses an existing instance from the task.
     */
    public static void startFingerContextFromBroadcast(Context context) {
        Intent intent = new Intent(context, FingerContextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromBroadCast", true);
        context.startActivity(intent);
    }

    /**
     * Extras are added only when true, so a reader that defaults to false sees the same result for
     * an absent extra.
     */
    private static void addWifiBtExtras(Intent intent, boolean isWifiLock, boolean isBtLock) {
        if (isWifiLock) {
            intent.putExtra("wifiLock", true);
        }
        if (isBtLock) {
            intent.putExtra("btLock", true);
        }
    }
}
