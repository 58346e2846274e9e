/*
 * Robolectric tests of the first-run lock setup screen. Before each test the package gets a
 * signature, MainActivity runs with no lock stored, and the StartSetActivity it launches is built
 * from its intent. Pattern tests feed touch events into the pattern view. PIN tests click the
 * keypad. The outcome is read from the info text, toasts, stored preferences and the next started
 * activity, and polling helpers wait for delayed state changes.
 */
package fingerprint.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import applock.lockpattern.LockPatternView;
import lock.util.LockConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartSetActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartSetActivity activity;

    @Before
    public void firstStart() throws Exception {
        // The package info is read, given a signature and reinstalled, so the signature check has
        // one to compare.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature("0a0b")}; // a test signature, so checkSignature has one to compare
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        Intent next;
        // Skips any other activities MainActivity started until the setup screen's intent is
        // found.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(StartSetActivity.class.getName()));
        activity = Robolectric.buildActivity(StartSetActivity.class, next).setup().get();
    }

    @Test
    public void patternAndEmailSetUpTheLock() {
        choose(R.id.btnPattern);
        draw(0, 2, 8); // 1 and 5 lie between the touched dots, so the pattern is 0,1,2,5,8
        waitForText(R.string.confirm_pattern);
        // The confirmation draws the full five-dot pattern the first stroke produced.
        draw(0, 1, 2, 5, 8);
        waitUntil(activity::isFinishing);
        assertTrue(LockConfig.isLockSet(app));
        assertFalse(prefs().getBoolean("isPin", true));

        Intent emailIntent = started(SetEmailActivity.class);
        Activity email = Robolectric.buildActivity(SetEmailActivity.class, emailIntent).setup().get();
        ((EditText) email.findViewById(R.id.etEmail)).setText("not an address");
        email.findViewById(R.id.btnSave).performClick();
        idle(1000);
        assertEquals(text(R.string.invalid_email), ((TextView) email.findViewById(R.id.tvError)).getText().toString());
        assertNull(prefs().getString("email", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) email.findViewById(R.id.etEmail)).setText("owner@example.com");
        email.findViewById(R.id.btnSave).performClick();
        idle(1000);
        assertEquals("owner@example.com", prefs().getString("email", null));
        started(MainActivity.class);
    }

    @Test
    public void threeDotsAreRefused() {
        choose(R.id.btnPattern);
        draw(0, 1, 2);
        assertEquals(text(R.string.connect_four_dots), info());
        assertFalse(LockConfig.isLockSet(app));
    }

    @Test
    public void differentConfirmationIsRefused() {
        choose(R.id.btnPattern);
        draw(0, 1, 2, 5);
        waitForText(R.string.confirm_pattern);
        draw(0, 3, 6, 7);
        waitForText(R.string.pattern_not_matched);
        assertFalse(LockConfig.isLockSet(app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pinEnteredTwiceIsSaved() {
        choose(R.id.btnPin);
        // Enters 1907 and OK; the second identical entry confirms it, stores its hash and sets the
        // PIN flag.
        enterPin(R.id.rl1, R.id.rl9, R.id.rl0, R.id.rl7, R.id.rlOk);
        assertEquals(text(R.string.confirm_pin), info());
        enterPin(R.id.rl1, R.id.rl9, R.id.rl0, R.id.rl7, R.id.rlOk);
        assertTrue(prefs().getBoolean("isPin", false));
        assertEquals(LockConfig.hashPin("1907"), prefs().getString("password", null));
        assertTrue(LockConfig.isLockSet(app));
        started(SetEmailActivity.class);
    }

    @Test
    public void ninthDigitIsRefused() {
        choose(R.id.btnPin);
        // Nine taps of 3 exceed the eight-digit limit, and the entered dots are cleared.
        for (int i = 0; i < 9; i++) {
            enterPin(R.id.rl3);
        }
        assertEquals(text(R.string.password_too_long_max_8_digits_allowed), info());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_dots)).getChildCount());
    }

    @Test
    public void okWithoutDigitsAsksForPin() {
        choose(R.id.btnPin);
        // OK with no digits only shows a toast and stores nothing.
        enterPin(R.id.rlOk);
        assertEquals(text(R.string.please_enter_password_first), ShadowToast.getTextOfLatestToast());
        assertFalse(LockConfig.isLockSet(app));
    }

    private void choose(int button) {
        activity.findViewById(button).performClick();
        idle(200);
    }

    private void enterPin(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Sends cells.length + 1 events: DOWN on the first cell, MOVE to each following cell, and UP
     * repeated on the last. Each cell is hit at its centre, column (cell % 3 + 0.5) × w and row
     * (cell / 3 + 0.5) × h; for cell 5 that is x = 2.5w, y = 1.5h. draw(0, 2, 8) thus sends
     * DOWN(0), MOVE(2), MOVE(8), UP(8), with event times t, t+1, t+2, t+3.
     */
    private void draw(int... cells) {
        LockPatternView view = activity.findViewById(R.id.patternView);
        // The view must already be laid out, or every touch would land at the origin.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i, action, (cell % 3 + 0.5f) * w, (cell / 3 + 0.5f) * h, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void waitForText(int id) {
        waitUntil(() -> text(id).equals(info()));
    }

    /**
     * Tries up to 300 rounds, each a 10 ms real sleep plus 10 ms of looper time. The final assert
     * fails the test if the condition never became true.
     */
    private void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Takes the next started activity and asserts its class.
     */
    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.mTextInfo)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
