/*
 * Accessibility counterpart of the polling service: each window-state change to a new package is
 * passed to MyAppLockService.checkForeground with isFromAccess set to true. It keeps its own
 * static copy of the locked list, loaded when the service connects and replaced on the
 * accessibility refresh broadcast.
 */
package applock.master;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the lock from window changes, for users who granted accessibility access.
 */
public class WindowChangeDetectingService extends AccessibilityService {
    public static List<String> lockedApps;
    private String lastPackage;
    /**
     * The receiver is registered only in onServiceConnected; this flag stops onDestroy from
     * unregistering a receiver that was never registered, which would throw
     * IllegalArgumentException.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lockedApps = new ArrayList<>(AppLockManager.getInstance(context).getLockedApps());
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        lockedApps = new ArrayList<>(AppLockManager.getInstance(this).getLockedApps());
        MyAppLockService.register(this, receiver, new IntentFilter(AppUtils.refreshAccessibilityAction));
        registered = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Any other event type, and any event without a package name, is ignored.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        // Repeat events from the same app are skipped, so a locked app that opens several windows
        // triggers the lock check once.
        if (pkg.equals(lastPackage)) return;
        lastPackage = pkg;
        MyAppLockService.checkForeground(this, pkg, lockedApps, true);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (registered) unregisterReceiver(receiver);
        super.onDestroy();
    }
}
