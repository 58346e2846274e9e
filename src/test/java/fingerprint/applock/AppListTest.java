/*
 * Robolectric tests of the main screen's app list, which offers Wi-Fi and Bluetooth lock rows and
 * an "Apps" header followed by the installed launcher apps. Each test starts with a fresh
 * lock-manager singleton, a stored PIN lock and two fake apps. start() builds MainActivity and
 * polls until the adapter holds its six rows. tap() then clicks a row by adapter position. Locked
 * state is checked in both the stored preferences and the adapter. Activities are destroyed and
 * rebuilt to show that choices survive a restart.
 */
package fingerprint.applock;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import applist.fragment.adapter.AppListAdapter;
import applist.fragment.adapter.AppsFragment;
import applock.lockservice.PinLockService;
import applock.lockservice.Temporary_view_Service;
import applock.master.AppLockManager;
import applock.master.AppUtils;
import applock.master.MyAppLockService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void lockSetAndAppsInstalled() {
        // Clearing the static singleton forces the next getInstance to rebuild from stored data
        // rather than reuse state from an earlier test.
        ReflectionHelpers.setStaticField(AppLockManager.class, "instance", null);
        // commit() writes synchronously, so the PIN flag and password are in place before
        // MainActivity reads them; StartSetActivityTest shows that without a stored lock the app
        // opens the setup flow instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPin", true).putString("password", "1234").commit();
        install("com.example.notes", "Notes");
        install("com.example.chat", "Chat");
    }

    /**
     * Registers each fake app twice, as an installed package and as a MAIN/LAUNCHER activity,
     * sharing one ApplicationInfo so both lookups report the same package and label.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private AppListAdapter start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppsFragment fragment = (AppsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Six rows are the three Wi-Fi/Bluetooth rows, the "Apps" header and the two fake apps
        // (see the label assertion below). The loop waits at most about 2 s (100 × 20 ms),
        // sleeping so background loading can finish and idling so its posted results reach the
        // adapter.
        for (int i = 0; i < 100 && fragment.adapter.getItemCount() < 6; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fragment.adapter;
    }

    private void tap(int position) {
        // The RecyclerView is the container's first child. It is measured and laid out by hand at
        // 480×2000 so every row gets a bound view holder; unbound positions would make
        // findViewHolderForAdapterPosition return null.
        RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(R.id.container)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs any work the click handler posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> labels(AppListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) labels.add(adapter.getItem(i).label);
        return labels;
    }

    @Test
    public void choosingWhatToLock() throws Exception {
        AppListAdapter adapter = start();
        // Chat precedes Notes although Notes was installed first, so app rows are not in install
        // order.
        assertEquals(Arrays.asList("Wi-Fi and Bluetooth", "Wi-Fi", "Bluetooth", "Apps", "Chat", "Notes"), labels(adapter));
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading).getVisibility());
        // The most recent broadcast the app sent must carry the stop-self action.
        assertEquals(AppUtils.stopSelfAction, last(shadowOf(app).getBroadcastIntents()).getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);

        // Position 5 is Notes, the last row.
        tap(5);
        assertEquals(Arrays.asList("com.example.notes"), AppLockManager.getInstance(app).getLockedApps());
        // Earlier service starts are cleared so the next started service can only come from the
        // pause/resume cycle.
        shadowOf(app).clearStartedServices();
        controller.pause().resume();
        assertEquals(MyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.pause().stop().destroy();
        // The singleton is reset after destroying the activity, so the rebuilt list must read the
        // lock from storage.
        ReflectionHelpers.setStaticField(AppLockManager.class, "instance", null);
        adapter = start();
        assertTrue(adapter.getItem(5).locked);
        tap(5);
        assertTrue(AppLockManager.getInstance(app).getLockedApps().isEmpty());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Row 1 is Wi-Fi alone. Tapping row 0 with Wi-Fi already on sets both flags, a second tap
        // clears both, and a third sets both again before the restart check.
        tap(1);
        assertTrue(prefs.getBoolean("wifiLock", false));
        tap(0);
        assertTrue(prefs.getBoolean("wifiLock", false) && prefs.getBoolean("btLock", false));
        tap(0);
        assertFalse(prefs.getBoolean("wifiLock", true) || prefs.getBoolean("btLock", true));
        tap(0);
        controller.pause().stop().destroy();
        adapter = start();
        assertTrue(adapter.getItem(1).locked && adapter.getItem(2).locked);

        // Overlay drawing is reported as allowed before Wi-Fi is switched on.
        ShadowSettings.setCanDrawOverlays(true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Advancing the clock by 1.1 s runs delayed work triggered by the Wi-Fi-enabled broadcast.
        // That work switches Wi-Fi back off and starts the PIN lock service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(PinLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void headerSelectionLocksItsSection() throws Exception {
        AppListAdapter adapter = start();
        // Row 3 is the "Apps" header. The loop only sleeps and never idles the looper, so it waits
        // up to about 2 s for both apps to be stored as locked.
        tap(3);
        for (int i = 0; i < 100 && AppLockManager.getInstance(app).getLockedApps().size() < 2; i++) Thread.sleep(20);
        assertEquals(2, AppLockManager.getInstance(app).getLockedApps().size());
        assertTrue(adapter.getItem(4).locked && adapter.getItem(5).locked);
        // The header affects only its own section; the Wi-Fi row stays unlocked.
        assertFalse(adapter.getItem(1).locked);
    }

    @Test
    public void missingUsageAccessOpensItsSettings() {
        // With the camera granted and usage-stats access set to ignored, setup must flag an
        // external intent. It requests no permission, opens the usage-access settings and starts
        // Temporary_view_Service with showIcon set.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.externalIntentPending);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Temporary_view_Service.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("showIcon", false));
    }

    /**
     * Returns the newest intent; an empty list throws IndexOutOfBoundsException.
     */
    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }
}
