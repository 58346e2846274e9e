/*
 * Settings screen with two rows: one reopens StartSetActivity in settings mode to change the lock
 * and shows a toast when it returns RESULT_OK; the other opens the troubleshooting screen. The
 * static instance points at the live activity and is cleared when that activity is destroyed.
 */
package fingerprint.applock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import applock.lockservice.LockLauncher;

public class ApplockSettingActivity extends AppCompatActivity {
    public static ApplockSettingActivity instance;
    private static final int REQUEST_CHANGE_LOCK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_settings);
        findViewById(R.id.rlChangeLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplockSettingActivity.this, StartSetActivity.class);
                intent.putExtra("fromSettings", true);
                // Fingerprint availability is worked out here and passed along as an extra, next
                // to the flag marking this launch as coming from settings.
                intent.putExtra("isFingerAvailable", LockLauncher.hasFingerprint(ApplockSettingActivity.this));
                startActivityForResult(intent, REQUEST_CHANGE_LOCK);
            }
        });
        findViewById(R.id.rlTroubleshoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ApplockSettingActivity.this, TroubleShootingActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed change returns another result code, so it gets no toast.
        if (requestCode == REQUEST_CHANGE_LOCK && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance's onCreate may already have replaced the field; comparing first keeps
        // this one from nulling it.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
