/*
 * Drives one lock_screen view for any host. The constructor takes the locked item from the
 * "packName" extra, shows its label and icon, and shows either the pattern view or the PIN pad.
 * Digits accumulate in entered; OK or a finished pattern is checked through LockConfig. Success
 * calls unlocked. A failure shows a message and, if camera permission is granted, opens the front
 * camera behind a 1x1 preview. It takes one picture once the surface is ready and writes the file
 * path and details to preferences.
 */
package applock.lockservice;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import applock.lockpattern.LockPatternView;
import applock.master.AppUtils;
import applock.master.CameraPreview;
import applock.master.MyAppLockService;
import fingerprint.applock.R;
import lock.util.LockConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The lock screen logic shared by every lock host (overlay services and activities): binds a
 * lock_screen layout, checks the PIN or pattern, lets the locked item through on the right input
 * and takes an intruder selfie on a wrong one. The host closes itself in the given Runnable.
 */
public class LockScreen implements LockPatternView.PatternListener, View.OnClickListener, Camera.PictureCallback,
        SurfaceHolder.Callback {
    /**
     * Index i is the view for digit i; the constructor tags each view with its digit as a string,
     * and onClick appends that tag.
     */
    private static final int[] DIGITS = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4,
            R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
    private final Context context;
    private final ViewGroup root;
    private final Intent intent;
    private final Runnable close;
    private final SharedPreferences prefs;
    private final String packName;
    private final LockPatternView patternView;
    private final TextView info;
    private final LinearLayout dots;
    /**
     * The PIN typed so far; its length always equals the number of dot views in dots.
     */
    private String entered = "";
    /**
     * Non-null while a capture is running, which blocks a second capture until releaseCamera.
     */
    private Camera camera;
    private CameraPreview preview;
    /**
     * Posted one second after a wrong pattern and removed when a new pattern starts, so it cannot
     * wipe a pattern being drawn.
     */
    private final Runnable clearPattern = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    public LockScreen(Context context, View root, Intent intent, boolean pin, Runnable close) {
        this.context = context;
        this.root = (ViewGroup) root;
        this.intent = intent;
        this.close = close;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        packName = intent.getStringExtra("packName");
        // The background uses the colorCode preference and falls back to the toolbar colour.
        root.setBackgroundColor(prefs.getInt("colorCode", context.getResources().getColor(R.color.toolbar_color)));
        ((TextView) root.findViewById(R.id.tvLockApp)).setText(appLabel());
        try {
            ((ImageView) root.findViewById(R.id.ivLockIcon)).setImageDrawable(context.getPackageManager().getApplicationIcon(packName));
        } catch (Exception e) {
            // no icon for items that are not apps
        }
        info = root.findViewById(R.id.tvLockInfo);
        info.setText(pin ? R.string.enter_pin : R.string.draw_to_unlock);
        patternView = root.findViewById(R.id.patternView);
        patternView.setVisibility(pin ? View.GONE : View.VISIBLE);
        patternView.setOnPatternListener(this);
        root.findViewById(R.id.flPin).setVisibility(pin ? View.VISIBLE : View.GONE);
        dots = root.findViewById(R.id.ll_dots);
        for (int i = 0; i < DIGITS.length; i++) {
            View digit = root.findViewById(DIGITS[i]);
            digit.setTag(String.valueOf(i));
            digit.setOnClickListener(this);
        }
        root.findViewById(R.id.rlOk).setOnClickListener(this);
        root.findViewById(R.id.rlDelete).setOnClickListener(this);
    }

    public static void goHome(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlOk) {
            // A wrong PIN empties both the text and the dots so the next try starts fresh.
            if (LockConfig.checkPin(context, entered)) {
                unlocked();
            } else {
                entered = "";
                dots.removeAllViews();
                wrong(R.string.wrong_pin);
            }
        } else if (v.getId() == R.id.rlDelete) {
            // Delete on an empty entry does nothing; otherwise it drops the last digit and its dot
            // together.
            if (entered.length() > 0) {
                entered = entered.substring(0, entered.length() - 1);
                dots.removeViewAt(dots.getChildCount() - 1);
            }
        } else if (entered.length() < 8) {
            entered += v.getTag();
            // Each dot is a 12dp square with 6dp margins on either side.
            int size = (int) AppUtils.dpToPx(12, context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            View dot = new View(context);
            dot.setBackgroundResource(R.drawable.circle_shape);
            dots.addView(dot, params);
        }
    }

    @Override
    public void onPatternStart() {
        patternView.removeCallbacks(clearPattern);
    }

    @Override
    public void onPatternCleared() {
        patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        if (LockConfig.checkPattern(context, pattern)) {
            unlocked();
        } else {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // The wrong pattern stays red for one second before clearPattern resets it.
            patternView.postDelayed(clearPattern, 1000);
            wrong(R.string.wrong_pattern);
        }
    }

    private void wrong(int message) {
        info.setText(message);
        takeSelfie();
    }

    /**
     * Turns the locked radio back on, lets the package through until another app comes to the
     * front, shows a pending selfie and closes the host.
     */
    public void unlocked() {
        if (intent.getBooleanExtra("wifiLock", false)) {
            // commit writes the flag synchronously, before the radio is switched back on.
            prefs.edit().putBoolean("wifiDisabled", false).commit();
            ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        }
        // The wifiLock and btLock extras are checked separately, so an intent carrying both
        // re-enables both radios.
        if (intent.getBooleanExtra("btLock", false)) {
            prefs.edit().putBoolean("btDisabled", false).commit();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                if (adapter != null) adapter.enable();
            } catch (SecurityException e) {
                // BLUETOOTH_CONNECT not granted: the user turns it on again
            }
        }
        // A static field, so every lock host and the service share the same value.
        MyAppLockService.unlockedPackage = packName;
        // showSelfie is set by onPictureTaken, so a selfie taken on an earlier wrong try is shown
        // on success.
        if (prefs.getBoolean("showSelfie", false)) {
            context.startService(new Intent(context, ShowSelfieService.class));
        }
        close.run();
    }

    private void takeSelfie() {
        // Without camera permission, or while a capture is already running, a wrong try just shows
        // the message.
        if (camera != null || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera 0 is used when no front-facing camera is found.
            int id = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            SurfaceView surfaceView = new SurfaceView(context);
            preview = new CameraPreview(context, surfaceView);
            preview.addView(surfaceView);
            // The preview is added 1x1 at index 0, below the other children, so the camera gets a
            // surface without showing a visible preview.
            root.addView(preview, 0, new ViewGroup.LayoutParams(1, 1));
            preview.setCamera(camera);
            // added after the preview's own callback, so the preview has started when this one runs
            surfaceView.getHolder().addCallback(this);
        } catch (Exception e) {
            // Any failure releases the camera and resets the field, so a later wrong try can try
            // again.
            releaseCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The callback removes itself first so a later size change cannot trigger a second
        // picture.
        holder.removeCallback(this);
        try {
            camera.takePicture(null, null, this);
        } catch (Exception e) {
            releaseCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void releaseCamera() {
        if (camera != null) {
            root.removeView(preview);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // Releasing first clears camera even when the data is empty or the write fails.
        releaseCamera();
        if (data == null || data.length == 0) {
            return;
        }
        // Saved in the app's private files directory under a name made unique by the current time
        // in milliseconds.
        File file = new File(context.getFilesDir(), "selfie_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            // If the write fails, no preference is changed, so no selfie is offered.
            return;
        }
        // These keys describe the latest capture and overwrite any earlier one.
        prefs.edit().putBoolean("showSelfie", true).putString("filePath", file.getAbsolutePath())
                .putString("fileTime", DateFormat.getDateTimeInstance().format(new Date()))
                .putString("appName", appLabel()).putString("appPackage", packName).apply();
    }

    private String appLabel() {
        // The Wi-Fi and Bluetooth extras take precedence over packName for the label.
        if (intent.getBooleanExtra("wifiLock", false)) return context.getString(R.string.row_wifi);
        if (intent.getBooleanExtra("btLock", false)) return context.getString(R.string.row_bluetooth);
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString();
        } catch (Exception e) {
            // Falls back to the raw package string when no application has that name.
            return packName;
        }
    }
}
