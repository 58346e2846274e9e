package applock.lockpattern;

import applock.master.AppLockActivity;

/**
 * The pattern lock as an activity, used when overlays are not permitted.
 */
public class LockPatternActivity extends AppLockActivity {

    @Override
    protected boolean isPin() {
        return false;
    }
}
