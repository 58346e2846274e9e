/*
 * Entry activity: with no stored lock it opens StartSetActivity and finishes; otherwise it shows
 * the app list fragment. On first creation only, it starts an update check, asks for usage access
 * and asks for the camera permission. The static instance, the externalIntentPending flag and
 * setLoadingVisibility are the state and hook it offers to other classes.
 */
package fingerprint.applock;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import applist.fragment.adapter.AppsFragment;
import applock.lockservice.LockLauncher;
import applock.lockservice.Temporary_view_Service;
import applock.master.AppUtils;
import lock.util.LockConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Launcher screen: sends the user to lock setup until a lock exists, then shows the app list.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity instance;
    /**
     * Set to true just before the user is sent to system usage-access settings; never reset in
     * this class.
     */
    public boolean externalIntentPending;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This path returns before instance or loadingView are set, so the finishing activity
        // never becomes the shared instance.
        if (!LockConfig.isLockSet(this)) {
            Intent intent = new Intent(this, StartSetActivity.class);
            intent.putExtra("isFingerAvailable", LockLauncher.hasFingerprint(this));
            startActivity(intent);
            finish();
            return;
        }
        instance = this;
        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loading);
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ApplockSettingActivity.class));
            }
        });
        // After recreation the fragment manager restores AppsFragment itself; adding it again
        // would stack a second copy and repeat the prompts.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new AppsFragment()).commit();
            checkForUpdate();
            requestUsageAccess();
            // the intruder selfie needs the camera
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    private void checkForUpdate() {
        // The base URL comes from the system property when set, else from
        // AppUtils.getDecodedString(), with the package name appended. OkHttp runs the call on its
        // own thread and hands the response or failure to UpdateChecker.
        String url = System.getProperty("applock.updateUrl", AppUtils.getDecodedString()) + getPackageName();
        new OkHttpClient().newCall(new Request.Builder().url(url).build())
                .enqueue(new AppUtils.UpdateChecker(this));
    }

    private void requestUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, leads to the settings prompt.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            externalIntentPending = true;
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            // Started in the same step as the usage-access screen, with the showIcon extra set to
            // true.
            startService(new Intent(this, Temporary_view_Service.class).putExtra("showIcon", true));
        }
    }

    /**
     * Valid only after onCreate has shown the main layout, since loadingView is set only there.
     */
    public void setLoadingVisibility(int visibility) {
        loadingView.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
