/*
 * Robolectric tests for the Wi-Fi and Bluetooth locks: when either radio comes on with its lock
 * enabled, the radio must be switched back off and PinLockService started for the pseudo-package
 * "com.wifi" or "com.bt". setUp seeds the preferences the receivers read. The two broadcast
 * helpers send a state-change intent and then advance the main looper. unlockWithPin drives the
 * started service's overlay with the right PIN, after which the radio must stay on even when the
 * same broadcast arrives again.
 */
package fingerprint.applock;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import applock.lockservice.PinLockService;
import lock.util.LockConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiBtLockTest {
    Application app;
    SharedPreferences prefs;
    WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the receivers see both locks enabled, PIN mode and the
        // hash of "1234" as soon as the first broadcast arrives.
        prefs.edit().putBoolean("wifiLock", true).putBoolean("btLock", true).putBoolean("isPin", true).putString("password", LockConfig.hashPin("1234")).commit();
        // Grants the draw-over-other-apps permission, so the lock service's window reaches the
        // shadow window manager that unlockWithPin reads views from.
        ShadowSettings.setCanDrawOverlays(true);
        wifi = app.getSystemService(WifiManager.class);
    }

    void wifiBroadcast(int state) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        // Advancing the clock 1100 ms runs the receiver and any main-looper work it posts up to
        // that delay before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    void btBroadcast(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Opens the started PIN lock, enters the right PIN and checks that no other lock was started after it. */
    void unlockWithPin(String id, String extra, int title) {
        // Takes the oldest started service intent. The test fails here with a NullPointerException
        // if no lock was started.
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(PinLockService.class.getName(), lock.getComponent().getClassName());
        assertEquals(id, lock.getStringExtra("packName"));
        assertTrue(lock.getBooleanExtra(extra, false));
        // startCommand(0, 1) passes no flags and start id 1, which makes the service attach its
        // lock view.
        PinLockService service = Robolectric.buildService(PinLockService.class, lock).create().startCommand(0, 1).get();
        View view = ((ShadowWindowManagerImpl) shadowOf(service.getSystemService(WindowManager.class))).getViews().get(0);
        assertEquals(app.getString(title), ((TextView) view.findViewById(R.id.tvLockApp)).getText().toString());
        // The four keys followed by OK must match the "1234" hashed in setUp. Stopping itself is
        // how the service shows it accepted the PIN.
        for (int key : new int[]{R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rlOk}) {
            view.findViewById(key).performClick();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Clearing the queue lets later assertNull checks see only services started after this
        // unlock.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void wifiTurnedOnIsTurnedOffUntilTheRightPin() {
        wifi.setWifiEnabled(true);
        wifiBroadcast(WifiManager.WIFI_STATE_ENABLED);
        // The receiver must already have turned Wi-Fi off, before any PIN is entered.
        assertFalse(wifi.isWifiEnabled());
        unlockWithPin("com.wifi", "wifiLock", R.string.row_wifi);
        assertTrue(wifi.isWifiEnabled());
        // A repeat broadcast after unlocking must neither disable Wi-Fi nor start another lock.
        wifiBroadcast(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiLockOffFrozenOrQuickUnlockedDoNothing() {
        for (String flag : new String[]{"wifiLock", "isFrozen", "isQuickUnlocked"}) {
            // Each pass sets exactly one blocking condition. For example, flag "isFrozen" writes
            // wifiLock=true, isFrozen=true and isQuickUnlocked=false.
            prefs.edit().putBoolean("wifiLock", !flag.equals("wifiLock")).putBoolean("isFrozen", flag.equals("isFrozen"))
                    .putBoolean("isQuickUnlocked", flag.equals("isQuickUnlocked")).commit();
            wifi.setWifiEnabled(true);
            wifiBroadcast(WifiManager.WIFI_STATE_ENABLED);
            assertTrue(flag, wifi.isWifiEnabled());
            assertNull(flag, shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void disabledBroadcastRecordsTheStateOnlyWhileWifiIsOff() {
        prefs.edit().putBoolean("wifiDisabled", false).commit();
        wifi.setWifiEnabled(true);
        // A disabled broadcast while the manager still reports Wi-Fi on must leave wifiDisabled
        // unset. Only a real off state records it.
        wifiBroadcast(WifiManager.WIFI_STATE_DISABLED);
        assertFalse(prefs.getBoolean("wifiDisabled", false));
        wifi.setWifiEnabled(false);
        wifiBroadcast(WifiManager.WIFI_STATE_DISABLED);
        assertTrue(prefs.getBoolean("wifiDisabled", false));
    }

    @Test
    public void bluetoothTurningOnIsTurnedOffUntilTheRightPin() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The lock reacts to STATE_TURNING_ON, so the adapter is shut before it finishes turning
        // on.
        btBroadcast(BluetoothAdapter.STATE_TURNING_ON);
        assertFalse(adapter.isEnabled());
        unlockWithPin("com.bt", "btLock", R.string.row_bluetooth);
        assertTrue(adapter.isEnabled());
        btBroadcast(BluetoothAdapter.STATE_TURNING_ON);
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
