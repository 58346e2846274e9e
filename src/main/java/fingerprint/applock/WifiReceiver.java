/*
 * Reacts to Wi-Fi and Bluetooth state broadcasts when the matching lock preference is on and
 * neither isFrozen nor isQuickUnlocked is set. A radio being switched on is switched off again,
 * and once it is found still off after a delay, the pin or pattern lock screen is launched with
 * the id "com.wifi" or "com.bt". Only two cases store a flag, which is committed at the end; every
 * other path returns early without writing.
 */
package fingerprint.applock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import applock.lockservice.LockLauncher;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Kept from the last onReceive so the delayed runnables can still pass a context to applyLock.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean isWifiLock = prefs.getBoolean("wifiLock", false);
        boolean isBTLock = prefs.getBoolean("btLock", false);


        if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            if (!isWifiLock || prefs.getBoolean("isFrozen", false) || prefs.getBoolean("isQuickUnlocked", false))
                return;

            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {

                case WifiManager.WIFI_STATE_DISABLED:
                    // If Wi-Fi already reports enabled again, the disabled broadcast is ignored
                    // and no flag is stored.
                    if (((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .isWifiEnabled())
                        return;
                    editor.putBoolean("wifiDisabled", true);
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The default true means the switch-on is intercepted even if no disabled
                    // broadcast was ever recorded.
                    if (prefs.getBoolean("wifiDisabled", true)) {
                        wifiManager.setWifiEnabled(false);
                        // Handler() binds to the thread running onReceive. The checks at 500 and
                        // 1000 ms run independently, so each one that finds Wi-Fi still off calls
                        // applyLock.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!wifiManager.isWifiEnabled()) {
                                    applyLock(prefs, "com.wifi");
                                }

                            }
                        }, 1000);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!wifiManager.isWifiEnabled()) {
                                    applyLock(prefs, "com.wifi");
                                }

                            }
                        }, 500);
                        return;
                    }

                    return;

                default:
                    return;
            }

        } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            if (!isBTLock || prefs.getBoolean("isFrozen", false) || prefs.getBoolean("isQuickUnlocked", false))
                return;


            // A missing extra gives Integer.MIN_VALUE, which matches no case.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                // STATE_ON stores btDisabled as true; this and the Wi-Fi disabled case are the
                // only paths that reach the commit below.
                case BluetoothAdapter.STATE_ON:
                    editor.putBoolean("btDisabled", true);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    // With the default true, turning Bluetooth on is intercepted at TURNING_ON:
                    // the adapter is disabled and, if it is still off a second later, the
                    // Bluetooth lock is launched.
                    if (prefs.getBoolean("btDisabled", true)) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.disable();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    applyLock(prefs, "com.bt");
                                }

                            }
                        }, 1000);
                    }
                    return;

                default:
                    return;
            }
        } else {
            return;
        }

        // commit writes synchronously, before onReceive returns.
        editor.commit();
    }


    /**
     * Chooses the pin or pattern lock from the isPin preference, defaulting to pattern; the two
     * booleans after false come from the id, true for Wi-Fi and for Bluetooth respectively.
     */
    private void applyLock(SharedPreferences prefs, String id) {
        boolean isPin = prefs.getBoolean("isPin", false);
        if (isPin) {
            LockLauncher.startPinLock(id, prefs, context, false, id.equals("com.wifi"), !id.equals("com.wifi"));
        } else {
            LockLauncher.startPatternLock(id, prefs, context, false, id.equals("com.wifi"), !id.equals("com.wifi"));
        }
    }


}
