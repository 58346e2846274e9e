/*
 * Polls the foreground app every 500 ms on the main thread and, when the front app changes to a
 * locked package, starts the PIN or pattern lock through LockLauncher. The locked list is a static
 * copy taken from AppLockManager at creation and replaced on each refresh broadcast; a stop
 * broadcast ends the service. checkForeground is shared with WindowChangeDetectingService, and the
 * static unlockedPackage is the state both use to let one just-unlocked package through.
 * onStartCommand makes the service foreground with a minimal-importance notification.
 */
package applock.master;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import applock.lockservice.LockLauncher;
import fingerprint.applock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that polls the app in front and opens the lock for locked apps.
 */
public class MyAppLockService extends Service {
    /**
     * Replaced with a fresh copy on each refresh rather than edited in place, and null until
     * onCreate has run.
     */
    public static List<String> lockedApps;
    public static boolean fingerprintDisabled;
    /**
     * The package last unlocked; it stays open until another app comes to the front.
     */
    public static String unlockedPackage;
    private static final String CHANNEL = "applock";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UsageStatsManager usageStatsManager;
    /**
     * The lock check runs only when this changes, so a locked app that stays in front is checked
     * once per switch, not on every 500 ms tick.
     */
    private String lastPackage;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions reach this one receiver; any action other than stop is taken
            // as a refresh.
            if (AppUtils.stopSelfAction.equals(intent.getAction())) {
                stopSelf();
            } else {
                lockedApps = new ArrayList<>(AppLockManager.getInstance(context).getLockedApps());
            }
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A null result is skipped, but the poll still reschedules itself below.
            String pkg = AppUtils.getForegroundPackageCompat(usageStatsManager, MyAppLockService.this);
            if (pkg != null && !pkg.equals(lastPackage)) {
                lastPackage = pkg;
                checkForeground(MyAppLockService.this, pkg, lockedApps, false);
            }
            // Reschedules unconditionally, so polling goes on until onDestroy removes this
            // callback.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Opens the PIN or pattern lock when a locked package other than the unlocked one is in front.
     * This app's own screens neither lock nor end the unlocked package.
     */
    public static void checkForeground(Context context, String pkg, List<String> locked, boolean isFromAccess) {
        // Returning before unlockedPackage is touched means the lock screens of this app itself do
        // not end an unlock. Trace: unlockedPackage is X; pkg X keeps it and returns; pkg Y clears
        // it, then Y is checked against the list.
        if (pkg.equals(context.getPackageName())) return;
        if (!pkg.equals(unlockedPackage)) unlockedPackage = null;
        // A null list is treated as nothing locked.
        if (unlockedPackage != null || locked == null || !locked.contains(pkg)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "isPin" flag defaults to false, so the pattern lock is the default.
        if (prefs.getBoolean("isPin", false)) {
            LockLauncher.startPinLock(pkg, prefs, context, isFromAccess, false, false);
        } else {
            LockLauncher.startPatternLock(pkg, prefs, context, isFromAccess, false, false);
        }
    }

    static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // this app reach it; older levels have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // Loaded before the receiver is registered and the first poll posted, so the first poll
        // already has a list.
        lockedApps = new ArrayList<>(AppLockManager.getInstance(this).getLockedApps());
        IntentFilter filter = new IntentFilter(AppUtils.refreshListAction);
        filter.addAction(AppUtils.stopSelfAction);
        register(this, receiver, filter);
        handler.post(poll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.lock_running)).build());
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the list and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without removing the callback, the poll would keep rescheduling itself after the service
        // is gone.
        handler.removeCallbacks(poll);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
