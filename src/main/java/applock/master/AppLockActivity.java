/*
 * Hosts a LockScreen in its own content view, rooted at lockRoot, and finishes when it reports
 * success. isPin picks the PIN pad here, and subclasses override it to show the pattern. Back
 * opens the home screen and finishes, so the locked app is not revealed.
 */
package applock.master;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import applock.lockservice.LockScreen;
import fingerprint.applock.R;

/**
 * The PIN lock as an activity, used when overlays are not permitted.
 */
public class AppLockActivity extends AppCompatActivity {

    protected boolean isPin() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen);
        new LockScreen(this, findViewById(R.id.lockRoot), getIntent(), isPin(), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        LockScreen.goHome(this);
        finish();
    }
}
