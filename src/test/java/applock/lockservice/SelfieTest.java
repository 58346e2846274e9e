package applock.lockservice;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.master.CameraPreview;
import fingerprint.applock.R;
import lock.util.LockConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of the intruder selfie. A wrong PIN on LockScreen should open the front camera
 * with a CameraPreview as child 0 of the lock layout. A picture with data should be written to a
 * file and recorded in prefs, and the right PIN should then start ShowSelfieService. Other tests
 * cover a denied camera permission and ShowSelfieService's delayed, one-time dialog and its early
 * stop.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieTest {
    Application app;
    SharedPreferences prefs;
    ViewGroup root;
    LockScreen lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the hashed PIN 1234 is stored; no "isPin" flag is needed for LockScreen's keypad.
        prefs.edit().putString("password", LockConfig.hashPin("1234")).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // A back camera at id 0 and a front camera at id 1, so choosing the front camera shows up
        // as id 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        root = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.lock_screen, null);
        // Builds the lock screen over the inflated layout for the locked package, with a lambda
        // that does nothing as its callback.
        lock = new LockScreen(app, root, new Intent().putExtra("packName", "com.locked.app"), true, () -> { });
    }

    /**
     * One wrong attempt: digit 9 then OK, and any entry other than 1234 is wrong.
     */
    void wrongPin() {
        root.findViewById(R.id.rl9).performClick();
        root.findViewById(R.id.rlOk).performClick();
    }

    @Test
    public void wrongPinTakesFrontCameraSelfieAndRightPinShowsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        wrongPin();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        CameraPreview preview = (CameraPreview) root.getChildAt(0);
        Camera real = ReflectionHelpers.getField(lock, "camera");
        ShadowCamera camera = shadowOf(real);
        // The camera is open but not yet previewing; the preview waits for its surface.
        assertFalse(camera.isPreviewing() || camera.isReleased());
        Camera.Parameters params = real.getParameters();
        // Trace of the size check: the square is 640 wide, the preview aspect is 360/640, so the
        // child height is 640 × 360 / 640 = 360.
        params.setPreviewSize(640, 360);
        real.setParameters(params);
        // as the system does: measure and lay out, then the holder's callbacks in the order they were added
        int side = View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY);
        preview.measure(side, side);
        preview.layout(0, 0, 640, 640);
        assertEquals(360, preview.getChildAt(0).getHeight()); // at the aspect of the preview shown
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(holder.getCallbacks());
        // Sorting on the boolean puts false before true, so the preview's own callback (key false)
        // runs ahead of the other callbacks.
        callbacks.sort(Comparator.comparing(callback -> callback != preview));
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(holder);
        assertFalse(camera.isReleased());
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1, 1);
            // The preview starts in its own surfaceChanged, before the later callbacks take the
            // picture.
            if (callback == preview) assertTrue(camera.isPreviewing() && !camera.isReleased());
        }
        // the shadow camera hands over an empty picture: nothing is stored, the camera and its preview go
        assertTrue(camera.isReleased());
        assertFalse(root.getChildAt(0) instanceof CameraPreview);
        assertFalse(prefs.getBoolean("showSelfie", false));
        wrongPin();
        wrongPin();
        // Two more wrong entries leave exactly one preview at the top, with none stacked under it.
        assertTrue(root.getChildAt(0) instanceof CameraPreview && !(root.getChildAt(1) instanceof CameraPreview));
        // A short non-empty array, so this time the picture is stored.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        lock.onPictureTaken(jpeg, null);
        assertTrue(prefs.getBoolean("showSelfie", false));
        // The stored file must hold exactly the bytes passed in.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(prefs.getString("filePath", "")).toPath()));
        assertEquals("com.locked.app", prefs.getString("appPackage", ""));
        // No package is installed in this test, and the app name is expected to equal the package
        // name.
        assertEquals("com.locked.app", prefs.getString("appName", ""));
        assertFalse(prefs.getString("fileTime", "").isEmpty());

        // The right PIN 1234 followed by OK; with a selfie recorded, unlocking starts
        // ShowSelfieService.
        for (int id : new int[]{R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rlOk}) root.findViewById(id).performClick();
        assertEquals(ShowSelfieService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionNoCameraOpens() {
        // With the permission denied, a wrong PIN must add no child view, so no preview and no
        // camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        int children = root.getChildCount();
        wrongPin();
        assertEquals(children, root.getChildCount());
    }

    @Test
    public void showSelfieServiceShowsTheSelfieOnceAndStopsOnClose() {
        // Prefs as a stored selfie would leave them; the file itself need not exist for the dialog
        // test.
        prefs.edit().putBoolean("showSelfie", true).putString("filePath", new File(app.getFilesDir(), "s.jpg").getPath())
                .putString("fileTime", "1 Jan 2024 10:00").putString("appName", "Chat").putString("appPackage", "com.chat").commit();
        // This instance is destroyed at once; the looper then runs 600 ms, past the delay, and no
        // dialog may appear.
        Robolectric.buildService(ShowSelfieService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(ShadowDialog.getLatestDialog()); // stopped before its delay: nothing shows
        ServiceController<ShowSelfieService> controller = Robolectric.buildService(ShowSelfieService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_text)).getText().toString().endsWith(" Chat"));
        assertEquals("1 Jan 2024 10:00", ((TextView) dialog.findViewById(R.id.tv_time)).getText().toString());
        // Showing the dialog consumes the record, since showSelfie turns false and filePath is
        // cleared, so the selfie shows only once.
        assertFalse(prefs.getBoolean("showSelfie", true));
        assertEquals("", prefs.getString("filePath", "x"));
        dialog.findViewById(R.id.close).performClick();
        // The close button stops the service.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void emptyFilePathStopsAtOnce() {
        // An empty path stops the service within the same 600 ms without showing a dialog.
        prefs.edit().putBoolean("showSelfie", true).putString("filePath", "").putString("fileTime", "t")
                .putString("appName", "Chat").putString("appPackage", "com.chat").commit();
        ServiceController<ShowSelfieService> controller = Robolectric.buildService(ShowSelfieService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
