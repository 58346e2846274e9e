/*
 * Waits for a fingerprint while showing a LockScreen, inflated into the flBackupLock container, as
 * the other way in. The "isPin" preference decides whether that lock shows the PIN pad or the
 * pattern. Listening starts in onResume unless fingerprintDisabled is set or there is no
 * FingerprintManager, and it is cancelled in onPause. A recognised finger goes through
 * lockScreen.unlocked, whose close Runnable finishes this activity.
 */
package applock.lockservice;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import applock.master.FingerprintAuthenticator;
import applock.master.MyAppLockService;
import fingerprint.applock.R;

/**
 * Unlocks with a fingerprint, or with the PIN or pattern lock shown below its status.
 */
public class FingerContextActivity extends AppCompatActivity implements FingerprintAuthenticator.AuthListener {
    private FingerprintAuthenticator authenticator;
    private LockScreen lockScreen;
    private TextView status;
    /**
     * True only while a started authentication is wanted; it decides whether an error is the
     * user's or comes from our own cancel.
     */
    private boolean listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_context);
        status = findViewById(R.id.tvFingerStatus);
        View lockView = getLayoutInflater().inflate(R.layout.lock_screen, findViewById(R.id.flBackupLock));
        lockScreen = new LockScreen(this, lockView, getIntent(),
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPin", false), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        authenticator = new FingerprintAuthenticator(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FingerprintManager fm = getSystemService(FingerprintManager.class);
        // fingerprintDisabled is a static flag, so once an error sets it, every later resume skips
        // the sensor and leaves only the PIN or pattern.
        if (MyAppLockService.fingerprintDisabled || fm == null) return;
        listening = true;
        authenticator.startAuthentication(fm, null, this);
    }

    @Override
    protected void onPause() {
        // errors caused by this cancel must not disable the fingerprint
        listening = false;
        authenticator.cancel();
        super.onPause();
    }

    @Override
    public void onAuthenticationError(String error) {
        // Errors arriving after onPause cleared listening are ignored, and only the first real
        // error is acted on.
        if (!listening) return;
        listening = false;
        MyAppLockService.fingerprintDisabled = true;
        status.setText(error);
    }

    @Override
    public void onAuthenticationFailedAttempt() {
        // A finger that is not recognised only updates the status; listening goes on.
        status.setText(R.string.finger_not_recognised);
    }

    @Override
    public void onAuthenticationSuccess() {
        lockScreen.unlocked();
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen rather than returning to the locked app.
        LockScreen.goHome(this);
        finish();
    }
}
