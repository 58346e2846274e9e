/*
 * Robolectric tests of the settings and troubleshooting screens. They cover changing the PIN from
 * settings, the battery-optimisation row, and the brand-specific autostart row. Build.BRAND is
 * changed through reflection in some tests and restored after each test. The static locked-app
 * lists are reset or set up by hand because they persist between tests in the same JVM.
 */
package fingerprint.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lock.util.LockConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captures the brand once, so restoreBrand can put back the value that tests overwrite.
     */
    private final String brand = Build.BRAND;

    @Before
    public void lockSet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPin", true).putString("password", "1234").commit();
        // Clears the static list so one test's locked apps cannot leak into the next.
        WindowChangeDetectingService.lockedApps = null;
    }

    @After
    public void restoreBrand() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks a view, advances the clock 300 ms for delayed navigation, then takes the next started
     * activity, or null if none was started.
     */
    private Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void changeLockFromSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = clickAndGetStarted(main, R.id.btnSettings);
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class, intent).setup().get();
        // The settings activity exposes itself through a static field once created.
        assertEquals(settings, ApplockSettingActivity.instance);

        settings.findViewById(R.id.rlChangeLock).performClick();
        Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(change.getBooleanExtra("fromSettings", false));
        // Gives the package a test signature before StartSetActivity is built, which reads the
        // package signatures.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature("0a0b")}; // a test signature, not the app's own
        StartSetActivity set = Robolectric.buildActivity(StartSetActivity.class, change).setup().get();
        set.findViewById(R.id.btnPin).performClick();
        idle(300);
        // The first round enters 5678 and the second confirms it; each round ends with OK.
        for (int round = 0; round < 2; round++) {
            for (int id : new int[]{R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8}) set.findViewById(id).performClick();
            set.findViewById(R.id.rlOk).performClick();
        }
        // The stored password is the hash of the new PIN, not the digits themselves.
        assertEquals(LockConfig.hashPin("5678"), PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        // Feeding RESULT_OK back to settings makes it show the "done" toast.
        shadowOf(settings).receiveResult(change, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertEquals(TroubleShootingActivity.class.getName(),
                clickAndGetStarted(settings, R.id.rlTroubleshoot).getComponent().getClassName());
    }

    @Test
    public void batteryRowLiftsTheSettingsLockUntilReturn() {
        // The main lock service locks the system settings package and a chat app; the
        // window-change service only locks the chat app.
        MyAppLockService.lockedApps = new ArrayList<>(Arrays.asList("com.android.settings", "com.example.chat"));
        WindowChangeDetectingService.lockedApps = new ArrayList<>(Arrays.asList("com.example.chat"));
        ActivityController<TroubleShootingActivity> controller = Robolectric.buildActivity(TroubleShootingActivity.class).setup();
        idle(300);
        // After the 300 ms idle, one view is in the ad container.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.flAdContainer)).getChildCount());
        // Under the default test brand the autostart row is hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.rl_autostart).getVisibility());

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                clickAndGetStarted(controller.get(), R.id.rl_batery).getAction());
        // Opening battery settings removes the settings package from the lock list so that screen
        // is not locked. Resuming the troubleshooting screen adds it back.
        assertFalse(MyAppLockService.lockedApps.contains("com.android.settings"));
        controller.pause().resume();
        assertTrue(MyAppLockService.lockedApps.contains("com.android.settings"));
    }

    @Test
    public void xiaomiAutostartAsksThenOpensSecurityCenter() {
        // Under this brand the autostart row first shows a confirmation dialog; only its positive
        // button opens the autostart activity in the installed package.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "xiaomi");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.miui.securitycenter";
        shadowOf(app.getPackageManager()).installPackage(info);
        Activity activity = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        activity.findViewById(R.id.rl_autostart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void honorAutostartShowsItsHelp() {
        // Under this brand the autostart row opens the app's own help screen, whose text is the
        // brand-specific help string.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "honor");
        Activity activity = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        Intent intent = clickAndGetStarted(activity, R.id.rl_autostart);
        Activity help = Robolectric.buildActivity(AutostartActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.autostart_help_honor),
                ((TextView) help.findViewById(R.id.tvAutostart)).getText().toString());
    }
}
