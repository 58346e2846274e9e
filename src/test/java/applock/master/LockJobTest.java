/*
 * End-to-end Robolectric tests of the lock flow: the polling service, the accessibility service,
 * the PIN overlay service, the pattern activity and the fingerprint activity. setUp selects PIN
 * mode with PIN 1234, marks one package locked, allows overlays and resets the two static fields
 * of MyAppLockService. Helpers fake a switch of the front app with a usage event and 600 ms of
 * main-looper time, type PINs by clicking keypad cells, and draw patterns with touch events at
 * cell centres.
 */
package applock.master;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import applock.lockpattern.LockPatternActivity;
import applock.lockpattern.LockPatternView;
import applock.lockpattern.PatternHasher;
import applock.lockservice.FingerContextActivity;
import applock.lockservice.LockLauncher;
import applock.lockservice.PatternLockService;
import applock.lockservice.PinLockService;
import fingerprint.applock.R;
import lock.util.LockConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockJobTest {
    static final String LOCKED = "com.locked.app";
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isPin", true).putString("password", LockConfig.hashPin("1234")).commit();
        AppLockManager.getInstance(app).setLocked(LOCKED, 1);
        ShadowSettings.setCanDrawOverlays(true);
        // Static fields live in the class and would otherwise carry over from earlier tests in the
        // same process.
        MyAppLockService.unlockedPackage = null;
        MyAppLockService.fingerprintDisabled = false;
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void front(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 600 ms covers more than one 500 ms poll interval, so the service sees the event at least
        // once.
        idle(600);
    }

    static List<View> overlays(Context c) {
        return ((ShadowWindowManagerImpl) shadowOf(c.getSystemService(WindowManager.class))).getViews();
    }

    static void type(View lock, String pin) {
        int[] ids = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
        // The id array is indexed by digit: c - '0' maps '0' to '9' onto 0 to 9, so "1234" clicks
        // rl1 to rl4.
        for (char c : pin.toCharArray()) lock.findViewById(ids[c - '0']).performClick();
        lock.findViewById(R.id.rlOk).performClick();
    }

    static List<LockPatternView.Cell> cells(int... idx) {
        List<LockPatternView.Cell> list = new ArrayList<>();
        // Row-major 3×3 grid: i / 3 is the row and i % 3 the column; for example, 5 maps to row 1,
        // column 2.
        for (int i : idx) list.add(LockPatternView.Cell.of(i / 3, i % 3));
        return list;
    }

    static void draw(LockPatternView v, int... idx) {
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < idx.length; k++) {
            // The first point is DOWN, the last UP and the rest MOVE; a single index gets only
            // DOWN, because the k == 0 test wins.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == idx.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each point is the centre of its cell. On a 300-pixel square view, index 5 gives x =
            // 100 × 2.5 = 250 and y = 100 × 1.5 = 150.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 3f * (idx[k] % 3 + 0.5f), v.getHeight() / 3f * (idx[k] / 3 + 0.5f), 0));
        }
    }

    ShadowFingerprintManager enroll() {
        // Hardware present with one enrolled fingerprint, which makes LockLauncher take the
        // fingerprint path unless it has been disabled.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        return fm;
    }

    PinLockService startPinOverlay() {
        // Robolectric only records the PinLockService start, so the helper reads the recorded
        // intent and builds that service itself.
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        front(LOCKED);
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(PinLockService.class.getName(), lock.getComponent().getClassName());
        return Robolectric.buildService(PinLockService.class, lock).create().startCommand(0, 1).get();
    }

    @Test
    public void lockedAppInFrontOpensPinOverlayAndRightPinLetsItThrough() {
        // The test expects the app to target SDK 33.
        assertEquals(33, app.getApplicationInfo().targetSdkVersion);
        PinLockService pin = startPinOverlay();
        assertEquals(1, overlays(pin).size());
        type(overlays(pin).get(0), "1234");
        assertTrue(shadowOf(pin).isStoppedBySelf());
        assertEquals(LOCKED, MyAppLockService.unlockedPackage);
        // A full second with the locked app still in front starts nothing, because lastPackage has
        // not changed.
        idle(1000);
        assertNull(shadowOf(app).getNextStartedService());
        // Another app in front clears unlockedPackage and starts no lock; returning to the locked
        // app locks it again.
        front("com.free.app");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(MyAppLockService.unlockedPackage);
        front(LOCKED);
        assertEquals(PinLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wrongPinIsRefusedAndBackGoesHome() {
        PinLockService pin = startPinOverlay();
        View lock = overlays(pin).get(0);
        // A wrong PIN keeps the overlay up with the wrong_pin message and unlocks nothing.
        type(lock, "9999");
        assertFalse(shadowOf(pin).isStoppedBySelf());
        assertEquals(app.getString(R.string.wrong_pin), ((TextView) lock.findViewById(R.id.tvLockInfo)).getText().toString());
        assertNull(MyAppLockService.unlockedPackage);
        // Back on the overlay sends the user to the home screen and stops the overlay service.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(pin).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionPatternActivityChecksThePattern() {
        // With overlays refused and pattern mode on, the lock comes as LockPatternActivity instead
        // of a service.
        ShadowSettings.setCanDrawOverlays(false);
        prefs.edit().putBoolean("isPin", false).commit();
        // The stored pattern is cells 0, 1, 2, 5: the top row, then the middle of the right
        // column.
        LockConfig.EncrypterConfig.saveCredential(app, PatternHasher.hash(cells(0, 1, 2, 5)).toCharArray());
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        front(LOCKED);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
        LockPatternActivity activity = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
        LockPatternView view = activity.findViewById(R.id.patternView);
        draw(view, 0, 3, 6, 7);
        assertFalse(activity.isFinishing());
        // The main looper runs 1100 ms between the wrong and the right attempt, so the delayed
        // work queued after the failure has run.
        idle(1100);
        draw(view, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(LOCKED, MyAppLockService.unlockedPackage);
    }

    @Test
    public void enrolledFingerprintOrTheBackupPinUnlocks() {
        ShadowFingerprintManager fm = enroll();
        // Installs the locked package with a label, so the fingerprint screen can show the app's
        // name.
        PackageInfo info = new PackageInfo();
        info.packageName = LOCKED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LOCKED;
        info.applicationInfo.nonLocalizedLabel = "Locked App";
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        front(LOCKED);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerContextActivity.class.getName(), lock.getComponent().getClassName());
        FingerContextActivity activity = Robolectric.buildActivity(FingerContextActivity.class, lock).setup().get();
        assertEquals("Locked App", ((TextView) activity.findViewById(R.id.tvLockApp)).getText().toString());
        assertTrue(activity.findViewById(R.id.flPin).isShown());
        fm.authenticationFails();
        assertEquals(app.getString(R.string.finger_not_recognised), ((TextView) activity.findViewById(R.id.tvFingerStatus)).getText().toString());
        fm.authenticationSucceeds();
        assertTrue(activity.isFinishing());
        assertEquals(LOCKED, MyAppLockService.unlockedPackage);

        FingerContextActivity second = Robolectric.buildActivity(FingerContextActivity.class, lock).setup().get();
        // After an authentication error, fingerprint use is turned off and the message is shown,
        // yet the backup PIN still unlocks.
        second.onAuthenticationError("Too many attempts");
        assertTrue(MyAppLockService.fingerprintDisabled);
        assertEquals("Too many attempts", ((TextView) second.findViewById(R.id.tvFingerStatus)).getText().toString());
        type(second.findViewById(R.id.flBackupLock), "1234");
        assertTrue(second.isFinishing());
        // With fingerprintDisabled set, the launcher opens PinLockService even though a
        // fingerprint is enrolled.
        LockLauncher.startPinLock(LOCKED, prefs, app, false, false, false);
        assertEquals(PinLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void accessibilityWindowEventOpensLockWithoutFingerprint() {
        // A fingerprint is enrolled, yet the accessibility path still opens PinLockService and
        // marks the intent fromAccess.
        enroll();
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        service.onServiceConnected();
        // The second package is locked after the service connects, and the refresh broadcast plus
        // a short idle lets the receiver reload the list.
        AppLockManager.getInstance(app).setLocked("com.second.app", 1);
        app.sendBroadcast(new Intent(AppUtils.refreshAccessibilityAction));
        idle(10);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.second.app");
        service.onAccessibilityEvent(event);
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(PinLockService.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromAccess", false));
    }

    @Test
    public void recentAppsNeverTakeTheFingerprintPathAndStopActionStopsService() {
        enroll();
        // The system UI package still gets PatternLockService, marked as a recent-apps lock,
        // despite the enrolled fingerprint.
        LockLauncher.startPatternLock("com.android.systemui", prefs, app, false, false, false);
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(PatternLockService.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("isRecentApp", false));

        ServiceController<MyAppLockService> controller = Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        // The stop broadcast reaches the polling service's receiver, which stops the service.
        app.sendBroadcast(new Intent(AppUtils.stopSelfAction));
        idle(10);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
