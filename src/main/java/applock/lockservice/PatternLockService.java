/*
 * Shows a LockScreen in a full-screen overlay window that the service owns. Each onStartCommand
 * first removes any overlay already shown, then inflates lock_screen and adds it through
 * WindowManager. The LockScreen close Runnable and the back key both stop the service, and
 * onDestroy removes the window. Subclasses override isPin to show the PIN pad.
 */
package applock.lockservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import fingerprint.applock.R;

/**
 * Shows the lock screen as a full-screen overlay window. Each start replaces the overlay shown.
 */
public class PatternLockService extends Service {
    public static final String COMPARE_PATTERN_ACTION = "applock.lockservice.COMPARE_PATTERN";
    private WindowManager windowManager;
    private View lockView;

    boolean isPin() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        removeLock();
        // A null intent gets no lock, and the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A service context has no theme, so AppTheme is wrapped in to let the layout resolve its
        // themed attributes.
        lockView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme)).inflate(R.layout.lock_screen, null);
        new LockScreen(this, lockView, intent, isPin(), new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
        // The view must be focusable and take focus (see requestFocus below), or the back key
        // never reaches the key listener.
        lockView.setFocusableInTouchMode(true);
        lockView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                LockScreen.goHome(PatternLockService.this);
                stopSelf();
                return true;
            }
        });
        // TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before it; with no flags set, the
        // window takes focus and all touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                0, PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, params);
        lockView.requestFocus();
        return START_NOT_STICKY;
    }

    private void removeLock() {
        if (lockView != null) {
            // Setting lockView to null makes a second call a no-op, since both onStartCommand and
            // onDestroy call this.
            windowManager.removeView(lockView);
            lockView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeLock();
        super.onDestroy();
    }
}
